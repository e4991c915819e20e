/*
 * Stand-in for the game's (Minecraft) integrated server of a singleplayer world. publishServer
 * listens on loopback; each connection is a player whose first line is their name: refused with
 * the vanilla not-allowed text when the allow list is on and they are not on it, otherwise in the
 * player list until they leave, with each of their lines answered by an echo.
 */
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.main.LoaderHooks;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;

public final class IntegratedServer extends MinecraftServer {
    private static final int REGION_BYTES = 96 * 1024;

    private volatile ServerSocket listener;
    private volatile int port = -1;

    private IntegratedServer(Path gameDir, Path worldDir, GameProfile host, LoaderHooks hooks) {
        super(gameDir, worldDir, host, hooks);
        getPlayerList().add(new ServerPlayer(host, new ServerGamePacketListenerImpl(this, null), GameType.SURVIVAL));
    }

    /** Opens saves/NAME, creating its level.dat and region files the first time, and starts it. */
    public static IntegratedServer open(Path gameDir, String name, GameProfile host, LoaderHooks hooks) {
        Path worldDir = gameDir.resolve("saves").resolve(name);
        try {
            if (!Files.exists(worldDir.resolve("level.dat"))) {
                Random random = new Random(name.hashCode());
                for (String folder : LEVEL_FOLDERS) {
                    byte[] region = new byte[REGION_BYTES];
                    random.nextBytes(region);
                    Files.createDirectories(worldDir.resolve(folder));
                    Files.write(worldDir.resolve(folder).resolve("r.0.0.mca"), region);
                }
                writeLevelDat(worldDir, name, GameType.SURVIVAL);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IntegratedServer server = new IntegratedServer(gameDir, worldDir, host, hooks);
        server.startServer();
        return server;
    }

    /** Listens for players on loopback at the port; false when it cannot. */
    public boolean publishServer(MultiplayerScope scope, boolean cheats, int port) {
        try {
            listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        this.port = port;
        Thread accept = new Thread(this::acceptPlayers, "Server connections");
        accept.setDaemon(true);
        accept.start();
        return true;
    }

    public boolean isPublished() {
        return listener != null;
    }

    @Override
    public int getPort() {
        return port;
    }

    private void acceptPlayers() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread player = new Thread(() -> play(socket), "Player connection");
                player.setDaemon(true);
                player.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void play(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String name = in.readLine();
            if (name == null || name.isBlank()) {
                socket.close();
                return;
            }
            ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this, socket);
            // Lines are answered only once the server has let the player in.
            if (!CompletableFuture.supplyAsync(() -> join(name.trim(), connection), this).join()) return;
            for (String line; (line = in.readLine()) != null; ) connection.send(line);
            execute(connection::close);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closed already.
            }
        }
    }

    private boolean join(String name, ServerGamePacketListenerImpl connection) {
        NameAndId user = services().nameToIdCache().getOrAdd(name);
        if (isUsingWhitelist() && !getPlayerList().getWhiteList().isWhiteListed(user)) {
            connection.disconnect(Component.translatable("multiplayer.disconnect.not_whitelisted"));
            return false;
        }
        getPlayerList().add(new ServerPlayer(new GameProfile(user.id(), user.name()), connection, defaultGameType));
        return true;
    }

    @Override
    protected void onStopped() {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
            // Closed already.
        }
        for (ServerPlayer player : getPlayerList().getPlayers()) player.connection.close();
    }
}
