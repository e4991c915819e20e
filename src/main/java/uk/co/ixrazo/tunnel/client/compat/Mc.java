/*
 * Gathers every game call the tunnel makes into static helpers, covering screens, chat, opening
 * the integrated server to the network, styled chat links, saving and the game version. Each
 * helper reads the client or server it is given at call time and keeps no state. Only the link
 * helpers check input: openLink drops a malformed url quietly, while openUrl lets URI.create
 * throw.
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
 * The Minecraft seams: the game APIs the tunnel uses, gathered in one place.
 */
public final class Mc {
	private Mc() {
	}

	// Screens

	public static void setScreen(Screen screen) {
		Minecraft.getInstance().gui.setScreen(screen);
	}

	public static Screen screen() {
		return Minecraft.getInstance().gui.screen();
	}

	/** Whether a loading overlay is on screen, so no menu should stack on top of it. */
	public static boolean loading() {
		return Minecraft.getInstance().gui.overlay() != null;
	}

	public static void openLink(String url) {
		try {
			// A malformed url ends the call here, since the second URI.create below would throw
			// otherwise; the screen open now is passed as the one to go back to.
			URI.create(url);
		} catch (IllegalArgumentException e) {
			return;
		}
		ConfirmLinkScreen.confirmLinkNow(screen(), URI.create(url), true);
	}

	// Chat

	public static void chat(Component message) {
		Minecraft.getInstance().gui.chatListener().handleSystemMessage(message, false);
	}

	// Server

	/** Opens a running singleplayer server to the network, on the given game type. */
	public static boolean publish(IntegratedServer server, GameType gameType, boolean cheats, int port) {
		// The default game type is set only once the server has actually opened; when it fails the
		// old default stays and false comes back.
		boolean opened = server.publishServer(MinecraftServer.MultiplayerScope.LAN, cheats, port);
		if (opened) {
			server.setDefaultGameType(gameType);
		}
		return opened;
	}

	public static String name(GameProfile profile) {
		return profile.name();
	}

	// Text

	/** Makes a link that opens the browser. */
	public static Style openUrl(Style style, String url) {
		// Unlike openLink, nothing checks the url first, so a malformed one makes URI.create throw
		// IllegalArgumentException to the caller.
		return style.withClickEvent(new ClickEvent.OpenUrl(URI.create(url)));
	}

	/** Makes a link that copies text, with a hover explaining it. */
	public static Style copy(Style style, String text, Component hint) {
		return style.withClickEvent(new ClickEvent.CopyToClipboard(text))
				.withHoverEvent(new HoverEvent.ShowText(hint));
	}

	/** A cycle button that draws each value with {@code label}. */
	public static <T> CycleButton.Builder<T> cycle(Function<T, Component> label, T initial) {
		return CycleButton.builder(label, initial);
	}

	/** The version of the game this copy is running. */
	public static String gameVersion() {
		return SharedConstants.getCurrentVersion().name();
	}

	/** Writes the host world to disk right now. */
	public static void saveNow(MinecraftServer server) {
		server.saveEverything(true, true, true);
	}

	/** Turns background saving on or off for every level. */
	public static void setAutosave(MinecraftServer server, boolean on) {
		for (ServerLevel level : server.getAllLevels()) {
			// The flag is the inverse of on, so false stops saving; only levels loaded at the time
			// of the call are changed.
			level.noSave = !on;
		}
	}
}
