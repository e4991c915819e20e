/* Stand-in for the game's (Minecraft) player list: who is in the world, and the allow list. */
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserWhiteList whiteList = new UserWhiteList();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    /**
     * Only drops the player from the list; the game's remove also saves them and takes them out of
     * the level.
     */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public UserWhiteList getWhiteList() {
        return whiteList;
    }

    public String[] getWhiteListNames() {
        return whiteList.getUserList();
    }
}
