/*
 * Implements the loader hooks for NeoForge and, as the client entry point, installs itself before
 * starting the tunnel. Each hook adds a listener on the NeoForge event bus that hands the event's
 * data to the given handler. installedMods walks the loaded mods, keeps those whose file is a jar
 * directly in the mods folder, and marks each client-only. A mod counts as client-only when it
 * needs the game or loader on the client side only, or when every @Mod entry point for its id in
 * the scan data is limited to the client.
 */
package uk.co.ixrazo.tunnel.client.platform.neoforge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.modscan.ModAnnotation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

import uk.co.ixrazo.tunnel.client.FalconTunnelClient;
import uk.co.ixrazo.tunnel.client.platform.Platform;

/**
 * With dist set to CLIENT the loader builds this class only on the client.
 */
@Mod(value = "falcon_tunnel", dist = Dist.CLIENT)
public final class NeoForgePlatform extends Platform {
	public NeoForgePlatform() {
		set(this);
		// Installed before init, so anything init reaches through Platform.get() already sees this
		// instance.
		FalconTunnelClient.init();
	}

	@Override
	public String loader() {
		return "neoforge";
	}

	@Override
	public Path configDir() {
		return FMLPaths.CONFIGDIR.get();
	}

	@Override
	public Path gameDir() {
		return FMLPaths.GAMEDIR.get();
	}

	@Override
	public void afterScreenInit(BiConsumer<Screen, ScreenWidgets> handler) {
		// A new widget view is made for every screen init event and acts on that event's
		// listeners, so it should not be kept past the handler call.
		NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, event -> handler.accept(
				event.getScreen(),
				new ScreenWidgets() {
					@Override
					public List<AbstractWidget> list() {
						// Returns a fresh filtered copy, so changing the list leaves the screen
						// alone; add and remove are the way to change it.
						List<AbstractWidget> widgets = new ArrayList<>();
						for (GuiEventListener listener : event.getListenersList()) {
							if (listener instanceof AbstractWidget widget) {
								widgets.add(widget);
							}
						}
						return widgets;
					}

					@Override
					public void add(AbstractWidget widget) {
						event.addListener(widget);
					}

					@Override
					public void remove(AbstractWidget widget) {
						event.removeListener(widget);
					}
				}));
	}

	@Override
	public void onClientTick(Runnable handler) {
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> handler.run());
	}

	@Override
	public void onServerTick(Consumer<MinecraftServer> handler) {
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> handler.accept(event.getServer()));
	}

	@Override
	public void onServerStopping(Consumer<MinecraftServer> handler) {
		NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> handler.accept(event.getServer()));
	}

	@Override
	public void registerClientCommand(ClientCommand command) {
		// build runs each time the register event fires, on that event's dispatcher.
		NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class,
				event -> event.getDispatcher().register(command.build()));
	}

	/** Resolves only the files that are a real jar sitting in the mods folder, found by the loader. */
	@Override
	public List<InstalledMod> installedMods() {
		// Made absolute and normalized so the equals check in isJarIn compares paths in the same
		// form.
		Path modsDir = FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
		List<InstalledMod> mods = new ArrayList<>();
		for (IModInfo mod : ModList.get().getMods()) {
			Path path = mod.getOwningFile().getFile().getFilePath();
			// Mods whose file is not a jar directly in the mods folder are left out.
			if (!isJarIn(path, modsDir)) {
				continue;
			}
			// One entry per mod, so a jar holding two mods gives two entries with the same path.
			mods.add(new InstalledMod(
					path,
					mod.getModId(),
					mod.getVersion().toString(),
					clientOnly(mod)
			));
		}
		return mods;
	}

	/**
	 * Ids of the game and the loader, the dependencies whose side marks a mod client-only.
	 */
	private static final Set<String> GAME_AND_LOADER = Set.of("minecraft", "neoforge");

	/**
	 * Whether the mod only runs on the client: it depends on the game or the loader on the client
	 * side only, or all of its entry points are client-only.
	 *
	 * @param mod the loaded mod
	 * @return true when the mod is client-only
	 */
	private static boolean clientOnly(IModInfo mod) {
		for (IModInfo.ModVersion dependency : mod.getDependencies()) {
			// The first dependency on either id that is needed on the client only decides it;
			// otherwise the entry points decide.
			if (GAME_AND_LOADER.contains(dependency.getModId())
					&& dependency.getSide() == IModInfo.DependencySide.CLIENT) {
				return true;
			}
		}

		return onlyClientEntryPoints(mod);
	}

	/**
	 * True when the mod's scan data holds at least one {@code @Mod} entry point for it and every
	 * such entry point is limited to {@code Dist.CLIENT}. No scan data, or an entry point without
	 * a {@code dist}, counts as not client-only.
	 *
	 * @param mod the loaded mod
	 * @return true when every matching @Mod annotation has only {@code dist = Dist.CLIENT}
	 */
	private static boolean onlyClientEntryPoints(IModInfo mod) {
		ModFileScanData scan = mod.getOwningFile().getFile().getScanResult();
		if (scan == null) {
			return false;
		}

		boolean found = false;
		for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
			// Only @Mod annotations for this mod's id count; others in the same file are skipped.
			if (!annotation.annotationType().getClassName().equals(Mod.class.getName())) {
				continue;
			}
			if (!mod.getModId().equals(annotation.annotationData().get("value"))) {
				continue;
			}

			// An entry point with no dist or an empty one makes the whole mod not client-only,
			// even when others are limited to the client.
			if (!(annotation.annotationData().get("dist") instanceof List<?> dists) || dists.isEmpty()) {
				return false;
			}
			// Every dist must be CLIENT: [CLIENT] passes, while [CLIENT, DEDICATED_SERVER] returns
			// false at the second value.
			for (Object dist : dists) {
				if (dist instanceof ModAnnotation.EnumHolder holder
						&& holder.value().equals(Dist.CLIENT.name())) {
					continue;
				}
				return false;
			}
			found = true;
		}
		// False when no matching entry point was found at all.
		return found;
	}

	/** True only when {@code path} is a real jar sitting in {@code folder}. */
	private static boolean isJarIn(Path path, Path folder) {
		// Paths from another file system, such as one inside an archive, are turned down before
		// any comparison.
		if (path.getFileSystem() != folder.getFileSystem()) {
			return false;
		}
		Path file = path.toAbsolutePath().normalize();
		// With a mods folder of /game/mods, /game/mods/a.jar passes, while /game/mods/sub/a.jar
		// fails on its parent, a.jar.disabled on its ending, and a directory named a.jar on
		// isRegularFile.
		return folder.equals(file.getParent())
				&& file.getFileName().toString().endsWith(".jar")
				&& Files.isRegularFile(file);
	}
}
