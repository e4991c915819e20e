/*
 * The stand-in game's start (in place of the game's own, Minecraft): takes --loader fabric|neoforge,
 * --username and --gameDir, loads the mods the way that loader does, then plays the lines typed on
 * standard input, each on the client thread:
 *   /COMMAND, tab PARTIAL, world NAME, pause, esc, screen, press LABEL, type TEXT, shot NAME, leave, quit
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.neoforged.fml.loading.FMLLoader;

/**
 * Sets up the game and feeds it the lines typed on standard input, each handed to the client
 * thread; the game's own start reads no input and leaves mod loading to the loader that launches
 * it.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        Minecraft minecraft = boot(args);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    minecraft.execute(() -> play(minecraft, typed));
                }
            } catch (IOException e) {
                // Input closed: the game goes on until it is stopped.
            }
        }, "Input");
        input.setDaemon(true);
        input.start();
        minecraft.run();
    }

    /** Makes the game and loads the mods with the named loader; run() then starts the client thread. */
    public static Minecraft boot(String[] args) {
        // The game's own start defaults the game folder to the working folder and the name to
        // Player followed by a number.
        String loader = "fabric";
        String username = "Host";
        Path gameDir = Path.of("run");
        // Options are read in pairs, so a last option with no value is dropped, and an unknown
        // option throws, where the game's start ignores options it does not recognise.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--loader" -> loader = args[i + 1];
                case "--username" -> username = args[i + 1];
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        gameDir = gameDir.toAbsolutePath().normalize();
        Minecraft minecraft = new Minecraft(gameDir.toFile(), username);
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        namespaces.addAll(switch (loader) {
            case "fabric" -> FabricLoaderImpl.start(minecraft, gameDir);
            case "neoforge" -> FMLLoader.start(minecraft, gameDir);
            default -> throw new IllegalArgumentException("Unknown loader " + loader);
        });
        Language.load(Thread.currentThread().getContextClassLoader(), namespaces);
        System.out.println("[game] started with " + loader + ", mods: " + String.join(", ", namespaces.subList(1, namespaces.size())));
        return minecraft;
    }

    /** One typed line. */
    public static void play(Minecraft minecraft, String line) {
        String word = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
        String rest = line.substring(word.length()).trim();
        Screen screen = minecraft.gui.screen();
        if (line.startsWith("/")) {
            minecraft.runCommand(line.substring(1));
            return;
        }
        switch (word) {
            case "tab" -> System.out.println("[suggestions] "
                    + String.join(", ", minecraft.suggest(line.substring(4).replaceFirst("^/", ""))));
            case "world" -> minecraft.openWorld(rest.isEmpty() ? "New World" : rest);
            case "pause" -> minecraft.pauseGame(false);
            case "esc" -> {
                if (screen != null) screen.onClose();
            }
            case "leave" -> minecraft.leaveWorld();
            case "quit" -> minecraft.stop();
            case "screen" -> describe(minecraft, screen);
            case "press" -> {
                AbstractWidget widget = screen == null ? null : screen.renderables().stream()
                        .filter(w -> w.label().equals(rest)).findFirst().orElse(null);
                if (widget == null) {
                    System.out.println("[game] no widget reads \"" + rest + "\"");
                } else {
                    screen.setFocused(widget);
                    widget.onClick();
                }
            }
            case "type" -> {
                if (screen != null && screen.getFocused() instanceof EditBox box) box.insertText(rest);
                else System.out.println("[game] no text box is focused");
            }
            case "shot" -> Screenshot.grab(minecraft.gameDirectory, rest + ".png", minecraft.gameRenderer.mainRenderTarget(), 1,
                    message -> System.out.println("[game] " + message.getString()));
            default -> System.out.println("[game] unknown line: " + line);
        }
    }

    private static void describe(Minecraft minecraft, Screen screen) {
        if (screen == null) {
            System.out.println("[screen] none" + (minecraft.hasSingleplayerServer() ? " (in the world)" : ""));
            return;
        }
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        screen.extractRenderState(graphics, -1, -1, 0);
        for (GuiGraphicsExtractor.DrawnText text : graphics.texts()) {
            System.out.println("[text] \"" + text.text() + "\" at " + text.x() + "," + text.y());
        }
        for (AbstractWidget w : screen.renderables()) {
            System.out.println("[widget] " + w.getClass().getSimpleName() + " \"" + w.label() + "\" at " + w.getX() + "," + w.getY()
                    + " " + w.getWidth() + "x" + w.getHeight() + (w.active ? " active" : " inactive") + (w.isFocused() ? " focused" : "")
                    + (w.getTooltip() != null ? " tooltip \"" + w.getTooltip().message().getString() + "\"" : ""));
        }
    }
}
