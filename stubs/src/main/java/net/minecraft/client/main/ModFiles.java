/* Part of the stand-in game: finds the mods' files, on the class path and in gameDir/mods, for both loaders. */
package net.minecraft.client.main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

public final class ModFiles {
    private ModFiles() {}

    /** Every class path folder or jar holding the file, then every jar in the mods folder holding it. */
    public static List<Path> origins(ClassLoader loader, String file, Path modsDir) {
        List<Path> origins = new ArrayList<>();
        try {
            Enumeration<URL> found = loader.getResources(file);
            while (found.hasMoreElements()) {
                String url = found.nextElement().toString();
                String origin = url.startsWith("jar:") ? url.substring(4, url.indexOf("!/"))
                        : url.substring(0, url.length() - file.length());
                origins.add(Path.of(new java.net.URI(origin)));
            }
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> jars = Files.list(modsDir)) {
                    for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                        if (Files.exists(root(jar).resolve(file))) origins.add(jar);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return origins;
    }

    /** A class loader over the jars among the origins that lie in the mods folder. */
    public static ClassLoader classLoader(List<Path> origins, Path modsDir, ClassLoader parent) {
        return new URLClassLoader(origins.stream().filter(p -> p.startsWith(modsDir)).map(p -> {
            try {
                return p.toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }).toArray(URL[]::new), parent);
    }

    /** The folder itself, or the root inside a jar. */
    public static Path root(Path origin) throws IOException {
        if (Files.isDirectory(origin)) return origin;
        try {
            return FileSystems.getFileSystem(java.net.URI.create("jar:" + origin.toUri())).getPath("/");
        } catch (java.nio.file.FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(origin).getPath("/");
        }
    }
}
