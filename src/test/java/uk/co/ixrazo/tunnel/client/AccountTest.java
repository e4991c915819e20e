/*
 * Drives one Fabric client through signing in and then sharing while signed in. boot starts the
 * relay and website servers, a fresh game directory and the client, then opens world Test once for
 * every test. The tests run in @Order and build on each other's state: test 1 ends signed in as
 * Ada on the Share screen, and tests 2 to 4 rely on that for the kept address, the keep command
 * and the panel link. signIn is the shared path that presses Sign in and reads the code from the
 * browser line the game prints.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import net.minecraft.client.gui.screens.ConfirmLinkScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.ixrazo.tunnel.Game;

/** Jobs 15, 5 (signed in), 8 and 17: signing in on the website stand-in, the kept address and the panel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.servers();
        Game.gameDir();
        Game.start("fabric");
        play("world Test");
    }

    /** Presses Sign in, opens the link through the confirmation and returns the code on the page. */
    private static String signIn() {
        // Marking first means await can only match the browser line from this press. Without it,
        // the second signIn in test 1 would find the first, already declined code again.
        mark();
        play("press Sign in");
        screen(ConfirmLinkScreen.class);
        play("press Open in Browser");
        // group(1) is the code query parameter of the link page, which the tests post back to
        // /link with approve or deny.
        return await("\\[browser\\] " + website.url() + "/link\\?code=(\\S+)").group(1);
    }

    @Test
    @Order(1)
    void signInShowsADeclineThenGreetsAndStoresTheApprovedAccount() throws Exception {
        play("/tunnel");
        screen(AccountScreen.class);
        // The deny comes first. The screen must report the decline and still offer Sign in, so
        // that the approving signIn on the next line can press it again.
        submit(website.url() + "/link", "action=deny&code=" + signIn());
        showsText("The sign-in was declined.");

        submit(website.url() + "/link", "action=approve&name=Ada&code=" + signIn());
        await("\\[chat\\] \\[Falcon Tunnel\\] Signed in as Ada.");
        screen(ShareScreen.class);
        Path credentials = dir.resolve("falcon-tunnel/credentials.json");
        // The stored credentials record which website issued the token, under accountWebsite.
        assertTrue(Files.readString(credentials).contains("\"accountWebsite\": \"" + website.url() + "\""));
        // Expects owner read and write only; this check needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(credentials)));
        assertTrue(Account.signedIn());
    }

    @Test
    @Order(2)
    void signedInSharingKeepsTheWebsitesAddress() {
        mark();
        play("/tunnel start");
        String address = await("Friends can join at (\\S+)").group(1);
        showsText("Shared at your kept address");
        play("/tunnel stop");
        mark();
        play("/tunnel start");
        // The same address after a stop and a fresh start shows that the address is kept for the
        // account.
        assertEquals(address, await("Friends can join at (\\S+)").group(1));
    }

    @Test
    @Order(3)
    void keepLinksToTheSharedWorldsPage() {
        mark();
        play("/tunnel keep");
        await("Your kept addresses are on the panel: " + website.url() + "/billing/tunnels");
    }

    @Test
    @Order(4)
    void manageOnPanelOpensTheSharedWorldsPage() {
        // Relies on the Share screen left open by the earlier tests.
        screen(ShareScreen.class);
        mark();
        play("press Manage on panel");
        screen(ConfirmLinkScreen.class);
        play("press Open in Browser");
        await("\\[browser\\] " + website.url() + "/billing/tunnels");
        screen(ShareScreen.class);
    }
}
