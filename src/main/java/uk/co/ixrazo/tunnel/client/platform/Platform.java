/*
 * Declares the loader hooks the tunnel relies on and holds the single implementation in a static
 * field. An implementation installs itself through set, and the rest of the code reaches it
 * through get, so get returns null until that has happened. The hooks register handlers for screen
 * building, client and server ticks and server stop, register one client command, and report paths
 * and installed mods. Nested types give implementations a small view of screen widgets, a command
 * builder and a mod record.
 */
package uk.co.ixrazo.tunnel.client.platform;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;

/**
 * The loader-specific hooks the tunnel needs, implemented once per mod loader.
 *
 * <p>Only the few seams the tunnel touches: loader detail, screen widgets, the host's server, one
 * client command and client ticks.
 */
public abstract class Platform {
	/**
	 * Null until an implementation calls set, so a get before then returns null.
	 */
	private static Platform current;

	public static Platform get() {
		return current;
	}

	/**
	 * Protected so only implementations install themselves; a later call replaces the earlier one.
	 */
	protected static void set(Platform platform) {
		current = platform;
	}

	/** Which loader this copy is running under. */
	public abstract String loader();

	/** The loader's config directory. */
	public abstract Path configDir();

	/** The loader's game directory. */
	public abstract Path gameDir();

	/** Runs {@code handler} after a screen finishes building its widgets. */
	public abstract void afterScreenInit(BiConsumer<Screen, ScreenWidgets> handler);

	/** Runs {@code handler} once per client tick. */
	public abstract void onClientTick(Runnable handler);

	/** Runs {@code handler} once per server tick, with the running server. */
	public abstract void onServerTick(Consumer<MinecraftServer> handler);

	/** Runs {@code handler} as the server stops. */
	public abstract void onServerStopping(Consumer<MinecraftServer> handler);

	/** Registers one client command. */
	public abstract void registerClientCommand(ClientCommand command);

	/** The loaded mods whose jars sit in the mods folder, as the loader reports them. */
	public abstract List<InstalledMod> installedMods();

	/** The subset of a screen's widgets the tunnel needs to add and remove. */
	public interface ScreenWidgets {
		/** The widgets currently on the screen. */
		List<AbstractWidget> list();

		/** Adds one widget. */
		void add(AbstractWidget widget);

		/** Removes one widget. */
		void remove(AbstractWidget widget);
	}

	/** A client command, built for the loader to register. */
	public interface ClientCommand {
		/** Builds the command, for the loader to register. */
		<S> LiteralArgumentBuilder<S> build();
	}

	/** One mod file, as the loader reports it. */
	public record InstalledMod(Path jar, String id, String version, boolean clientOnly) {
	}
}
