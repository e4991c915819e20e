/*
 * Holds the player's tunnel settings as an immutable record read from and written to a JSON file,
 * and resolves the relay and website addresses the tunnel connects to. load fills every field with
 * fallbacks and creates the file from the defaults when it is absent; the with methods return
 * changed copies that the caller can save. relayUrl and websiteUrl choose the system property when
 * set, else an accepted configured value, else the built-in default, logging a warning when a
 * configured value is rejected.
 */
package uk.co.ixrazo.tunnel.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tunnel's settings file. relay and website are optional overrides; a configured relay is only used when it
 * is on the official relay domain over wss://, and a configured website only when it is one of the official hosts
 * over https://. The system properties override both without those checks.
 */
public record TunnelConfig(
        String relay, boolean onlyAllowed, String gameMode, boolean allowCheats, String website) {
    public static final String DEFAULT_WEBSITE = "https://gamesite.example";
    public static final String DEFAULT_RELAY = "wss://edge.tunnelnet.example/v1/control";
    public static final String RELAY_PROPERTY = "falcon_tunnel.relay";
    public static final String WEBSITE_PROPERTY = "falcon_tunnel.website";

    /**
     * A game mode outside this set is stored as survival, both on load and in withGameMode.
     */
    private static final Set<String> GAME_MODES = Set.of("survival", "creative", "adventure", "spectator");
    // Hosts the configured website may name.
    private static final Set<String> WEBSITE_HOSTS = Set.of(
            "gamesite.example", "www.gamesite.example",
            "othersite.example", "www.othersite.example");
    // A configured relay must be on this domain or one of its subdomains.
    private static final String RELAY_DOMAIN = "tunnelnet.example";

    /**
     * Pretty printing keeps the saved file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOG = LoggerFactory.getLogger("Osprey Tunnel");

    public static TunnelConfig defaults() {
        // Empty relay and website mean the built-in defaults; only-allowed starts switched on.
        return new TunnelConfig("", true, "survival", false, "");
    }

    public String relayUrl() {
        String override = System.getProperty(RELAY_PROPERTY, "");
        // A blank or whitespace-only property counts as unset; a set one is returned unchecked.
        if (!override.isBlank()) return override;
        if (relay.isBlank()) return DEFAULT_RELAY;
        if (isFalconRelay(relay)) return relay;
        LOG.warn("Ignoring the relay in falcon-tunnel.json ({}): only the official relays over wss:// are used", relay);
        return DEFAULT_RELAY;
    }

    public String websiteUrl() {
        String override = System.getProperty(WEBSITE_PROPERTY, "");
        String url;
        if (!override.isBlank()) {
            url = override;
        } else if (website.isBlank()) {
            url = DEFAULT_WEBSITE;
        } else if (isFalconWebsite(website)) {
            url = website;
        } else {
            LOG.warn("Ignoring the website in falcon-tunnel.json ({}): only the official websites over https:// are used", website);
            url = DEFAULT_WEBSITE;
        }
        // Trailing slashes are stripped, so callers can append paths that begin with a slash;
        // example: a website ending in three slashes comes back with none. The relay URL gets no
        // such trimming.
        return url.replaceAll("/+$", "");
    }

    static boolean isFalconRelay(String url) {
        URI uri = parse(url);
        if (uri == null
                || !"wss".equals(uri.getScheme())
                || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // Example: RELAY_DOMAIN itself or any name ending in a dot plus RELAY_DOMAIN passes, while
        // a name that merely ends in the same letters without the dot fails; port and path are not
        // checked.
        return host.equals(RELAY_DOMAIN) || host.endsWith("." + RELAY_DOMAIN);
    }

    static boolean isFalconWebsite(String url) {
        URI uri = parse(url);
        return uri != null
                && "https".equals(uri.getScheme())
                && uri.getHost() != null
                && WEBSITE_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    private static URI parse(String url) {
        try {
            // Surrounding whitespace is trimmed so it cannot make an otherwise valid address fail
            // to parse.
            return URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public TunnelConfig withOnlyAllowed(boolean value) {
        return new TunnelConfig(relay, value, gameMode, allowCheats, website);
    }

    public TunnelConfig withGameMode(String value) {
        return new TunnelConfig(relay, onlyAllowed, GAME_MODES.contains(value) ? value : "survival", allowCheats, website);
    }

    public TunnelConfig withAllowCheats(boolean value) {
        return new TunnelConfig(relay, onlyAllowed, gameMode, value, website);
    }

    /** On any failure this falls back to {@link #defaults()} rather than refusing to start. */
    public static TunnelConfig load(Path file) {
        try {
            if (!Files.exists(file)) {
                TunnelConfig config = defaults();
                // A first run writes the defaults so there is a file to edit; if that write fails,
                // the catch below still returns the defaults.
                config.save(file);
                return config;
            }
            JsonObject json = readJson(file);
            String mode = getString(json, "gameMode");
            return new TunnelConfig(
                    getString(json, "relay"),
                    !json.has("onlyAllowed") || getBoolean(json, "onlyAllowed"),
                    GAME_MODES.contains(mode) ? mode : "survival",
                    getBoolean(json, "allowCheats"),
                    getString(json, "website"));
        } catch (IOException | RuntimeException e) {
            LOG.warn("Couldn't read {}, using the defaults: {}", file, e.toString());
            return defaults();
        }
    }

    /** Rewrites the whole file. */
    public void save(Path file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("relay", relay);
        json.addProperty("onlyAllowed", onlyAllowed);
        json.addProperty("gameMode", gameMode);
        json.addProperty("allowCheats", allowCheats);
        json.addProperty("website", website);
        // Parent folders are created first so a first run in a new directory still saves.
        Files.createDirectories(file.getParent());
        // The previous contents are replaced entirely, and a trailing newline is added.
        Files.writeString(file, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
    }

    static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String getString(JsonObject json, String key) {
        // Values are trimmed, and JSON null, objects and arrays all read as an empty string.
        return json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString().trim()
                : "";
    }

    private static boolean getBoolean(JsonObject json, String key) {
        // A missing key or a value that isn't a primitive reads as false.
        return json.has(key)
                && json.get(key).isJsonPrimitive()
                && json.get(key).getAsBoolean();
    }
}
