/*
 * Drives a running game client through the Share screen and the Players screen, checking what the
 * buttons write to the config file and what they do to the published world. boot seeds a user
 * cache of five names, starts the game, opens a world and steps from the account screen to the
 * Share screen, so every test begins there. The tests are ordered and share that one game. The
 * second test presses Players from the state the first leaves, with the world already started and
 * the who-can-join setting switched to anyone.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import java.io.BufferedReader;
import java.net.Socket;
import java.nio.file.Files;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.ixrazo.tunnel.Game;

/** Jobs 14 and 18: the Share screen's settings and the Players screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreensTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.servers();
        Game.gameDir();
        // Builds usercache.json by hand, one entry per name, each with a UUID derived from the
        // name's bytes, so the names the tests later allow, kick or list are the only ones cached.
        StringBuilder users = new StringBuilder("[");
        for (String name : new String[] {"Alex", "Cara", "Dan", "Eve", "Finn"}) {
            users.append("{\"name\":\"").append(name).append("\",\"uuid\":\"").append(java.util.UUID.nameUUIDFromBytes(name.getBytes())).append("\"},");
        }
        // The substring drops the comma after the last entry before the closing bracket, keeping
        // the array valid JSON.
        Files.writeString(dir.resolve("usercache.json"), users.substring(0, users.length() - 1) + "]");
        Game.start("fabric");
        // /tunnel has to show the account screen first; pressing Continue signed out is what leads
        // on to the Share screen.
        play("world Test", "/tunnel");
        screen(AccountScreen.class);
        play("press Continue signed out");
        screen(ShareScreen.class);
    }

    private static String config() throws Exception {
        return Files.readString(dir.resolve("config/falcon-tunnel.json"));
    }

    @Test
    @Order(1)
    void cycleButtonsAreSavedAndAppliedToThePublishedWorld() throws Exception {
        // Each press advances a cycle button one step: Survival to Creative, cheats off to on, and
        // Allowed players to Anyone with the address. The config file is read again for each
        // check, so the assertions see what was saved.
        play("press Game mode: Survival Mode", "press Cheats: OFF", "press Who can join: Allowed players");
        assertTrue(config().contains("\"gameMode\": \"creative\""));
        assertTrue(config().contains("\"allowCheats\": true"));
        assertTrue(config().contains("\"onlyAllowed\": false"));
        assertTrue(labels().contains("Who can join: Anyone with the address"));

        play("press Start");
        // After Start opens the world, the cheats button is disabled and carries a tooltip, and
        // the server takes the saved creative default. A further press of the game mode button
        // moves on to Adventure, and the running server follows it.
        waitFor(() -> !widget("Cheats: ON").active);
        assertEquals("Cheats can't change once the world is open.", widget("Cheats: ON").getTooltip().message().getString());
        assertEquals(GameType.CREATIVE, mc.getSingleplayerServer().getDefaultGameType());
        play("press Game mode: Creative Mode");
        waitFor(() -> mc.getSingleplayerServer().getDefaultGameType() == GameType.ADVENTURE);
    }

    @Test
    @Order(2)
    void playersScreenListsPagesAndActsOnPlayers() throws Exception {
        play("press Players");
        screen(PlayersScreen.class);
        showsText("The allow list is off: anyone with the address can join.");
        assertTrue(labels().contains("Player Reporting"));
        play("press Name", "type Cara", "press Add");
        showsText("Cara can now join.");
        play("/tunnel allow Dan", "/tunnel allow Eve", "/tunnel allow Finn");
        // Cara plus the three names allowed by command make four, which span two pages. After Cara
        // is removed, three names fit on one page, so the > button is gone altogether.
        waitFor(() -> WorldPlayers.allowed().size() == 4);
        showsText("1 / 2");
        play("press >");
        showsText("2 / 2");
        assertFalse(widget(">").active);

        // A plain socket to the world's port sends the line Alex, after which Alex shows on the
        // Players screen. The kick message comes back as a single text line on the same socket.
        try (Socket socket = new Socket("127.0.0.1", mc.getSingleplayerServer().getPort())) {
            socket.getOutputStream().write("Alex\n".getBytes());
            showsText("Alex");
            play("press Kick");
            showsText("Alex was kicked.");
            assertEquals("You were kicked from the world.", new BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine());
        }
        // Going back to the first page brings Cara's row into reach, and Remove acts on Cara,
        // leaving three names in order.
        play("press <", "press Remove");
        showsText("Cara was taken off the allow list.");
        assertEquals(java.util.List.of("Dan", "Eve", "Finn"), WorldPlayers.allowed());
        assertNull(widget(">"));
    }
}
