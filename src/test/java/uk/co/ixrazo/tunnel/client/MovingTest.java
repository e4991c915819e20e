/*
 * Runs the move against a local HttpServer whose answers the test sets through status and piece,
 * so failure, retry and the size limit can be forced. One context takes every
 * /api/tunnel/game/move request. A GET returns status, a request with an offset and total query is
 * an uploaded piece whose offset is recorded, and any other request opens move m1 in choosing.
 * Credentials for Ada saved for this server let the client start signed in without a sign-in flow.
 * The two ordered tests share the client, the Move screen and these fields.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.ixrazo.tunnel.Game.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.ixrazo.tunnel.Game;
import uk.co.ixrazo.tunnel.core.TunnelCredentials;

/** The move's failure, retry and size paths, against a website whose answers the test sets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MovingTest {
    /**
     * The offset of each uploaded piece, in arrival order. The handler thread writes it and the
     * test thread reads it, hence the concurrent list.
     */
    private static final List<Long> offsets = new CopyOnWriteArrayList<>();
    /**
     * Set by the test and read, and for the last piece rewritten, by the handler thread; volatile
     * makes each side see the other's writes.
     */
    private static volatile String status;
    private static volatile String piece;
    private static String site;

    @BeforeAll
    static void boot() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/api/tunnel/game/move", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String answer = "{\"id\":\"m1\",\"status\":\"choosing\",\"url\":\"" + site + "/move/m1\"}";
            if (exchange.getRequestMethod().equals("GET")) answer = status;
            if (query != null) {
                // A query of offset=100000&total=250000 gives offset 100000 from the first
                // replaceAll and total 250000 from the second. Any other query shape breaks this
                // parsing.
                long offset = Long.parseLong(query.replaceAll("offset=(\\d+)&total=\\d+", "$1"));
                long total = Long.parseLong(query.replaceAll(".*total=", ""));
                offsets.add(offset);
                long end = offset + exchange.getRequestBody().readAllBytes().length;
                // With 100000-byte pieces of a 250000-byte pack, the pieces at 0 and 100000 get
                // the piece answer, and the one at 200000 ends at 250000 and gets installing.
                answer = end < total ? piece : "{\"status\":\"installing\"}";
                // On the last piece, unless pieces are set to fail, status becomes done with a
                // panel URL, so the client's next GET sees the move finish.
                if (end == total && !piece.contains("failed")) status = "{\"status\":\"done\",\"server\":\"Box\",\"panelUrl\":\"" + site + "/panel/m1\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // Points the mod's website at this server; no relay address is set.
        System.setProperty("falcon_tunnel.website", site);
        Game.gameDir();
        new TunnelCredentials("token-1", "Ada", site).save(dir.resolve("falcon-tunnel/credentials.json"));
        Game.start("fabric");
        play("world Test", "/tunnel");
        screen(ShareScreen.class);
        play("press Move");
        screen(MoveScreen.class);
    }

    @Test
    @Order(1)
    void aFailedUploadFailsAndRetryResendsThePackFromTheStart() {
        // Pieces answer failed with Disk full, so the move fails and only the piece at offset 0 is
        // expected to have been sent.
        status = "{\"status\":\"ready\",\"maxBytes\":100000000,\"pieceBytes\":100000}";
        piece = "{\"status\":\"failed\",\"error\":\"Disk full\"}";
        mark();
        play("press Start the move");
        await("\\[chat\\] \\[Falcon Tunnel\\] The move failed: Disk full");
        assertEquals(List.of(0L), offsets);

        // For the retry, GETs report the earlier failure and pieces are accepted. The pack must be
        // sent again from offset 0 in pieceBytes steps: 0, 100000, 200000 and so on.
        status = "{\"status\":\"failed\",\"error\":\"Disk full\",\"maxBytes\":100000000,\"pieceBytes\":100000}";
        piece = "{\"status\":\"uploading\"}";
        offsets.clear();
        // A link confirmation is open after the failure, and esc returns to the Move screen where
        // Retry is.
        screen(net.minecraft.client.gui.screens.ConfirmLinkScreen.class);
        play("esc");
        screen(MoveScreen.class);
        play("press Retry");
        await("\\[chat\\] \\[Falcon Tunnel\\] Test is now on Box\\. " + site + "/panel/m1");
        for (int i = 0; i < offsets.size(); i++) assertEquals(i * 100_000L, offsets.get(i));
        waitFor(() -> labels().contains("Done"));
        play("press Done");
    }

    @Test
    @Order(2)
    void aWorldOverTheServersLimitIsNotSent() {
        // A 1000-byte limit shows as 1 MB in the message; the world is over it, so the move fails
        // before any piece is sent.
        status = "{\"status\":\"ready\",\"maxBytes\":1000,\"pieceBytes\":100}";
        offsets.clear();
        screen(ShareScreen.class);
        play("press Move");
        mark();
        play("press Start the move");
        await("The move failed: The world is \\d+ MB, more than the 1 MB that can be sent.");
        assertEquals(List.of(), offsets);
    }
}
