/* Stand-in for the game's (Minecraft) game modes. */
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Key gameMode.<name>, unlike the game, whose short name uses selectWorld.gameMode.<name>.
     */
    public Component getShortDisplayName() {
        return Component.translatable("gameMode." + name);
    }

    public static GameType byName(String name, GameType fallback) {
        for (GameType type : values()) {
            if (type.name.equals(name)) return type;
        }
        return fallback;
    }
}
