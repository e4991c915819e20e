/*
 * Holds the client's settings and sign-in as static state shared by the whole mod. init records
 * the two file paths and loads both from disk, and every later change goes through save or
 * saveCredentials, which replace the in-memory value and then write it back to the same path. init
 * must run before any save, since the paths are only set there. A failed write is logged and is
 * not passed on to the caller.
 */
package uk.co.ixrazo.tunnel.client;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.ixrazo.tunnel.core.TunnelConfig;
import uk.co.ixrazo.tunnel.core.TunnelCredentials;

/** The client mod's settings and sign-in: where they are kept, and the one spot that
 * reads, changes and saves them. */
final class Settings {
    private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel");

    private static Path configFile;
    private static Path credentialsFile;

    /**
     * Volatile, so a value replaced on one thread is seen by readers on other threads without
     * locking. Changes assign a new object rather than altering the old one.
     */
    private static volatile TunnelConfig config = TunnelConfig.defaults();
    private static volatile TunnelCredentials credentials = TunnelCredentials.empty();

    private Settings() {}

    /** Reads the saved settings and sign-in. */
    static void init(Path configPath, Path credentialsPath) {
        // These paths are where save and saveCredentials write later, so they are kept even when
        // loading fails.
        configFile = configPath;
        credentialsFile = credentialsPath;
        config = TunnelConfig.load(configPath);
        credentials = TunnelCredentials.load(credentialsPath);
    }

    static TunnelConfig config() { return config; }

    /** The signed-in account's token for the configured website. */
    static String account() { return credentials.accountFor(config.websiteUrl()); }

    /** The account's name, or an empty string when there is no account for the
     * configured website. */
    static String accountName() { return account().isEmpty() ? "" : credentials.accountName(); }

    /**
     * The new value is in use as soon as it is assigned, even if the write that follows fails.
     */
    static void save(TunnelConfig next) {
        config = next;
        try {
            next.save(configFile);
        } catch (IOException e) {
            LOG.warn("Couldn't save {}: {}", configFile, e.getMessage());
        }
    }

    static void signIn(String token, String name) {
        // The token is stored against the website configured right now. That is the same website
        // account() looks up.
        saveCredentials(credentials.withAccount(token, name, config.websiteUrl()));
    }

    static void signOut() {
        saveCredentials(TunnelCredentials.empty());
    }

    /** Updates the account's name, keeping its token and website. */
    static void setAccountName(String name) {
        // Keeps the website stored with the account, not the configured one, so renaming never
        // moves the account to another site.
        saveCredentials(credentials.withAccount(credentials.account(), name,
                credentials.accountWebsite()));
    }

    /** Publishes the new in-memory value, and saves it. A failed write still lets the
     * session work, it only doesn't survive a restart, and it is said so in the log. */
    private static void saveCredentials(TunnelCredentials next) {
        credentials = next;
        try {
            next.save(credentialsFile);
        } catch (IOException e) {
            LOG.warn("Couldn't save {}: {}", credentialsFile, e.getMessage());
        }
    }
}
