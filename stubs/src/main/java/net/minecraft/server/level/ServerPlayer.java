/* Stand-in for the game's (Minecraft) player in the world: a profile, and the connection it came in on. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

public final class ServerPlayer {
    private final GameProfile profile;
    public final ServerGamePacketListenerImpl connection;
    public GameType gameMode;

    public ServerPlayer(GameProfile profile, ServerGamePacketListenerImpl connection, GameType gameMode) {
        this.profile = profile;
        this.connection = connection;
        this.gameMode = gameMode;
        connection.setPlayer(this);
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
