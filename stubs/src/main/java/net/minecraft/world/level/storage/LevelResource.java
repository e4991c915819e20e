/* Stand-in for the game's (Minecraft) places inside a world's folder. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
