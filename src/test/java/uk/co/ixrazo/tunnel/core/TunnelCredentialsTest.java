/*
 * Checks that a stored token is returned only for the website it was saved with, after spaces and
 * trailing slashes are trimmed on both sides, and that a null token reads as empty. Saving and
 * loading round-trip, while a file holding a JSON array loads as empty credentials.
 */
package uk.co.ixrazo.tunnel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TunnelCredentials hand the token only to the website it was issued for. */
class TunnelCredentialsTest {

    @Test
    void theTokenIsBoundToItsWebsite(@TempDir Path dir) throws Exception {
        TunnelCredentials signedIn = TunnelCredentials.empty().withAccount("t1", "Ada", "https://gamesite.example/");
        assertEquals("t1", signedIn.accountFor(" https://gamesite.example// "));
        assertEquals("", signedIn.accountFor("https://othersite.example"));
        assertEquals("", TunnelCredentials.empty().withAccount(null, "Ada", "https://gamesite.example").accountFor("https://gamesite.example"));

        Path file = dir.resolve("falcon-tunnel/credentials.json");
        signedIn.save(file);
        assertEquals(signedIn, TunnelCredentials.load(file));
        Files.writeString(file, "[]");
        assertEquals(TunnelCredentials.empty(), TunnelCredentials.load(file));
    }
}
