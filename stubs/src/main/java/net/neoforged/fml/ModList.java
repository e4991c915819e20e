/* Stand-in for NeoForge's list of loaded mods. */
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    /**
     * Starts empty and changes only when set is called, unlike NeoForge, whose mod loader builds
     * this list.
     */
    private static ModList instance = new ModList(List.of());

    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return instance;
    }

    public static void set(List<IModInfo> mods) {
        instance = new ModList(List.copyOf(mods));
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
