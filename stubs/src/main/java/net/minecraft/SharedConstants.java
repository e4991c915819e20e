/* Stand-in for the game's (Minecraft) constants: the version this stand-in plays as. */
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("1.21.11");

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
