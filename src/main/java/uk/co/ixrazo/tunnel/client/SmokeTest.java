/*
 * Walks the client through its screens on a fixed tick schedule when the smoke-test property is
 * set, taking a screenshot of each and logging what it finds. Static counters drive the run: tick
 * counts from reaching the title screen, worldTick from entering a world, and moveTick from
 * starting a move. Each phase starts when the one before sets its counter to 0. The WORLD and MOVE
 * properties extend the run into a new world and then a move, and each branch ends by stopping the
 * game.
 */
package uk.co.ixrazo.tunnel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.ixrazo.tunnel.client.compat.Mc;
import uk.co.ixrazo.tunnel.client.platform.Platform;

/**
 * Opens every screen there is, takes a screenshot of each, and logs what it saw.
 *
 * <p>Run with {@code -Dfalcon_tunnel.smokeTest=true}.
 */
final class SmokeTest {

    /** Whether this run is a smoke test at all. Off, nothing here runs. */
    static final boolean ENABLED = Boolean.getBoolean("falcon_tunnel.smokeTest");

    /**
     * Also walk the flow that needs a world open: create one, open
     * {@code /tunnel}, and open Share World from the pause menu.
     */
    private static final boolean WORLD = Boolean.getBoolean("falcon_tunnel.smokeTest.world");

    /** And start a move, waiting for it to finish. */
    private static final boolean MOVE = Boolean.getBoolean("falcon_tunnel.smokeTest.move");

    /** How long the move is given before it is taken as stuck. */
    private static final int MOVE_TICKS = 30 * 60;

    private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel smoke test");

    private static final int TICKS_PER_SCREEN = 40;

    private static final int SCREENSHOT_BEFORE_END = 5;

    /**
     * -1 until the title screen is up and loading has finished; after that it counts calls to
     * tick().
     */
    private static int tick = -1;
    /**
     * Kept as the parent of each screen opened here and as the screen to return to if world
     * creation is cancelled.
     */
    private static Screen titleScreen;

    /** Ticks since the world was entered, or -1 before that. */
    private static int worldTick = -1;

    /** How long the move has been running, for when it does not finish. */
    private static int moveTick = -1;

    private SmokeTest() {}

    /**
     * Counts calls from the title screen on and acts on fixed counts: a screen opens at 1, 40 and
     * 80, and its screenshot follows 34 or 35 ticks later, at 35, 75 and 115, so it has been drawn
     * by then.
     */
    static void tick(Minecraft mc) {
        if (tick < 0) {
            // Skip the accessibility onboarding screen.
            if (Mc.screen() instanceof AccessibilityOnboardingScreen && !Mc.loading()) {
                // Replaced by the title screen so that the wait below can end.
                Mc.setScreen(new TitleScreen());
            }
            // Nothing starts until the title screen is showing with no loading overlay.
            if (!(Mc.screen() instanceof TitleScreen title) || Mc.loading()) {
                return;
            }
            titleScreen = title;
            tick = 0;
            LOG.info("[smoke] title screen reached");
            Platform.get().installedMods().forEach(m -> LOG.info("[smoke] installed: {}", m));
        }
        // Incremented right after reaching the title screen as well, so the first action happens
        // at tick 1.
        tick++;

        // Each screen is left open for a while so it is drawn before the screenshot.
        if (tick == 1) {
            Mc.setScreen(AccountScreen.choice(titleScreen));
        } else if (tick == 35) {
            screenshot(mc, "smoke-1-sign-in-or-not");

        } else if (tick == 40) {
            Mc.setScreen(new ShareScreen(titleScreen));
        } else if (tick == 75) {
            screenshot(mc, "smoke-2-share-world");

        } else if (tick == 80) {
            Mc.setScreen(new PlayersScreen(titleScreen));
        } else if (tick == 115) {
            screenshot(mc, "smoke-3-players");

        } else if (tick == 120) {
            // Reaching this with every screen opened means none of them threw.
            String last = Mc.screen() == null ? "none" : Mc.screen().getClass().getSimpleName();
            LOG.info("[smoke] all screens opened and drawn: {}", last);
            // Without WORLD the run ends here, after the third screenshot.
            if (WORLD) {
                openNewWorld(mc);
            } else {
                mc.stop();
            }
        } else if (WORLD && tick > 120) {
            // From tick 121 on, every call goes to the world phase.
            tickInWorld(mc);
        }
    }

    /** Open the create-world screen, returning to the title screen if it is cancelled. */
    private static void openNewWorld(Minecraft mc) {
        CreateWorldScreen.openFresh(mc, () -> Mc.setScreen(titleScreen));
    }

