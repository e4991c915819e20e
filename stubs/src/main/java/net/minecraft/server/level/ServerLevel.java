/*
 * Stand-in for the game's (Minecraft) level of a world: its region file, whose timestamp table is
 * written on each save; noSave stops autosave from writing it.
 */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public final class ServerLevel {
    public boolean noSave;
    private final Path regionFile;

    public ServerLevel(Path regionFile) {
        this.regionFile = regionFile;
    }

    public void save(long time) {
        try (RandomAccessFile file = new RandomAccessFile(regionFile.toFile(), "rw")) {
            file.seek(4096);
            file.writeLong(time);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
