/*
 * Gives the compatibility scan the loader name and the mod jars to inspect, both taken from
 * Platform.
 */
package uk.co.ixrazo.tunnel.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.co.ixrazo.tunnel.client.platform.Platform;

/** The client-side mod list for the compatibility scan. */
final class InstalledMods {

    private InstalledMods() {}

    /** The loader name, for the report. */
    static String loader() {
        return Platform.get().loader();
    }

    /**
     * Jars of the installed mods to scan: client-only mods and this mod are skipped,
     * as are missing jars, and duplicates are dropped.
     */
    static List<Path> jars() {
        // The linked set keeps the order jars are first seen and drops a jar shared by several mod
        // entries.
        Set<Path> jars = new LinkedHashSet<>();
        for (Platform.InstalledMod mod : Platform.get().installedMods()) {
            if (!mod.clientOnly() && !mod.id().equals("falcon_tunnel")
                    && Files.isRegularFile(mod.jar())) {
                jars.add(mod.jar());
            }
        }
        // Copied to a list in the set's order.
        return new ArrayList<>(jars);
    }
}