    /**
     * Creates a world, then runs /tunnel, the pause menu's Share World and, with MOVE, a move, on
     * worldTick counts spaced like the title-screen phase.
     */
    private static void tickInWorld(Minecraft mc) {
        Screen screen = Mc.screen();

        // Create the world, and wait for it to load.
        if (worldTick < 0) {
            // Create is pressed only at tick 160, 40 ticks after the create-world screen was
            // opened at 120.
            if (tick == 160 && screen instanceof CreateWorldScreen) {
                LOG.info("[smoke] creating a world");
                press(button(screen, "selectWorld.create"));
            }
            // The world counts as entered once a singleplayer server exists and only the game, or
            // its pause menu, is showing.
            if (mc.hasSingleplayerServer() && (screen == null || screen instanceof PauseScreen)) {
                worldTick = 0;
                LOG.info("[smoke] in the world");
            }
            return;
        }
        worldTick++;

        // Run the command's menu, as `/tunnel` does.
        if (worldTick == 10) {
            // Clears the screen first, so whatever /tunnel opens is what gets logged at worldTick
            // 20.
            Mc.setScreen(null);
            mc.getConnection().sendCommand("tunnel");
        } else if (worldTick == 20) {
            // screen was read at the start of this call, so this logs what the command opened over
            // the previous ten ticks.
            LOG.info("[smoke] /tunnel opened: {}", screen == null ? "nothing" : screen.getClass().getSimpleName());
            Mc.setScreen(null);

        // Pause the game, and open its menu the way escape does.
        } else if (worldTick == 40) {
            // Opened only when not already paused.
            if (!(screen instanceof PauseScreen)) mc.pauseGame(false);
        } else if (worldTick == 75) {
            screenshot(mc, "smoke-4-pause-menu");
        } else if (worldTick == 80) {
            // A missing button is logged as MISSING and press() ignores null, so the run goes on
            // to the screenshot anyway.
            var shareWorld = screen == null ? null : button(screen, "falcon_tunnel.button.share_world");
            LOG.info("[smoke] Share World in the pause menu: {}", shareWorld != null ? "yes" : "MISSING");
            press(shareWorld);
        } else if (worldTick == 115) {
            screenshot(mc, "smoke-5-share-world-from-pause-menu");
        } else if (worldTick == 120) {
            LOG.info("[smoke] Share World opened: {}", screen == null ? "none" : screen.getClass().getSimpleName());
            if (!MOVE) {
                mc.stop();
                return;
            }

            // Sign in with a test token so the move button is available.
            Settings.signIn("smoke-token-0123456789", "Smoke");
            Mc.setScreen(new ShareScreen(null));
        } else if (MOVE && worldTick == 160) {
            var move = screen == null ? null : button(screen, "falcon_tunnel.button.move");
            // The button has to exist and also be active to count as present.
            LOG.info("[smoke] Move to Falcon in Share World: {}", move != null && move.active ? "yes" : "MISSING");
            press(move);

        } else if (MOVE && worldTick == 195) {
            screenshot(mc, "smoke-6-move");
        } else if (MOVE && worldTick == 200) {
            press(screen == null ? null : button(screen, "falcon_tunnel.move.button.start"));
            // Starting at 0 hands every later call to tickMove.
            moveTick = 0;
        } else if (moveTick >= 0) {
            tickMove(mc, screen);
        }
    }

    /** Wait for the move, keeping its screen open, then log the result and stop the game. */
    private static void tickMove(Minecraft mc, Screen screen) {
        moveTick++;
        Moving.State state = Moving.view().state();
        // Any other screen is replaced by the move screen, except while the move is STARTING.
        if (!(screen instanceof MoveScreen) && state != Moving.State.STARTING) Mc.setScreen(new MoveScreen(null));

        // Example: a move that finishes at moveTick 23 is reported at 30, the next multiple of 10;
        // at MOVE_TICKS, 1800, it is reported whatever its state.
        boolean finished = state == Moving.State.DONE || state == Moving.State.FAILED;
        if (!finished && moveTick < MOVE_TICKS) return;
        // Once finished, wrap up only on every tenth tick.
        if (moveTick < MOVE_TICKS && moveTick % 10 != 0) return;

        // The state goes into the file name, for example smoke-7-move-done.
        screenshot(mc, "smoke-7-move-" + state.name().toLowerCase());
        Moving.View view = Moving.view();
        LOG.info("[smoke] move: {}{}", state, view.message() == null ? "" : " (" + view.message().getString() + ")");
        view.notes().forEach(n -> LOG.info("[smoke] move note: {}", n));

        // Drop the test sign-in before stopping.
        Settings.signOut();
        // -2 fails the moveTick >= 0 check, so tickMove never runs again after the game is told to
        // stop.
        moveTick = -2;
        mc.stop();
    }

    /** The button on a screen whose label is this translation key, if there is one. */
    private static Button button(Screen screen, String key) {
        // Returns the first match in the screen's children order; buttons with literal labels
        // never match.
        for (var child : screen.children()) {
            if (child instanceof Button b
                    && b.getMessage().getContents() instanceof TranslatableContents text
                    && text.getKey().equals(key)) {
                return b;
            }
        }
        return null;
    }

    /** Press {@code button} the way the Enter key does. */
    private static void press(Button button) {
        if (button == null) return;
        button.onPress(new KeyEvent(257, 0, 0));
    }

    /** Grab the window to the game directory, where it can be looked at afterwards. */
    private static void screenshot(Minecraft mc, String name) {
        // Saved at scale 1 into the game directory; the callback's message is logged.
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                message -> LOG.info("[smoke] {}", message.getString()));
    }
}
