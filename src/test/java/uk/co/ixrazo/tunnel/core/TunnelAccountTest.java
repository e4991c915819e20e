/*
 * Checks TunnelAccount's calls against a ScriptedSite, scripted per case with a status and a JSON
 * body. The failure helper unwraps a failed future so a test can assert the exception type and its
 * reason code, while successful calls are read with join. The requests the site recorded show the
 * body and the Authorization header that were sent.
 */
package uk.co.ixrazo.tunnel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

/** TunnelAccount's answers and refusals. */
class TunnelAccountTest {

    private static Throwable failure(java.util.concurrent.CompletableFuture<?> future) {
        // join wraps the future's failure in a CompletionException; getCause yields the exception
        // TunnelAccount raised.
        return assertThrows(CompletionException.class, future::join).getCause();
    }

    @Test
    void signInStartsOnlyWithALinkOnTheWebsitesOwnOrigin() throws Exception {
        try (ScriptedSite site = new ScriptedSite()) {
            site.answer("POST /api/tunnel/game/login", 200,
                    "{\"userCode\":\"AB-12\",\"deviceCode\":\"d1\",\"url\":\"" + site.url + "/link?code=AB-12\",\"interval\":0}");
            // The reply's interval of 0 comes back as 1 second and the missing expiry as 900
            // seconds. The request body carries only the given Minecraft name.
            TunnelAccount.Started started = TunnelAccount.startSignIn(site.url, "Host").join();
            assertEquals("AB-12", started.userCode());
            assertEquals(1, started.intervalSeconds());
            assertEquals(900, started.expiresInSeconds());
            assertEquals("{\"minecraftName\":\"Host\"}", new String(site.requests.get(0).body()));

            site.answer("POST /api/tunnel/game/login", 200,
                    "{\"userCode\":\"AB-12\",\"deviceCode\":\"d1\",\"url\":\"https://elsewhere.example/link\"}");
            TunnelAccount.AccountException e = assertInstanceOf(TunnelAccount.AccountException.class,
                    failure(TunnelAccount.startSignIn(site.url, "Host")));
            assertEquals("bad_url", e.reason);

            site.answer("POST /api/tunnel/game/login", 502, "<html>down</html>");
            assertEquals("http_502", ((TunnelAccount.AccountException) failure(TunnelAccount.startSignIn(site.url, null))).reason);
        }
    }

    @Test
    void pollReadsEachStatusAndAFailedRequestAsPending() throws Exception {
        try (ScriptedSite site = new ScriptedSite()) {
            site.answer("POST /api/tunnel/game/login/poll", 200, "{\"status\":\"approved\",\"token\":\"t1\",\"name\":\"Ada\"}");
            // Each poll status maps to its enum value along with the token and the name. A 500
            // reads as PENDING rather than as a failure.
            assertEquals(new TunnelAccount.Poll(TunnelAccount.Status.APPROVED, "t1", "Ada"), TunnelAccount.poll(site.url, "d1").join());
            site.answer("POST /api/tunnel/game/login/poll", 200, "{\"status\":\"denied\"}");
            assertEquals(TunnelAccount.Status.DENIED, TunnelAccount.poll(site.url, "d1").join().status());
            site.answer("POST /api/tunnel/game/login/poll", 500, "oops");
            assertEquals(TunnelAccount.Status.PENDING, TunnelAccount.poll(site.url, "d1").join().status());
        }
    }

    @Test
    void aRefusedTokenSignsOutAndADisabledShareSaysSo() throws Exception {
        try (ScriptedSite site = new ScriptedSite()) {
            site.answer("GET /api/tunnel/game/me", 401, "{\"name\":\"Ada\"}");
            // A 401 raises SignedOutException even though the body holds a name. The 200 call is
            // the site's second request, so index 1 holds its Bearer header.
            assertInstanceOf(TunnelAccount.SignedOutException.class, failure(TunnelAccount.whoAmI(site.url, "t1")));
            site.answer("GET /api/tunnel/game/me", 200, "{\"name\":\"Ada\"}");
            assertEquals("Ada", TunnelAccount.whoAmI(site.url, "t1").join());
            assertEquals("Bearer t1", site.requests.get(1).auth());

            site.answer("POST /api/tunnel/game/share", 403, "{\"error\":\"disabled\"}");
            // A 403 with error disabled makes the error text the reason and gives a readable
            // message. A null world name still gets a successful share.
            TunnelAccount.AccountException e = (TunnelAccount.AccountException) failure(TunnelAccount.share(site.url, "t1", "w1", "World"));
            assertEquals("disabled", e.reason);
            assertEquals("This world's address has been disabled.", e.getMessage());
            site.answer("POST /api/tunnel/game/share", 200, "{\"token\":\"s1\",\"hostname\":\"h:1\",\"kept\":true}");
            assertEquals(new TunnelAccount.Shared("s1", "h:1", true), TunnelAccount.share(site.url, "t1", "w1", null).join());
        }
        // Outside the site block, a string that isn't a URL fails with bad_url rather than with a
        // network error.
        assertEquals("bad_url", ((TunnelAccount.AccountException) failure(TunnelAccount.whoAmI("not a url", "t1"))).reason);
    }
}
