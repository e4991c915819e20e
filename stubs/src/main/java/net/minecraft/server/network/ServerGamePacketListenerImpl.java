/*
 * Stand-in for the game's (Minecraft) connection of a player: a line-based socket. disconnect writes
 * the reason's text and closes it. The host plays in-process and has no socket.
 */
package net.minecraft.server.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final Socket socket;
    private ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public synchronized void send(String line) {
        if (socket == null) return;
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void disconnect(Component reason) {
        send(reason.getString());
        close();
    }

    /** Closes the socket and takes the player out of the world. */
    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Closed already.
        }
        server.getPlayerList().remove(player);
    }
}
