/*
 * Packs a world folder for a move: its size, a zip of its files under one root folder with
 * progress, and the SHA-512 of a mod file.
 */
package uk.co.ixrazo.tunnel.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.function.LongConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The world's files as one zip, and the hashes the move lists mods by. */
public final class WorldZip {

    private WorldZip() {}

    /** The file's SHA-512, as lowercase hex. */
    public static String sha512(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** The total bytes of the files under the folder. */
    public static long size(Path folder) throws IOException {
        long total = 0;
        for (Path file : files(folder)) total += Files.size(file);
        return total;
    }

    /**
     * Writes every file under the folder into out as root/relative path, calling progress with the
     * bytes packed so far; an exception thrown from progress ends the zip.
     */
    public static void zip(Path folder, Path out, String root, LongConsumer progress) throws IOException {
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (Path file : files(folder)) {
                // Entry names always use forward slashes, whatever the file system's separator.
                String relative = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                zip.putNextEntry(new ZipEntry(root + "/" + relative));
                try (InputStream in = Files.newInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                        done += n;
                        progress.accept(done);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }
}
