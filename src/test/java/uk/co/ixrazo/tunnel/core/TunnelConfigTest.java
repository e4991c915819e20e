/*
 * Checks how TunnelConfig loads and what its relayUrl and websiteUrl getters return. withHosts
 * fixes the game settings and varies only the relay and the website, so each assertion isolates a
 * host rule. The property test sets and clears the two system properties in a finally block, since
 * they are JVM-wide and would otherwise leak into other tests.
 */
package uk.co.ixrazo.tunnel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TunnelConfig's fallbacks, and which relay and website overrides it takes. */
class TunnelConfigTest {

    private static TunnelConfig withHosts(String relay, String website) {
        return new TunnelConfig(relay, true, "survival", false, website);
    }

    @Test
    void loadFallsBackFieldByFieldAndToTheDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sub/falcon-tunnel.json");
        // Loading a missing file gives the defaults and writes the file, creating its sub
        // directory.
        assertEquals(TunnelConfig.defaults(), TunnelConfig.load(file));
        assertTrue(Files.exists(file));

        // Fields fall back one by one. hardcore isn't an accepted game mode and becomes survival,
        // allowCheats true is kept, the array-valued relay becomes empty, and the absent fields
        // take their defaults.
        Files.writeString(file, "{\"gameMode\":\"hardcore\",\"allowCheats\":true,\"relay\":[1]}");
        assertEquals(new TunnelConfig("", true, "survival", true, ""), TunnelConfig.load(file));
        Files.writeString(file, "not json {");
        assertEquals(TunnelConfig.defaults(), TunnelConfig.load(file));
        // withGameMode refuses hardcore in the same way.
        assertEquals("survival", TunnelConfig.defaults().withGameMode("hardcore").gameMode());
    }

    @Test
    void overridesInTheFileAreTakenOnlyOnTheOfficialHosts() {
        // A wss URL under the expected domain is kept. Plain ws, a host that only ends with the
        // same letters, and a loopback address all fall back to DEFAULT_RELAY.
        assertEquals("wss://eu.edge.tunnelnet.example/v1/control", withHosts("wss://eu.edge.tunnelnet.example/v1/control", "").relayUrl());
        for (String relay : new String[] {"ws://edge.tunnelnet.example/v1/control", "wss://eviltunnelnet.example/v1", "wss://127.0.0.1:1/v1"}) {
            assertEquals(TunnelConfig.DEFAULT_RELAY, withHosts(relay, "").relayUrl());
        }
        // Trailing slashes are trimmed from an accepted website. Plain http, or a host that only
        // begins with the expected name, falls back to DEFAULT_WEBSITE.
        assertEquals("https://www.othersite.example", withHosts("", "https://www.othersite.example///").websiteUrl());
        assertEquals(TunnelConfig.DEFAULT_WEBSITE, withHosts("", "http://gamesite.example").websiteUrl());
        assertEquals(TunnelConfig.DEFAULT_WEBSITE, withHosts("", "https://gamesite.example.evil.example").websiteUrl());
    }

    @Test
    void theSystemPropertiesAlwaysWin() {
        // The properties bypass the host rules, allowing ws and localhost, though the website
        // still has its trailing slash trimmed.
        System.setProperty(TunnelConfig.RELAY_PROPERTY, "ws://localhost:9/v1/control");
        System.setProperty(TunnelConfig.WEBSITE_PROPERTY, "http://localhost:8/");
        try {
            TunnelConfig config = withHosts("wss://edge.tunnelnet.example/v1", "https://gamesite.example");
            assertEquals("ws://localhost:9/v1/control", config.relayUrl());
            assertEquals("http://localhost:8", config.websiteUrl());
        } finally {
            System.clearProperty(TunnelConfig.RELAY_PROPERTY);
            System.clearProperty(TunnelConfig.WEBSITE_PROPERTY);
        }
    }
}
