/*
 * Runs the /tunnel commands end to end in one game, with players joining through the relay's
 * public address over plain sockets. The tests are ordered and share static state. address is
 * found in the first test and used by later joins and port checks, alex holds the reader for the
 * current Alex connection, and sockets collects every socket opened so close can shut them all
 * after the last test. The steps go from starting the share, through allowing, kicking, removing
 * and switching who can join, to stopping and then leaving the world, which must come last.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.ixrazo.tunnel.Game;

/** Jobs 5 to 13 and 22, signed out, through the relay stand-in: sharing, the address and the players. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SharingTest {
    private static String address;
    private static BufferedReader alex;
    private static final List<Socket> sockets = new java.util.ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        Game.servers();
        Game.gameDir();
        Game.start("fabric");
        play("world Test");
    }

    @AfterAll
    static void close() throws IOException {
        for (Socket socket : sockets) socket.close();
    }

    /**
     * Opens a new socket, keeps it for the final close, and joins as name through the shared
     * address. The returned reader yields the lines the server sends, such as the hello greeting
     * or a refusal.
     */
    private static BufferedReader player(String name) throws IOException {
        Socket socket = new Socket();
        sockets.add(socket);
        return join(address, name, socket);
    }

    /**
     * Calls mark before running the command so that await reads the reply to this command. It
     * returns only the text after the bracketed mod prefix on the chat line.
     */
    private static String say(String line) {
        mark();
        play(line);
        return await("\\[chat\\] \\[Falcon Tunnel\\] (.*)").group(1);
    }

    @Test
    @Order(1)
    void sharingPublishesAndOpensTheTunnelToTheRelay() throws Exception {
        assertEquals("This world isn't shared.", say("/tunnel address"));
        mark();
        play("/tunnel start");
        await("Opening the tunnel...");
        // The pattern accepts only a loopback host with a port. That port is the relay's public
        // port, which the stop and leave tests later check is closed.
        address = await("Friends can join at (127\\.0\\.0\\.1:\\d+)").group(1);
        assertTrue(mc.getSingleplayerServer().isPublished());
        assertEquals("Friends can join at " + address, say("/tunnel address"));
        assertEquals("This world is already shared.", say("/tunnel start"));
        play("/tunnel");
        screen(AccountScreen.class);
        play("press Continue signed out");
        screen(ShareScreen.class);
        mark();
        // Copy puts the address on the clipboard, which the game logs under a clipboard tag.
        // Copied then shows on the screen.
        play("press Copy");
        await("\\[clipboard\\] " + address);
        assertTrue(labels().contains("Copied"));
        play("esc");
        // The allow list is on by default, so a player not on it is refused.
        assertEquals("You are not white-listed on this server!", player("Alex").readLine());
    }

    @Test
    @Order(2)
    void allowAnswersEachCase() {
        mark();
        play("/tunnel allow Alex");
        await("Looking up Alex...");
        await("Alex can now join.");
        mark();
        // Lower-case alex matches the Alex added just before, so names are compared without regard
        // to case.
        play("/tunnel allow alex");
        await("Alex can already join.");
        mark();
        // A well-formed name with no player behind it gets a different answer from a-b, which
        // fails the name check itself.
        play("/tunnel allow Nobody1");
        await("No player is called Nobody1.");
        mark();
        play("/tunnel allow a-b");
        await("a-b isn't a valid player name.");
    }

    @Test
    @Order(3)
    void anAllowedPlayerPlaysThroughTheRelayAndIsListed() throws Exception {
        alex = player("Alex");
        // hello is the first line a joined player reads. Waiting on online() lets the players
        // summary include Alex, who by now is both in the world and on the list.
        assertEquals("hello", alex.readLine());
        waitFor(() -> WorldPlayers.online().contains("Alex"));
        assertEquals("In the world: Alex. Allowed: Alex. Who can join: Allowed players.", say("/tunnel players"));
    }

    @Test
    @Order(4)
    void kickDisconnectsAnOnlinePlayerOnly() throws Exception {
        mark();
        // Tab completion on kick offers Alex alone, the one player online.
        play("tab /tunnel kick ");
        assertEquals("Alex", await("\\[suggestions\\] (.*)").group(1));
        // Neither Host nor Steve is online, so both get the not-in-world answer. Only Alex is
        // kicked, and Alex then reads the kick message.
        assertEquals("Host isn't in the world.", say("/tunnel kick Host"));
        assertEquals("Steve isn't in the world.", say("/tunnel kick Steve"));
        assertEquals("Alex was kicked.", say("/tunnel kick Alex"));
        assertEquals("You were kicked from the world.", alex.readLine());
    }

    @Test
    @Order(5)
    void removeTakesANameOffAndDisconnectsThemWhileTheListIsOn() throws Exception {
        // Alex joins again on a new socket after the kick.
        alex = player("Alex");
        assertEquals("hello", alex.readLine());
        waitFor(() -> WorldPlayers.online().contains("Alex"));
        mark();
        play("tab /tunnel remove ");
        assertEquals("Alex", await("\\[suggestions\\] (.*)").group(1));
        // Removing lower-case alex takes Alex off the list and, with the list on, disconnects Alex
        // at once. A second remove then finds nothing to take off.
        assertEquals("Alex was taken off the allow list.", say("/tunnel remove alex"));
        assertEquals("You are not on this world's allow list.", alex.readLine());
        assertEquals("Alex isn't on the allow list.", say("/tunnel remove Alex"));
    }

    @Test
    @Order(6)
    void whoCanJoinSwitchesTheListAndDisconnectsThoseNotOnIt() throws Exception {
        // Switching to anyone is saved to the config file and lets Steve join without being
        // allowed. Switching back disconnects Steve and turns the server's whitelist on.
        assertEquals("Who can join: Anyone with the address", say("/tunnel who anyone"));
        assertTrue(Files.readString(dir.resolve("config/falcon-tunnel.json")).contains("\"onlyAllowed\": false"));
        BufferedReader steve = player("Steve");
        assertEquals("hello", steve.readLine());
        assertEquals("Who can join: Allowed players", say("/tunnel who allowed"));
        assertEquals("You are not on this world's allow list.", steve.readLine());
        assertTrue(mc.getSingleplayerServer().isUsingWhitelist());
    }

    @Test
    @Order(7)
    void stopClosesTheTunnelAndKeepsTheWorldPublished() throws Exception {
        // Stop sets the state to OFF but leaves the world published. The wait then polls until a
        // connection to the relay's public port is refused.
        assertEquals("Stopped sharing.", say("/tunnel stop"));
        assertEquals(Sharing.State.OFF, Sharing.status().state());
        assertTrue(mc.getSingleplayerServer().isPublished());
        waitFor(() -> {
            // Connecting successfully means the port is still open, so the poll returns false and
            // tries again. The IOException from a refusal ends the wait.
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(address.split(":")[1]))) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        }, "the relay's public port to close");
        assertEquals("This world isn't shared.", say("/tunnel stop"));
    }

    @Test
    @Order(8)
    void leavingTheWorldEndsSharingAndClearsTheLists() throws Exception {
        // Steve is allowed before leaving so that the emptied list shows that leaving clears it.
        play("/tunnel allow Steve");
        waitFor(() -> WorldPlayers.allowed().contains("Steve"));
        mark();
        play("/tunnel start");
        await("Friends can join at");
        // Leaving shuts the integrated server, ends sharing, empties the allow list and closes the
        // relay port. /tunnel start then asks for a world first.
        play("leave");
        assertNull(mc.getSingleplayerServer());
        assertEquals(Sharing.State.OFF, Sharing.status().state());
        assertFalse(Sharing.isSharing());
        assertEquals(List.of(), WorldPlayers.allowed());
        assertEquals("Open a singleplayer world first.", say("/tunnel start"));
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", Integer.parseInt(address.split(":")[1])).close());
    }
}
