/*
 * Static wrappers that send client actions (screens, chat, link confirmation) through the
 * Minecraft.getInstance() singleton and server actions (LAN publishing, saving, autosave) to a
 * server passed in by the caller. The class holds no state of its own, so every call reads the
 * current game state again.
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

/**
 * Thin compatibility layer over the Minecraft client and server APIs, so the rest
 * of the code only calls these signatures.
 */
public final class Mc {
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private Mc() {
    }

    /** Replace the active screen. */
    public static void setScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /** The currently open screen. */
    public static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** True while an overlay is active. */
    public static boolean loading() {
        return Minecraft.getInstance().gui.overlay() != null;
    }

    /** Open a link through the confirmation screen; malformed URLs are ignored. */
    public static void openLink(String url) {
        try {
            // The parsed URI is thrown away; the call only rejects strings whose syntax makes
            // URI.create throw, before any screen is opened.
            URI.create(url); // validate
        } catch (IllegalArgumentException e) {
            return;
        }
        // The current screen is captured first and passed on, so that the confirmation can return
        // to it when it closes.
        Screen back = screen();
        ConfirmLinkScreen.confirmLinkNow(back, url, true);
    }

    /** Show a system chat line. */
    public static void chat(Component message) {
        // The false argument is the overlay flag, so the message goes to the chat log rather than
        // the action bar.
        Minecraft.getInstance().gui.chatListener().handleSystemMessage(message, false);
    }

    /**
     * Publish a singleplayer server to the LAN on the given port. Returns whether
     * it was opened.
     */
    public static boolean publish(IntegratedServer server, GameType gameType, boolean allowCheats, int port) {
        // The scope is always LAN, and the caller's port is passed through unchanged.
        return server.publishServer(MinecraftServer.MultiplayerScope.LAN, gameType, allowCheats, port);
    }

    /** Name carried by a GameProfile. */
    public static String name(GameProfile profile) {
        return profile.name();
    }

    /** A style that opens a URL when clicked. */
    public static Style openUrl(Style style, String url) {
        // Unlike openLink, a malformed url is not caught here: URI.create throws
        // IllegalArgumentException to the caller.
        return style.withClickEvent(new ClickEvent.OpenUrl(URI.create(url)));
    }

    /** A style that copies text to the clipboard when clicked, showing a hover hint. */
    public static Style copy(Style style, String text, Component hint) {
        return style.withClickEvent(new ClickEvent.CopyToClipboard(text))
                .withHoverEvent(new HoverEvent.ShowText(hint));
    }

    /** A cycle-button builder. */
    public static <T> CycleButton.Builder<T> cycle(Function<T, Component> label, T initial) {
        return CycleButton.builder(label, initial);
    }

    /** The running game's version string. */
    public static String gameVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

    /** Flush the entire server to disk immediately. */
    public static void saveNow(MinecraftServer server) {
        server.saveEverything(true, true, true);
    }

    /** Toggle autosave on every loaded level; true enables it. */
    public static void setAutosave(MinecraftServer server, boolean on) {
        for (ServerLevel level : server.getAllLevels()) {
            // The flag is inverted, so on=true clears noSave. Only the levels returned at this
            // moment are changed.
            level.noSave = !on;
        }
    }
}
