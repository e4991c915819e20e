/*
 * Stand-in for the Fabric loader: reads every fabric.mod.json on the class path and in the jars of
 * gameDir/mods, instantiates their `client` entrypoints and calls onInitializeClient, and fires
 * Fabric API's events when the stand-in game reaches each point.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModEnvironment;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.main.ModFiles;
import net.minecraft.server.MinecraftServer;

public final class FabricLoaderImpl implements FabricLoader, LoaderHooks {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** One loaded mod, as fabric.mod.json describes it. */
    private record LoadedMod(String getId, String getFriendlyString, ModEnvironment getEnvironment, Path origin)
            implements ModContainer, ModMetadata, ModOrigin, Version {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public Version getVersion() { return this; }
        /**
         * This is always PATH here; the real loader reports NESTED for a mod loaded from inside
         * another mod's jar.
         */
        @Override public Kind getKind() { return Kind.PATH; }
        @Override public List<Path> getPaths() { return List.of(origin); }
    }

    private final List<ModContainer> mods = new ArrayList<>();
    private Path gameDir;

    /** Loads the mods and starts their client entrypoints; returns the loaded mod ids. */
    public static List<String> start(Minecraft minecraft, Path gameDir) {
        INSTANCE.gameDir = gameDir;
        minecraft.setLoader(INSTANCE);
        try {
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            Path modsDir = gameDir.resolve("mods");
            List<Path> origins = ModFiles.origins(parent, "fabric.mod.json", modsDir);
            ClassLoader loader = ModFiles.classLoader(origins, modsDir, parent);
            List<String> entrypoints = new ArrayList<>();
            for (Path origin : origins) {
                JsonObject json = JsonParser.parseString(Files.readString(ModFiles.root(origin).resolve("fabric.mod.json"))).getAsJsonObject();
                String environment = json.has("environment") ? json.get("environment").getAsString() : "*";
                // Every mod is kept whatever its environment, and a missing id or version throws
                // NullPointerException; the real loader skips mods meant for the other side and
                // reports bad metadata as an error.
                INSTANCE.mods.add(new LoadedMod(json.get("id").getAsString(), json.get("version").getAsString(),
                        environment.equals("client") ? ModEnvironment.CLIENT
                                : environment.equals("server") ? ModEnvironment.SERVER : ModEnvironment.UNIVERSAL,
                        origin));
                JsonObject points = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                if (points.has("client")) {
                    for (JsonElement point : points.getAsJsonArray("client")) {
                        // An object entry's adapter is ignored and each value is loaded as a class
                        // through its no-argument constructor; the real loader also allows
                        // language adapters and Class::member references.
                        entrypoints.add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
                    }
                }
            }
            for (String entrypoint : entrypoints) {
                ((ClientModInitializer) Class.forName(entrypoint, true, loader).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Couldn't start a client entrypoint", e);
        }
        return INSTANCE.mods.stream().map(m -> m.getMetadata().getId()).toList();
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // This only resolves the path; the real loader also creates the config folder when it is
        // missing.
        return gameDir.resolve("config");
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    @Override
    public void clientTick(Minecraft minecraft) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    @Override
    public void screenInit(Screen screen) {
        ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, screen.width, screen.height);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerClientCommands(CommandDispatcher<Object> dispatcher) {
        // Listeners get null for the command build context, which Fabric passes to them.
        ClientCommandRegistrationCallback.EVENT.invoker().register((CommandDispatcher) dispatcher, null);
    }

    @Override
    public void serverTick(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
