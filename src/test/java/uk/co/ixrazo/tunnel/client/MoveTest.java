/*
 * Moves world Test onto the test website while signed in as Ada, with two mod jars in the game:
 * one marked client-only and one common. boot opens the Move screen, and the ordered tests then
 * run a full move, a cancel, a cancel while the integrated server is held busy, and a move after
 * the website drops the token. start presses Start the move, confirms the browser link and returns
 * the move page's URL. Test 1 posts a server choice to that page, as a person would, and follows
 * the move to Done.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.ixrazo.tunnel.Game;

/** Job 19: moving the world onto the website stand-in, and the move's cancel and failure paths. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MoveTest {
    private static String token;

    @BeforeAll
    static void boot() throws Exception {
        Game.servers();
        Game.gameDir();
        token = Game.signedIn("Ada");
        // The environment value client marks the minimap jar as client-only; test 1 expects it
        // never to be named, while common.jar is listed to install.
        modJar("client-only.jar", "fabric.mod.json", "{\"id\":\"minimap\",\"version\":\"2.0\",\"environment\":\"client\"}");
        modJar("common.jar", "fabric.mod.json", "{\"id\":\"chairs\",\"version\":\"1.1\",\"environment\":\"*\"}");
        Game.start("fabric");
        play("world Test", "/tunnel");
        screen(ShareScreen.class);
        play("press Move");
        screen(MoveScreen.class);
    }

    /** Starts a move and opens the website's page for it; returns the page. */
    private static String start() {
        // Marking first keeps await from matching a move page opened by an earlier test.
        mark();
        play("press Start the move");
        screen(ConfirmLinkScreen.class);
        play("press Open in Browser");
        // \w+ matches the move's id segment, and group(1) holds the whole page URL.
        return await("\\[browser\\] (" + website.url() + "/move/\\w+)").group(1);
    }

    @Test
    @Order(1)
    void aMoveListsTheModsPacksSendsAndFollowsTheServerToDone() throws Exception {
        // The form's plus decodes to a space, so the chat line names Box 7 and carries the panel
        // URL, which is captured to check the browser link later.
        submit(start(), "server=Box+7");
        String panel = await("\\[chat\\] \\[Falcon Tunnel\\] Test is now on Box 7\\. (" + website.url() + "/panel/\\w+)").group(1);
        showsText("Installs common.jar on the server.");
        assertTrue(OUT.stream().noneMatch(line -> line.contains("client-only.jar")));
        assertEquals(java.util.List.of("Open the panel", "Done"), labels());
        // Saving has to be switched back on for every level once the move is done. Each level is
        // polled because this can happen after the chat line.
        for (ServerLevel level : mc.getSingleplayerServer().getAllLevels()) waitFor(() -> !level.noSave);
        // Once the move is done, no pack zip is left in falcon-tunnel.
        assertFalse(Files.list(dir.resolve("falcon-tunnel")).anyMatch(f -> f.toString().endsWith(".zip")));
        mark();
        play("press Open the panel");
        play("press Open in Browser");
        await("\\[browser\\] " + panel);
        play("press Done");
        // Done returns the move state to IDLE.
        waitFor(() -> Moving.view().state() == Moving.State.IDLE);
    }

    @Test
    @Order(2)
    void cancelStopsTheMoveAndDeletesThePack() throws Exception {
        screen(ShareScreen.class);
        play("press Move");
        screen(MoveScreen.class);
        start();
        // Cancel is pressed only once the website awaits a server choice and no packing is
        // running, so the cancel has a pack to delete rather than racing the zip.
        waitFor(() -> Moving.view().state() == Moving.State.CHOOSING && !Moving.view().packing());
        play("press Cancel the move");
        waitFor(() -> !Moving.busy());
        assertEquals(Moving.State.IDLE, Moving.view().state());
        try (Stream<java.nio.file.Path> files = Files.list(dir.resolve("falcon-tunnel"))) {
            assertFalse(files.anyMatch(f -> f.toString().endsWith(".zip")));
        }
    }

    @Test
    @Order(3)
    void cancellingWhileTheSaveWaitsForTheServerStillTurnsAutosaveBackOn() throws Exception {
        var server = mc.getSingleplayerServer();
        // The latch holds the server thread on a queued task, so any save the move queues cannot
        // run until after the cancel.
        CountDownLatch busy = new CountDownLatch(1);
        server.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        start();
        play("press Cancel the move");
        waitFor(() -> !Moving.busy());
        busy.countDown();
        CompletableFuture<Void> drained = new CompletableFuture<>();
        // This task is queued behind the blocked one, so its completion means the server has run
        // the tasks queued before it; only then is noSave checked.
        server.execute(() -> drained.complete(null));
        drained.get(15, TimeUnit.SECONDS);
        for (ServerLevel level : server.getAllLevels()) assertFalse(level.noSave);
    }

    @Test
    @Order(4)
    void aTokenTheWebsiteDroppedFailsTheMoveAndSignsOut() throws Exception {
        // Revoking the token on the website makes the next start fail. The client then forgets the
        // account and offers Retry.
        Game.signedOut(token);
        mark();
        play("press Start the move");
        await("\\[chat\\] \\[Falcon Tunnel\\] The move failed: You were signed out of the website.");
        waitFor(() -> !Account.signedIn());
        waitFor(() -> labels().contains("Retry"));
    }
}
