/*
 * Thin static helpers that send the mod's screens and server code to the game's client instance,
 * chat, styles and server saving. Each method makes one or two game calls, so code that uses them
 * needs no other game types beyond the arguments. Screen helpers act on the single client
 * instance, and the server helpers act on the server passed in.
 */
package uk.co.ixrazo.tunnel.client.compat;

import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;

/** The small shapes the mod's screens need from the game. */
public final class Mc {
    private Mc() {}

    /** Open a screen, or close the current one with null. */
    public static void setScreen(Screen screen) {
        // Passing null closes the screen that is showing.
        Minecraft.getInstance().setScreen(screen);
    }
    /** The screen on top of the stack, if any. */
    public static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Whether a loading overlay is still up. */
    public static boolean loading() {
        // Any overlay, not only the loading one, counts as loading here.
        return Minecraft.getInstance().getOverlay() != null;
    }

    /** Open a link through the game's confirm-link screen. An address that is not a valid URI
        is ignored. */
    public static void openLink(String url) {
        try {
            // Only checks the address; the URI made is thrown away, and a malformed one ends the
            // call without opening anything.
            URI.create(url);
        } catch (IllegalArgumentException e) {
            return;
        }
        // The current screen is the one the confirm screen goes back to.
        Screen back = screen();
        ConfirmLinkScreen.confirmLinkNow(back, url, true);
    }

    /** Add a line to the chat log. */
    public static void chat(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    /** Open the integrated server to the network. Returns whether it worked. */
    public static boolean publish(IntegratedServer server, GameType gameType, boolean cheats, int port) {
        // Returns publishServer's result unchanged.
        return server.publishServer(gameType, cheats, port);
    }

    /** The name on a profile. */
    public static String name(GameProfile profile) {
        return profile.getName();
    }

    /** A style that opens a link when clicked. */
    public static Style openUrl(Style style, String url) {
        return style.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
    }

    /** A style that copies text to the clipboard when clicked, showing a hint on hover. */
    public static Style copy(Style style, String text, Component hint) {
        return style
            .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, text))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hint));
    }

    /** A cycle of values under one label, starting with the one already set. */
    public static <T> CycleButton.Builder<T> cycle(Function<T, Component> label, T initial) {
        // The builder is returned unfinished, so the caller still adds the values and builds it.
        return CycleButton.builder(label).withInitialValue(initial);
    }

    /** The name of the game version this is running. */
    public static String gameVersion() {
        return SharedConstants.getCurrentVersion().getName();
    }

    /** Write every player and chunk to the world now. */
    public static void saveNow(MinecraftServer server) {
        // Saves with all three flags of saveEverything set to true.
        server.saveEverything(true, true, true);
    }

    /** Turn saving of every level on or off. */
    public static void setAutosave(MinecraftServer server, boolean on) {
        for (ServerLevel level : server.getAllLevels()) {
            // The flag is the opposite of on: turning saving on clears noSave on every level,
            // including the other dimensions.
            level.noSave = !on;
        }
    }
}
