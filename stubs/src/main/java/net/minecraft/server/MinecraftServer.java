/*
 * Stand-in for the game's (Minecraft) server: its own thread at 20 ticks a second that runs queued
 * tasks and fires the loader's tick event, three levels with autosave, the world's files, the
 * player list with its allow list, and the stopping event when it halts.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.main.LoaderHooks;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * Runs its ticks, tasks and saves on one thread at a fixed 50 ms step and calls the loader hooks
 * itself; the game's server also loads chunks and ticks entities.
 */
public abstract class MinecraftServer implements Executor {
    public enum MultiplayerScope { LAN }

    /** Where each level's region file lies in the world's folder. */
    public static final List<String> LEVEL_FOLDERS = List.of("region", "DIM-1/region", "DIM1/region");
    /**
     * One autosave per 100 ticks, five seconds at full speed; the game autosaves every five
     * minutes.
     */
    private static final int AUTOSAVE_TICKS = 100;

    protected final Path worldDir;
    private final WorldData worldData;
    private final GameProfile host;
    protected final LoaderHooks hooks;
    private final PlayerList playerList = new PlayerList();
    private final Services services;
    private final List<ServerLevel> levels;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile int tickCount;
    private volatile boolean usingWhitelist;
    protected volatile GameType defaultGameType = GameType.SURVIVAL;

    protected MinecraftServer(Path gameDir, Path worldDir, GameProfile host, LoaderHooks hooks) {
        this.worldDir = worldDir;
        this.worldData = new WorldData(worldDir.getFileName().toString());
        this.host = host;
        this.hooks = hooks;
        this.services = new Services(new UserNameToIdResolver(gameDir.resolve("usercache.json")));
        this.levels = LEVEL_FOLDERS.stream().map(f -> new ServerLevel(worldDir.resolve(f).resolve("r.0.0.mca"))).toList();
        this.thread = new Thread(this::runServer, "Server thread");
        thread.setDaemon(true);
    }

    protected void startServer() {
        thread.start();
    }

    private void runServer() {
        long next = System.nanoTime();
        while (running) {
            try {
                Runnable task;
                while ((task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
                    runTask(task);
                }
            } catch (InterruptedException e) {
                break;
            }
            // The deadline always moves 50 ms, so after a stall missed ticks run back to back; the
            // game's server skips ahead and warns instead.
            next += 50_000_000L;
            tickCount++;
            runTask(() -> hooks.serverTick(this));
            if (tickCount % AUTOSAVE_TICKS == 0) {
                for (ServerLevel level : levels) if (!level.noSave) level.save(System.currentTimeMillis());
            }
        }
        runTask(() -> hooks.serverStopping(this));
        Runnable task;
        while ((task = tasks.poll()) != null) runTask(task);
        onStopped();
        saveEverything(true, true, true);
    }

    private static void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Closes what the server had open, once it has stopped ticking. */
    protected abstract void onStopped();

    /** On the server thread a task runs at once, as the game's does; elsewhere it is queued. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Stops ticking; with wait, returns once the server thread has ended. */
    public void halt(boolean wait) {
        running = false;
        if (wait && Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id());
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** Writes level.dat and every level's region file. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // The three flags are ignored and every level is saved, even with noSave set, where the
        // game skips those unless forced.
        writeLevelDat(worldDir, worldData.getLevelName(), defaultGameType);
        for (ServerLevel level : levels) level.save(System.currentTimeMillis());
        return true;
    }

    protected static void writeLevelDat(Path worldDir, String name, GameType gameType) {
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(worldDir.resolve("level.dat")))) {
            out.write(("LevelName:" + name + "\nGameType:" + gameType.getName() + "\nLastPlayed:"
                    + System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public void setDefaultGameType(GameType type) {
        defaultGameType = type;
    }

    public GameType getDefaultGameType() {
        return defaultGameType;
    }

    public GameProfile getSingleplayerProfile() {
        return host;
    }

    public boolean isSingleplayerOwner(NameAndId user) {
        return host != null && host.id().equals(user.id());
    }

    public boolean isUsingWhitelist() {
        return usingWhitelist;
    }

    public void setUsingWhitelist(boolean on) {
        usingWhitelist = on;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Services services() {
        return services;
    }

    public abstract int getPort();
}
