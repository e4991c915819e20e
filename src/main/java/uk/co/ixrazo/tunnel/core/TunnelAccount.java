/*
 * Wraps the website's tunnel endpoints as asynchronous calls that share one HTTP client. A sign-in
 * is startSignIn, which returns a device code and a link for the browser, followed by repeated
 * poll calls with that device code until the status leaves PENDING. The APPROVED poll carries the
 * account token. whoAmI, share and signOut send that token as a bearer header. Every call goes
 * through send and parse, and a non-success answer becomes an AccountException built by refused,
 * or a SignedOutException when the website answers 401.
 */
package uk.co.ixrazo.tunnel.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/** The tunnel's sign-in and share calls to the website. */
public final class TunnelAccount {
    /**
     * expiresInSeconds defaults to 900 and intervalSeconds to 3 when the website omits them, and
     * intervalSeconds is never below 1.
     */
    public record Started(String userCode, String deviceCode, String url, int expiresInSeconds, int intervalSeconds) {}

    public enum Status { PENDING, APPROVED, DENIED, EXPIRED, UNKNOWN }

    /** name is only set when status is APPROVED. */
    public record Poll(Status status, String token, String name) {}

    /**
     * kept is false unless the website sends kept as true.
     */
    public record Shared(String token, String hostname, boolean kept) {}

    /** The account token is no longer valid. */
    public static final class SignedOutException extends RuntimeException {
        SignedOutException() {
            super("Signed out");
        }
    }

    /**
     * {@code reason} is the website's error code, http_&lt;status&gt; when it sent none, or bad_url when the
     * website address isn't valid or the sign-in link didn't come from the configured website.
     */
    public static final class AccountException extends RuntimeException {
        /**
         * Callers can branch on this code, for example disabled or slow_down, while the message is
         * the text meant for the player.
         */
        public final String reason;

        AccountException(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    /**
     * One client serves every call so connections can be reused; send adds a 15-second limit for
     * each whole request on top of this 10-second connect limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private TunnelAccount() {}

    /** Starts a sign-in; the returned link is meant to be opened in a browser. */
    public static CompletableFuture<Started> startSignIn(String website, String minecraftName) {
        JsonObject body = new JsonObject();
        // A null name leaves the field out of the body rather than sending JSON null.
        if (minecraftName != null) body.addProperty("minecraftName", minecraftName);

        return send(website + "/api/tunnel/game/login", body, null).thenApply(res -> {
            JsonObject json = parse(res.body());
            // A missing userCode or deviceCode in an otherwise good answer throws inside this
            // stage, so the returned future fails in that case too.
            if (res.statusCode() != 200 || json == null) throw refused(json, res.statusCode());
            String url = json.get("url").getAsString();
            // The link is opened in a browser, so it must share the website's origin, or the
            // sign-in fails with reason bad_url.
            if (!sameOrigin(url, website)) throw new AccountException("bad_url", "Couldn't reach Osprey Cloud. Try again.");
            return new Started(
                    json.get("userCode").getAsString(),
                    json.get("deviceCode").getAsString(),
                    url,
                    json.has("expiresIn") ? json.get("expiresIn").getAsInt() : 900,
                    json.has("interval") ? Math.max(1, json.get("interval").getAsInt()) : 3);
        });
    }

    public static CompletableFuture<Poll> poll(String website, String deviceCode) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceCode", deviceCode);

        return send(website + "/api/tunnel/game/login/poll", body, null).thenApply(res -> {
            JsonObject json = parse(res.body());
            // A failed request reads as still-pending so one bad poll doesn't end the sign-in.
            if (res.statusCode() != 200 || json == null || !json.has("status")) {
                return new Poll(Status.PENDING, null, null);
            }
            // A status word the code does not know also maps to PENDING, so only the four known
            // words end the wait; an approved answer without a token throws here and fails the
            // future.
            return switch (json.get("status").getAsString()) {
                case "approved" -> new Poll(
                        Status.APPROVED,
                        json.get("token").getAsString(),
                        json.has("name") ? json.get("name").getAsString() : "");
                case "denied" -> new Poll(Status.DENIED, null, null);
                case "expired" -> new Poll(Status.EXPIRED, null, null);
                case "unknown" -> new Poll(Status.UNKNOWN, null, null);
                default -> new Poll(Status.PENDING, null, null);
            };
        });
    }

