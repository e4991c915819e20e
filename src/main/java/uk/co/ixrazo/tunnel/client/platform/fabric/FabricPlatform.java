/*
 * Adapts the shared Platform abstraction to Fabric. As the client entry point it passes itself to
 * set and then starts FalconTunnelClient. Each hook method wraps a plain handler in a Fabric event
 * registration, so the handler runs only when Fabric raises that event, and every call adds one
 * more listener. installedMods walks the loader's mod list and reports only jars that sit directly
 * in the game's mods folder.
 */
package uk.co.ixrazo.tunnel.client.platform.fabric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModEnvironment;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;

import uk.co.ixrazo.tunnel.client.FalconTunnelClient;
import uk.co.ixrazo.tunnel.client.platform.Platform;

public final class FabricPlatform extends Platform implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        set(this);
        FalconTunnelClient.init();
    }

    @Override
    public String loader() {
        return "fabric";
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public void afterScreenInit(BiConsumer<Screen, ScreenWidgets> handler) {
        // A fresh ScreenWidgets view is built per screen init. list returns an immutable copy, so
        // a caller can iterate it while calling add or remove, which edit Fabric's live widget
        // list for that screen.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> handler.accept(screen, new ScreenWidgets() {
            @Override public List<AbstractWidget> list() { return List.copyOf(widgets(screen)); }
            @Override public void add(AbstractWidget widget) { widgets(screen).add(widget); }
            @Override public void remove(AbstractWidget widget) { widgets(screen).remove(widget); }
        }));
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        return Screens.getWidgets(screen);
    }

    @Override
    public void onClientTick(Runnable handler) {
        // The client argument is dropped, so the handler only learns that a client tick ended.
        ClientTickEvents.END_CLIENT_TICK.register(client -> handler.run());
    }

    @Override
    public void onServerTick(Consumer<MinecraftServer> handler) {
        ServerTickEvents.END_SERVER_TICK.register(handler::accept);
    }

    @Override
    public void onServerStopping(Consumer<MinecraftServer> handler) {
        ServerLifecycleEvents.SERVER_STOPPING.register(handler::accept);
    }

    @Override
    public void registerClientCommand(ClientCommand command) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(command.build()));
    }

    @Override
    public List<InstalledMod> installedMods() {
        FabricLoader loader = FabricLoader.getInstance();
        // The folder is made absolute and normalized the same way as each mod path in isJarIn, so
        // the equals comparison there matches.
        Path modsDir = loader.getGameDir().resolve("mods").toAbsolutePath().normalize();
        List<InstalledMod> mods = new ArrayList<>();
        for (ModContainer mod : loader.getAllMods()) {
            ModOrigin origin = mod.getOrigin();
            if (origin.getKind() != ModOrigin.Kind.PATH) continue; // skip jar-in-jar / builtin mods
            // A PATH origin may list several paths, and each one in the folder adds its own entry,
            // so a single mod can appear more than once.
            for (Path path : origin.getPaths()) {
                if (!isJarIn(path, modsDir)) continue;
                ModMetadata meta = mod.getMetadata();
                // Only CLIENT counts as client-only; mods declared for both sides or for the
                // server give false.
                boolean clientOnly = meta.getEnvironment() == ModEnvironment.CLIENT;
                mods.add(new InstalledMod(path, meta.getId(), meta.getVersion().getFriendlyString(), clientOnly));
            }
        }
        return mods;
    }

    /** True when {@code path} is an existing {@code .jar} file directly in {@code folder}. */
    private static boolean isJarIn(Path path, Path folder) {
        Path file = path.toAbsolutePath().normalize();
        // Comparing the parent makes the match direct: mods/sub/a.jar has parent mods/sub and is
        // rejected. isRegularFile also rejects a directory whose name ends in .jar.
        return folder.equals(file.getParent())
                && file.getFileName().toString().endsWith(".jar")
                && Files.isRegularFile(file);
    }
}
