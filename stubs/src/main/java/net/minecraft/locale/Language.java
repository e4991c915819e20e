/* Stand-in for the game's (Minecraft) language: the English texts of every loaded namespace. */
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only English texts read from the class path; the game reads them through resource packs
 * for the chosen language, with English as fallback.
 */
public final class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        return instance;
    }

    /** Reads assets/NAMESPACE/lang/en_us.json of each namespace from the class path. */
    public static void load(ClassLoader loader, Collection<String> namespaces) {
        Map<String, String> texts = new HashMap<>();
        try {
            for (String namespace : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        json.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = new Language(texts);
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
