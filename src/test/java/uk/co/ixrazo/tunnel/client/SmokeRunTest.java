/*
 * Starts the game with both smoke-test properties set and waits up to a minute for the game to
 * stop on its own. It then checks the five screenshots left behind, by sorted name, and that a
 * world was saved as New World.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import uk.co.ixrazo.tunnel.Game;

/** Job 20: the smoke test walks every screen, writes its screenshots and stops the game. */
class SmokeRunTest {

    @Test
    void walksTheScreensIntoAWorldAndStops() throws Exception {
        System.setProperty("falcon_tunnel.smokeTest", "true");
        System.setProperty("falcon_tunnel.smokeTest.world", "true");
        Game.gameDir();
        Game.start("fabric");
        long end = System.currentTimeMillis() + 60_000;
        while (mc.isRunning() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(!mc.isRunning(), "the smoke test stops the game");
        try (Stream<java.nio.file.Path> shots = Files.list(dir.resolve("screenshots"))) {
            assertEquals(List.of("smoke-1-sign-in-or-not.png", "smoke-2-share-world.png", "smoke-3-players.png",
                    "smoke-4-pause-menu.png", "smoke-5-share-world-from-pause-menu.png"),
                    shots.map(p -> p.getFileName().toString()).sorted().toList());
        }
        assertTrue(Files.exists(dir.resolve("saves/New World/level.dat")));
    }
}
