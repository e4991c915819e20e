/*
 * Test helper: the stand-in game started in-process the README's way (Main.boot with a loader, so
 * the mod loads through its loader's start), driven with the lines a player types, with what it
 * prints collected; and the relay and website stand-ins beside it.
 */
package uk.co.ixrazo.tunnel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

import standin.Relay;
import standin.Website;

import uk.co.ixrazo.tunnel.core.TunnelCredentials;

public final class Game {
    public static final List<String> OUT = new CopyOnWriteArrayList<>();
    public static Minecraft mc;
    public static Path dir;
    public static Relay relay;
    public static Website website;
    private static int mark;

    private Game() {}

    /** Starts the relay and website stand-ins and points the mod at them. */
    public static void servers() throws Exception {
        relay = new Relay(0).begin();
        website = new Website(0, relay);
        System.setProperty("falcon_tunnel.relay", relay.controlUrl());
        System.setProperty("falcon_tunnel.website", website.url());
    }

    /** A game directory with a usercache naming Alex and Steve. */
    public static Path gameDir() throws IOException {
        dir = Files.createTempDirectory("game");
        Files.writeString(dir.resolve("usercache.json"), "[{\"name\":\"Alex\",\"uuid\":\"11111111-1111-1111-1111-111111111111\"},"
                + "{\"name\":\"Steve\",\"uuid\":\"22222222-2222-2222-2222-222222222222\"}]");
        return dir;
    }

    public static void start(String loader) {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                OUT.add(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        mc = Main.boot(new String[] {"--loader", loader, "--gameDir", dir.toString(), "--username", "Host"});
        Thread client = new Thread(mc::run, "Client thread");
        client.setDaemon(true);
        client.start();
        waitFor(() -> screen() != null);
    }

    /** Plays typed lines on the client thread, one after another, waiting for each. */
    public static void play(String... lines) {
        for (String line : lines) onClient(() -> {
            Main.play(mc, line);
            return null;
        });
    }

    public static <T> T onClient(Supplier<T> task) {
        CompletableFuture<T> done = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                done.complete(task.get());
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
            }
        });
        return done.join();
    }

    /** Lines printed from now on are the ones await looks at. */
    public static void mark() {
        mark = OUT.size();
    }

    /** The first line printed since the mark that contains the pattern; fails after 15 seconds. */
    public static Matcher await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher[] found = new Matcher[1];
        waitFor(() -> {
            for (String line : OUT.subList(mark, OUT.size())) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        }, "a line with " + regex + " after " + OUT.subList(Math.max(mark, OUT.size() - 20), OUT.size()));
        return found[0];
    }

    /** Waits for the open screen to draw the text, looking again each time with the `screen` line. */
    public static void showsText(String text) {
        waitFor(() -> {
            mark();
            play("screen");
            return OUT.subList(mark, OUT.size()).stream().anyMatch(l -> l.startsWith("[text] \"" + text + "\" at"));
        }, "the screen to show " + text);
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, "the condition");
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Screen screen() {
        return mc.gui.screen();
    }

    /** Waits for the open screen to be of the class. */
    public static <T extends Screen> T screen(Class<T> type) {
        waitFor(() -> type.isInstance(screen()), "a " + type.getSimpleName() + ", not " + screen());
        return type.cast(screen());
    }

    public static AbstractWidget widget(String label) {
        return onClient(() -> screen().renderables().stream().filter(w -> w.label().equals(label)).findFirst().orElse(null));
    }

    /** The labels of the open screen's widgets, in order. */
    public static List<String> labels() {
        return onClient(() -> screen().renderables().stream().map(AbstractWidget::label).toList());
    }

    /** A player at an address: a TCP connection whose first line is the name. */
    public static BufferedReader join(String address, String name, Socket socket) throws IOException {
        socket.connect(new java.net.InetSocketAddress(address.split(":")[0], Integer.parseInt(address.split(":")[1])), 5000);
        socket.setSoTimeout(10_000);
        socket.getOutputStream().write((name + "\nhello\n").getBytes(StandardCharsets.UTF_8));
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Signs an account in on the website stand-in, as a person would, and stores it as the mod's sign-in. */
    public static String signedIn(String name) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        var login = com.google.gson.JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(website.url() + "/api/tunnel/game/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        submit(website.url() + "/link", "action=approve&name=" + name + "&code=" + login.get("userCode").getAsString());
        String token = com.google.gson.JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(website.url() + "/api/tunnel/game/login/poll"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"deviceCode\":\"" + login.get("deviceCode").getAsString() + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().get("token").getAsString();
        new TunnelCredentials(token, name, website.url()).save(dir.resolve("falcon-tunnel/credentials.json"));
        return token;
    }

    /** Signs a token out on the website, as the website does when it drops one. */
    public static void signedOut(String token) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(website.url() + "/api/tunnel/game/logout"))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    /** A jar in gameDir/mods holding the files. */
    public static void modJar(String name, String... pathsAndTexts) throws IOException {
        Files.createDirectories(dir.resolve("mods"));
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(dir.resolve("mods").resolve(name)))) {
            for (int i = 0; i < pathsAndTexts.length; i += 2) {
                jar.putNextEntry(new ZipEntry(pathsAndTexts[i]));
                jar.write(pathsAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    /** A POST of a form to a page of the website, as a person's browser sends it. */
    public static String submit(String url, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
