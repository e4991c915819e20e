/*
 * Stand-in for the game (Minecraft) client: one instance with a client thread that runs queued
 * tasks and ticks 20 times a second (open screen, the loader's tick event, a frame drawn into the
 * main render target), the singleplayer world's integrated server, chat commands and the clipboard.
 */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.HttpUtil;

public final class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final long TICK_NANOS = 50_000_000L;

    private static volatile Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer(GUI_WIDTH, GUI_HEIGHT);
    public final File gameDirectory;

    private final User user;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CommandDispatcher<Object> commands = new CommandDispatcher<>();
    private final ClientPacketListener connection = new ClientPacketListener(this);
    private LoaderHooks hooks;
    private volatile IntegratedServer server;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, String username) {
        this.gameDirectory = gameDirectory;
        this.user = new User(username);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The loader whose events this game fires; set once, before the mods start. */
    public void setLoader(LoaderHooks hooks) {
        this.hooks = hooks;
    }

    /** Runs the task on the client thread, after what is queued already. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client thread: registers the client commands, opens the title screen and ticks until stopped. */
    public void run() {
        hooks.registerClientCommands(commands);
        gui.setScreen(new TitleScreen());
        long next = System.nanoTime();
        while (running) {
            try {
                Runnable task;
                while (running && (task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
                    runTask(task);
                }
            } catch (InterruptedException e) {
                break;
            }
            if (!running) break;
            next += TICK_NANOS;
            tick();
        }
        if (server != null) leaveWorld();
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void tick() {
        Screen screen = gui.screen();
        if (screen != null) runTask(screen::tick);
        runTask(() -> hooks.clientTick(this));
        runTask(this::drawFrame);
    }

    private void drawFrame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractRenderState(graphics, -1, -1, 0);
        } else {
            graphics.fill(0, 0, GUI_WIDTH, GUI_HEIGHT, server != null ? 0xFF78A7FF : 0xFF000000);
        }
        gameRenderer.mainRenderTarget().setImage(graphics.image());
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public User getUser() {
        return user;
    }

    public IntegratedServer getSingleplayerServer() {
        return server;
    }

    public boolean hasSingleplayerServer() {
        return server != null;
    }

    /** Only in a world: null outside one. */
    public ClientPacketListener getConnection() {
        return server != null ? connection : null;
    }

    /** Opens the pause menu over the world, as Escape does. */
    public void pauseGame(boolean pauseOnly) {
        if (server != null && gui.screen() == null) gui.setScreen(new PauseScreen(!pauseOnly));
    }

    /** The stand-in has no window, so there is no title to change. */
    public void updateTitle() {
    }

    public void afterScreenInit(Screen screen) {
        if (hooks != null) hooks.screenInit(screen);
    }

    /** Creates (the first time) or opens saves/NAME and starts its integrated server. */
    public void openWorld(String name) {
        if (server != null) leaveWorld();
        GameProfile host = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + user.getName()).getBytes()), user.getName());
        server = IntegratedServer.open(gameDirectory.toPath(), name, host, hooks);
        gui.setScreen(null);
    }

    /** Stops the integrated server, waiting for it, and goes back to the title screen. */
    public void leaveWorld() {
        MinecraftServer stopping = server;
        if (stopping == null) return;
        stopping.halt(true);
        server = null;
        gui.setScreen(null);
    }

    /** Open to LAN: publishes the world on a free port with its settings as they are. */
    public void publishToLan() {
        int port = HttpUtil.getAvailablePort();
        if (server.publishServer(MinecraftServer.MultiplayerScope.LAN, false, port)) {
            gui.chatListener().handleSystemMessage(Component.translatable("commands.publish.started", port), false);
        }
        gui.setScreen(null);
    }

    public void openBrowser(URI uri) {
        System.out.println("[browser] " + uri);
    }

    /** Runs a chat command (without its slash) through the client's command dispatcher. */
    public void runCommand(String command) {
        try {
            commands.execute(command, null);
        } catch (CommandSyntaxException e) {
            gui.chatListener().handleSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED), false);
        }
    }

    /** The completions for a partial chat command (without its slash). */
    public List<String> suggest(String partial) {
        return commands.getCompletionSuggestions(partial, null).join().list();
    }
}
