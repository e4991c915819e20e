/* Stand-in for the game's (Minecraft) saved world settings: its name. */
package net.minecraft.world.level.storage;

public record WorldData(String levelName) {
    public String getLevelName() {
        return levelName;
    }
}
