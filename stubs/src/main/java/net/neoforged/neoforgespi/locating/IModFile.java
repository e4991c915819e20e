/* Stand-in for NeoForge's mod file. */
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

import net.neoforged.neoforgespi.language.ModFileScanData;

public interface IModFile {
    Path getFilePath();

    ModFileScanData getScanResult();
}
