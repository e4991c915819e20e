/* Stand-in for NeoForge's folders, under the game directory. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR("."), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /**
     * Only resolves paths; NeoForge also creates missing folders.
     */
    static void setup(Path gameDir) {
        for (FMLPaths value : values()) value.path = gameDir.resolve(value.relative).normalize();
    }

    public Path get() {
        return path;
    }
}
