/*
 * Tests WorldMoves' upload, status and start calls against a ScriptedSite. upload is fed a
 * 2500-byte file in 1000-byte pieces so the last piece is short, and the recorded requests show
 * each piece's query, size and content. status is scripted with a full answer, then with a panel
 * link off the site, a 404 and a 500, and finally called at an address with no site at all.
 */
package uk.co.ixrazo.tunnel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WorldMoves: the pieces of an upload, the answers, and the refusals. */
class WorldMovesTest {

    @Test
    void uploadSendsEachPieceAtItsOffsetAndStopsWhenTheMoveFails(@TempDir Path dir) throws Exception {
        byte[] data = new byte[2500];
        // Each byte holds its index modulo 256, so a piece read from the wrong offset would differ
        // in content.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Path zip = Files.write(dir.resolve("w.zip"), data);
        try (ScriptedSite site = new ScriptedSite()) {
            site.answer("PUT /api/tunnel/game/move/m1/world", 200, "{\"status\":\"uploading\"}");
            List<Long> progress = new ArrayList<>();
            // 2500 bytes in pieces of 1000 make three PUTs at offsets 0, 1000 and 2000, the last
            // of them 500 bytes, and the final progress value equals the total.
            WorldMoves.Status last = WorldMoves.upload(site.url, "t1", "m1", zip, 1000, progress::add);
            assertEquals("uploading", last.state());
            assertEquals(List.of("offset=0&total=2500", "offset=1000&total=2500", "offset=2000&total=2500"),
                    site.requests.stream().map(ScriptedSite.Request::query).toList());
            assertEquals(List.of(1000, 1000, 500), site.requests.stream().map(r -> r.body().length).toList());
            // Byte 499 of the third piece is byte 2499 of the file, the last one.
            assertEquals(Arrays.copyOfRange(data, 2000, 2500)[499], site.requests.get(2).body()[499]);
            assertEquals(2500L, progress.get(progress.size() - 1));

            site.requests.clear();
            // A failed status stops the upload after the first piece, and its error text is
            // returned.
            site.answer("PUT /api/tunnel/game/move/m1/world", 200, "{\"status\":\"failed\",\"error\":\"Disk full\"}");
            assertEquals("Disk full", WorldMoves.upload(site.url, "t1", "m1", zip, 1000, p -> {}).error());
            assertEquals(1, site.requests.size());
        }
    }

    @Test
    void statusAnswersAndRefusals() throws Exception {
        try (ScriptedSite site = new ScriptedSite()) {
            site.answer("GET /api/tunnel/game/move/m1", 200, "{\"status\":\"done\",\"server\":\"Box\",\"panelUrl\":\""
                    + site.url + "/panel\",\"notes\":[\"a\",\"b\"],\"maxBytes\":5}");
            WorldMoves.Status done = WorldMoves.status(site.url, "t1", "m1");
            assertEquals(List.of("m1", "done", "Box", 5L, List.of("a", "b")),
                    List.of(done.id(), done.state(), done.server(), done.maxBytes(), done.notes()));

            // A panel link on another origin fails with bad_url. A 404 with not_found gives a
            // message telling the player to start again, and a 500 gives http_ followed by the
            // code.
            site.answer("GET /api/tunnel/game/move/m1", 200, "{\"status\":\"done\",\"panelUrl\":\"https://elsewhere.example/p\"}");
            assertEquals("bad_url", assertThrows(WorldMoves.MoveException.class, () -> WorldMoves.status(site.url, "t1", "m1")).reason);
            site.answer("GET /api/tunnel/game/move/m1", 404, "{\"error\":\"not_found\"}");
            WorldMoves.MoveException gone = assertThrows(WorldMoves.MoveException.class, () -> WorldMoves.status(site.url, "t1", "m1"));
            assertEquals("That move has gone. Start again.", gone.getMessage());
            site.answer("GET /api/tunnel/game/move/m1", 500, "oops");
            assertEquals("http_500", assertThrows(WorldMoves.MoveException.class, () -> WorldMoves.status(site.url, "t1", "m1")).reason);
            // A 401 on start raises SignedOutException. The last recorded body shows the JSON that
            // start sends, with each mod's file name and SHA-512.
            site.answer("POST /api/tunnel/game/move", 401, "{\"status\":\"choosing\"}");
            assertThrows(TunnelAccount.SignedOutException.class,
                    () -> WorldMoves.start(site.url, "t1", "W", "1", "fabric", List.of(new WorldMoves.Mod("a.jar", "ff"))));
            assertEquals("{\"world\":\"W\",\"mcVersion\":\"1\",\"loader\":\"fabric\",\"mods\":[{\"file\":\"a.jar\",\"sha512\":\"ff\"}]}",
                    new String(site.requests.get(site.requests.size() - 1).body()));
        }
        // With no site at this address, the call fails with reason unreachable.
        assertEquals("unreachable", assertThrows(WorldMoves.MoveException.class,
                () -> WorldMoves.status("http://127.0.0.1:1", "t1", "m1")).reason);
    }
}
