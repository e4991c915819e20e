/*
 * Checks that the mod loads on Fabric in a fresh game directory, with no servers and no sign-in.
 * It writes default config, registers /tunnel with its subcommands and replaces Open to LAN in the
 * pause menu with Share world. The tests run in order on one client: test 2 opens world Test and
 * ends with the Share screen over the pause menu, and test 3 closes both before typing. Tests 4
 * and 5 swap in pause screens with made-up layouts, to show where Share world goes when there is
 * no Open to LAN button to replace.
 */
package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.ixrazo.tunnel.Game.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import uk.co.ixrazo.tunnel.Game;

/** Jobs 1, 3 and 4 on Fabric: the mod loads, the pause menu gains Share world, /tunnel opens the dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricLoadTest {

    @BeforeAll
    static void boot() throws Exception {
        Game.gameDir();
        Game.start("fabric");
    }

    @Test
    @Order(1)
    void loadingWritesTheDefaultsAndRegistersTunnel() throws Exception {
        // The config file is written on load, so its defaults can be read before any screen is
        // touched.
        var config = JsonParser.parseString(Files.readString(dir.resolve("config/falcon-tunnel.json"))).getAsJsonObject();
        assertTrue(config.get("onlyAllowed").getAsBoolean());
        assertEquals("survival", config.get("gameMode").getAsString());
        assertFalse(config.get("allowCheats").getAsBoolean());
        mark();
        play("tab /tunnel ");
        // The suggestions come back as one comma-separated line, so this checks both which
        // subcommands exist and their order.
        assertEquals("start, stop, address, keep, players, allow, remove, kick, who", await("\\[suggestions\\] (.*)").group(1));
    }

    @Test
    @Order(2)
    void pauseMenuSwapsOpenToLanForShareWorldThatOffersSignInOnce() {
        play("world Test", "pause");
        screen(PauseScreen.class);
        List<String> labels = labels();
        assertFalse(labels.contains("Open to LAN"));
        assertTrue(labels.contains("Player Reporting"));
        AbstractWidget share = widget("Share world");
        // Share world takes a full-width 204 by 20 button slot at x 111, y 116 in this pause menu.
        assertEquals(List.of(111, 116, 204, 20), List.of(share.getX(), share.getY(), share.getWidth(), share.getHeight()));

        play("press Share world");
        screen(AccountScreen.class);
        // Signed out, the first press leads through the account screen. After Continue signed out,
        // the second press goes straight to the Share screen, so sign-in is offered only once.
        play("press Continue signed out");
        screen(ShareScreen.class);
        play("esc");
        screen(PauseScreen.class);
        play("press Share world");
        screen(ShareScreen.class);
    }

    @Test
    @Order(3)
    void bareTunnelOpensTheShareScreenOnTheNextTick() {
        // The first esc closes the Share screen back to the pause menu and the second closes the
        // pause menu. Waiting for no screen makes /tunnel run as a command rather than land in a
        // menu.
        play("esc", "esc");
        waitFor(() -> screen() == null);
        play("/tunnel");
        screen(ShareScreen.class);
    }

    @Test
    @Order(4)
    void aMenuWithoutReplaceableButtonsGetsANewRowAtItsLowestWideButton() {
        // Screens are set on the client thread through onClient; the null return only satisfies
        // Supplier.
        onClient(() -> {
            mc.gui.setScreen(new PauseScreen(true) {
                @Override
                protected void init() {
                    addRenderableWidget(Button.builder(Component.literal("Back"), b -> {}).bounds(10, 68, 204, 20).build());
                    addRenderableWidget(Button.builder(Component.literal("Small"), b -> {}).bounds(10, 92, 98, 20).build());
                    addRenderableWidget(Button.builder(Component.literal("Quit"), b -> {}).bounds(10, 116, 204, 20).build());
                    addRenderableWidget(Button.builder(Component.literal("Below"), b -> {}).bounds(10, 130, 60, 20).build());
                }
            });
            return null;
        });
        // Quit at y 116 is the lowest 204-wide button, so Share world takes y 116. Widgets from
        // that row down move 24 lower: Quit goes from 116 to 140 and Below from 130 to 154. Back
        // at 68 and Small at 92 stay put, and Share world is added last, so it is fifth in the
        // list.
        assertEquals(List.of(68, 92, 140, 154, 116), onClient(() -> screen().renderables().stream().map(AbstractWidget::getY).toList()));
        assertEquals("Share world", labels().get(4));
        assertEquals(204, widget("Share world").getWidth());
    }

    @Test
    @Order(5)
    void aMenuWithNoWideButtonGetsNoShareWorld() {
        onClient(() -> {
            mc.gui.setScreen(new PauseScreen(true) {
                @Override
                protected void init() {
                    addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), b -> {}).bounds(10, 68, 80, 20).build());
                }
            });
            return null;
        });
        // The only button is 80 wide, not 204, so no row qualifies; Open to LAN is left as it is
        // and nothing is added.
        assertEquals(List.of("Open to LAN"), labels());
    }
}
