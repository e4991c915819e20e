/* Stand-in for NeoForge's information on a mod, read from neoforge.mods.toml. */
package net.neoforged.neoforgespi.language;

import java.util.List;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    enum DependencySide { CLIENT, SERVER, BOTH }

    interface ModVersion {
        String getModId();

        DependencySide getSide();
    }

    String getModId();

    ArtifactVersion getVersion();

    List<ModVersion> getDependencies();

    IModFileInfo getOwningFile();
}
