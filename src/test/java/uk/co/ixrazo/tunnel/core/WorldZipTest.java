/*
 * Checks WorldZip on a small world tree in a temporary folder: one file's hex digest, the tree's
 * byte total, the zip's entry names and last progress value, and stopping the zip by throwing from
 * the progress callback.
 */
package uk.co.ixrazo.tunnel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WorldZip: hashes, sizes and the zip of a world. */
class WorldZipTest {

    @Test
    void hashesSizesAndZipsTheWorldUnderItsRoot(@TempDir Path dir) throws Exception {
        Path world = Files.createDirectories(dir.resolve("world/region"));
        Files.writeString(dir.resolve("world/level.dat"), "abc");
        // With the three bytes of level.dat this makes 200_003, the total that both size and the
        // last progress value must match.
        Files.write(world.resolve("r.0.0.mca"), new byte[200_000]);
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd"
                + "454d4423643ce80e2a9ac94fa54ca49f", WorldZip.sha512(dir.resolve("world/level.dat")));
        assertEquals(200_003, WorldZip.size(dir.resolve("world")));

        List<Long> progress = new ArrayList<>();
        Path out = dir.resolve("out.zip");
        WorldZip.zip(dir.resolve("world"), out, "world", progress::add);
        assertEquals(200_003L, progress.get(progress.size() - 1));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(out))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // Only file entries appear, each under the given prefix with forward slashes, and
        // level.dat comes ahead of the region file.
        assertEquals(List.of("world/level.dat", "world/region/r.0.0.mca"), names);

        assertThrows(IllegalStateException.class, () -> WorldZip.zip(dir.resolve("world"), out, "world", done -> {
            // The region file alone is more than 100_000 bytes, so some callback throws, and zip
            // must let that exception out to the caller.
            if (done > 100_000) throw new IllegalStateException("cancelled");
        }));
    }
}