    public static CompletableFuture<String> whoAmI(String website, String token) {
        // Passing a null body makes send issue a GET that carries only the bearer header.
        return send(website + "/api/tunnel/game/me", null, token).thenApply(res -> {
            // The 401 check comes before parsing, so a rejected token always surfaces as
            // SignedOutException, whatever the body says.
            if (res.statusCode() == 401) throw new SignedOutException();
            JsonObject json = parse(res.body());
            // A 200 answer without a name counts as a refusal, giving reason http_200 unless the
            // body holds an error code.
            if (res.statusCode() != 200 || json == null || !json.has("name")) throw refused(json, res.statusCode());
            return json.get("name").getAsString();
        });
    }

    /** Fails with {@link SignedOutException} when the account token is no longer valid. */
    public static CompletableFuture<Shared> share(String website, String token, String worldKey, String worldName) {
        JsonObject body = new JsonObject();
        body.addProperty("worldKey", worldKey);
        if (worldName != null) body.addProperty("worldName", worldName);

        return send(website + "/api/tunnel/game/share", body, token).thenApply(res -> {
            if (res.statusCode() == 401) throw new SignedOutException();
            JsonObject json = parse(res.body());
            // Example: a 403 with an error field of disabled yields reason disabled and the
            // disabled-address message.
            if (res.statusCode() != 200 || json == null) throw refused(json, res.statusCode());
            return new Shared(
                    json.get("token").getAsString(),
                    json.get("hostname").getAsString(),
                    json.has("kept") && json.get("kept").getAsBoolean());
        });
    }

    public static CompletableFuture<Void> signOut(String website, String token) {
        // The response is discarded, so any HTTP status completes normally; only a transport
        // failure or an invalid website address fails the future. The empty object makes it a
        // POST.
        return send(website + "/api/tunnel/game/logout", new JsonObject(), token).thenApply(res -> null);
    }

    /** True when the sign-in link has the configured website's scheme, host and port. */
    static boolean sameOrigin(String url, String website) {
        try {
            URI u = URI.create(url);
            URI site = URI.create(website);
            // getPort is -1 when no port is written, so a link with an explicit default port does
            // not match a website written without one; hosts compare ignoring case, schemes
            // exactly.
            return u.getScheme() != null
                    && u.getScheme().equals(site.getScheme())
                    && u.getHost() != null
                    && u.getHost().equalsIgnoreCase(site.getHost())
                    && u.getPort() == site.getPort();
        } catch (IllegalArgumentException e) {
            // A link that is not a valid URI never counts as same-origin.
            return false;
        }
    }

    private static AccountException refused(JsonObject json, int httpStatus) {
        // Example: a 502 with an HTML body parses to null, so the reason is http_502 and the
        // generic message is used.
        String reason = json != null && json.has("error") ? json.get("error").getAsString() : "http_" + httpStatus;
        String message = switch (reason) {
            case "disabled" -> "This world's address has been disabled.";
            case "slow_down" -> "Too many tries. Wait a few minutes.";
            default -> "Couldn't reach Osprey Cloud. Try again.";
        };
        return new AccountException(reason, message);
    }

    private static CompletableFuture<HttpResponse<String>> send(String url, JsonObject body, String token) {
        HttpRequest request;
        try {
            HttpRequest.Builder builder =
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15));
            if (token != null) builder.header("Authorization", "Bearer " + token);
            if (body != null) {
                builder.header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            } else {
                builder.GET();
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            // URI.create and the builder report a malformed address or an unsupported scheme with
            // IllegalArgumentException; turning it into a failed future keeps every public
            // method's errors inside the returned future instead of throwing at the caller.
            return CompletableFuture.failedFuture(new AccountException("bad_url", "The website address isn't valid."));
        }
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject parse(String body) {
        try {
            // An empty body, text that isn't JSON, or a JSON array all end in an exception here,
            // and the null result is what callers treat as a refusal.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
