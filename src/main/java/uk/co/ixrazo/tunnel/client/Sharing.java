/*
 * Publishes the open singleplayer world when needed and runs one TunnelClient that relays it,
 * keeping a single Status that the HUD and commands read. start() publishes the world, applies the
 * allow-list setting, and then either connects at once or first asks the account for a shared
 * address. When it asks, the answer comes back on the client thread through onWebsiteShareResult,
 * which then connects. The listener built in connect() moves status through ONLINE, RETRYING or
 * FAILED. The fields client, status and waitingForWebsite are read across threads, so they are
 * volatile, and the methods that change them together are synchronized.
 */
package uk.co.ixrazo.tunnel.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.ixrazo.tunnel.client.compat.Mc;
import uk.co.ixrazo.tunnel.core.TunnelAccount;
import uk.co.ixrazo.tunnel.core.TunnelClient;

/**
 * Publishes the open singleplayer world and shares it through a
 * {@link TunnelClient}, keeping the state the HUD and commands read.
 */
public final class Sharing {

    /**
     * Only static state and methods; never instantiated.
     */
    private Sharing() {}

    /** Where the tunnel is, for the HUD, the commands, and {@code /tunnel}. */
    public enum State {
        /** Not sharing. */
        OFF,
        /** Connecting, or a shared address is being fetched from the account. */
        OPENING,
        /** There is an address. */
        ONLINE,
        /** The connection dropped; the client is trying again. */
        RETRYING,
        /** The tunnel gave up. */
        FAILED
    }

    /**
     * The state the HUD and the {@code /tunnel} commands read.
     *
     * @param address the public hostname when {@link State#ONLINE}
     * @param message a line describing a problem or progress, if any
     * @param kept    whether the relay reported the address as kept
     */
    public record Status(State state, String address, Component message, boolean kept) {
        /**
         * The starting status, and the one that stop() and worldClosed() return to.
         */
        static final Status OFF = new Status(State.OFF, null, null, false);

        /**
         * Leaves address null and kept false; every state except ONLINE is built this way, and
         * ONLINE is built only by the onReady listener.
         */
        static Status of(State state, Component message) {
            return new Status(state, null, message, false);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel");

    /** The file, in a world's own folder, that holds its tunnel ID next to the save data. */
    private static final String WORLD_ID_FILE = "falcon-tunnel.json";

    /** The running tunnel client, or {@code null} when none is open. */
    private static volatile TunnelClient client;
    /**
     * Always replaced whole, never changed in place, so a reader on another thread sees one
     * consistent state, address and message.
     */
    private static volatile Status status = Status.OFF;

    /**
     * True while the account is being asked for a shared address. Cleared when
     * the answer arrives or when sharing is stopped, so a late answer is ignored.
     */
    private static volatile boolean waitingForWebsite;

    /** Where the share stands. The HUD and the status commands read only this. */
    public static Status status() {
        return status;
    }

    /** A world can only be shared while it is open in singleplayer. */
    public static boolean canShare() {
        return Minecraft.getInstance().getSingleplayerServer() != null;
    }

    /** Whether the tunnel should currently be up or coming up. */
    public static boolean isSharing() {
        // Also true between start() and the account's answer, when client is still null, so stop()
        // can cancel a share that is only waiting.
        return client != null || waitingForWebsite;
    }

    /** Whether the integrated server has published and is taking connections. */
    public static boolean isPublished() {
        var server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && server.isPublished();
    }

    /**
     * These three read the saved config at call time, so a changed setting applies at the next
     * start().
     */
    public static boolean onlyAllowed() {
        return Settings.config().onlyAllowed();
    }

    public static boolean allowCheats() {
        return Settings.config().allowCheats();
    }

    public static String relayUrl() {
        return Settings.config().relayUrl();
    }

    /**
     * Publish the open world if needed and open the tunnel.
     *
     * <p>When signed in, the account is first asked for a shared address for
     * this world; otherwise the tunnel opens without a token.
     *
     * @return a line for chat — a confirmation, or the reason it didn't start
     */
    public static synchronized Component start() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();

        // Without an integrated server there is nothing to publish, so this check comes before
        // everything else.
        if (server == null) return Component.translatable("falcon_tunnel.error.no_world");
        if (client != null) return Component.translatable("falcon_tunnel.error.already_sharing");

        if (!server.isPublished()) {
            // Uses the saved game mode and cheats setting and a free port from HttpUtil; on
            // failure, status holds the same message that is returned to chat.
            if (!Mc.publish(server, gameType(), allowCheats(), HttpUtil.getAvailablePort())) {
                status = Status.of(State.FAILED, Component.translatable("falcon_tunnel.error.publish"));
                return status.message();
            }
            mc.updateTitle();
        }

        // Runs on every start, even for a world that was already published, so the allow list
        // matches the setting before anyone arrives through the tunnel.
        WorldPlayers.setOnlyAllowed(server, onlyAllowed());

        URI relay;
        try {
            // URI.create throws IllegalArgumentException for a malformed string; that becomes
            // FAILED instead of an exception in the caller.
            relay = URI.create(Settings.config().relayUrl());
        } catch (IllegalArgumentException e) {
            status = Status.of(State.FAILED, Component.translatable("falcon_tunnel.error.relay"));
            return status.message();
        }

        // Set before either path, so the HUD shows progress while the account request is pending.
        status = Status.of(State.OPENING, null);
        // Besides being signed out, a null from worldKey (the ID file couldn't be read or written)
        // also leads to the tokenless path.
        String worldKey = Account.signedIn() ? worldKey(server) : null;
        if (worldKey == null) {
            // Not signed in, or no world ID: open right away without a token.
            connect(relay, server.getPort(), "");
            return Component.translatable("falcon_tunnel.chat.opening");
        }

        // Ask the account for a shared address before opening; the answer is
        // handled back on the client thread.
        waitingForWebsite = true;
        String worldName = server.getWorldData().getLevelName();
        // whenComplete runs whether the request succeeds or fails; Minecraft.execute moves the
        // handling onto the client thread, where start() and stop() also run.
        TunnelAccount.share(Settings.config().websiteUrl(), Settings.account(), worldKey, worldName)
                .whenComplete((shared, failure) ->
                        Minecraft.getInstance().execute(() ->
                                onWebsiteShareResult(relay, shared, failure)));
        return Component.translatable("falcon_tunnel.chat.opening");
    }

    /**
     * The account's answer: with a token it opens the tunnel for that address;
     * otherwise it opens without one, unless sharing is disabled on the account.
     */
    private static synchronized void onWebsiteShareResult(URI relay, TunnelAccount.Shared shared, Throwable failure) {
        // stop() and worldClosed() clear this flag, so an answer that arrives after either of them
        // does nothing.
        if (!waitingForWebsite) {
            // Sharing was stopped while the answer was on its way.
            return;
        }
        // Cleared first, so from here on only client decides whether isSharing() is true.
        waitingForWebsite = false;
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            // The world was closed while the answer was on its way.
            status = Status.OFF;
            return;
        }

        // A successful answer carries the token for this world's shared address.
        if (shared != null) {
            connect(relay, server.getPort(), shared.token());
            return;
        }

        // The null check in the warning below covers a completion with neither a result nor a
        // usable cause.
        Throwable cause = Futures.cause(failure);
        // The account's sign-in is no longer valid: it is forgotten, and the share still opens
        // without a token at the end of this method.
        if (cause instanceof TunnelAccount.SignedOutException) {
            Account.forget();
            Chat.say(Component.translatable("falcon_tunnel.chat.signed_out").withStyle(ChatFormatting.GRAY));
        } else if (cause instanceof TunnelAccount.AccountException e && "disabled".equals(e.reason)) {
            // Sharing is disabled on the account: report it and don't open.
            status = Status.of(State.FAILED, Component.literal(e.getMessage()));
            // copy() keeps the red style off the message stored in status, because withStyle
            // changes the component it is called on.
            Chat.say(status.message().copy().withStyle(ChatFormatting.RED));
            return;
        } else {
            LOG.warn("Couldn't share on the account: {}", cause == null ? "no answer" : cause.getMessage());
            Chat.say(Component.translatable("falcon_tunnel.chat.no_website").withStyle(ChatFormatting.GRAY));
        }
        // Every branch except the disabled account reaches this line, so a failed account request
        // still opens a tokenless tunnel.
        connect(relay, server.getPort(), "");
    }

    /** Start a tunnel client to {@code relay} for the local {@code port}, with {@code token}. */
    private static void connect(URI relay, int port, String token) {
        // The callbacks only replace the volatile status and post chat; resetting client is posted
        // to the client thread instead.
        client = new TunnelClient(relay, token, port, new TunnelClient.Listener() {
            @Override
            public void onReady(TunnelClient.Ready ready) {
                LOG.info("Sharing at {} (local port {}{})",
                        ready.hostname(), port, ready.kept() ? ", kept" : "");
                status = new Status(State.ONLINE, ready.hostname(), null, ready.kept());
                Chat.say(Component.translatable("falcon_tunnel.chat.ready", Chat.address(ready.hostname())));
            }

            @Override
            public void onProblem(String message, boolean retrying) {
                LOG.warn("{}", message);
                Component text = Component.literal(message);
                // A retry shows in grey as RETRYING; giving up shows in red as FAILED.
                status = Status.of(retrying ? State.RETRYING : State.FAILED, text);
                Chat.say(text.copy().withStyle(retrying ? ChatFormatting.GRAY : ChatFormatting.RED));
                // The client has given up, so drop the stale reference on the client thread.
                if (!retrying) Minecraft.getInstance().execute(Sharing::clearIfStopped);
            }
        });
        // client is assigned before start(), so isSharing() and stop() already see the tunnel
        // while it connects.
        client.start();
    }

    /**
     * This world's tunnel ID, kept in its own folder in {@value #WORLD_ID_FILE}
     * and created on the first share.
     *
     * @return the world's ID, or {@code null} when the file couldn't be read or written
     */
    private static String worldKey(IntegratedServer server) {
        // Stored in the world's root folder, so the ID moves with the save.
        Path file = server.getWorldPath(LevelResource.ROOT).resolve(WORLD_ID_FILE);
        try {
            if (Files.exists(file)) {
                JsonObject json = JsonParser.parseString(
                        Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // A missing key gives "", which fails the pattern below; an unparsable file or a
                // non-string value throws, and that returns null instead of overwriting the file.
                String id = json.has("worldId") ? json.get("worldId").getAsString() : "";
                // An ID in the wrong format is replaced with a new one.
                if (id.matches("[A-Za-z0-9-]{8,64}")) return id;
            }
            // A random UUID string is 36 letters, digits and hyphens, so it passes the pattern the
            // next time it is read.
            String id = UUID.randomUUID().toString();
            JsonObject json = new JsonObject();
            json.addProperty("worldId", id);
            // Replaces the whole file, including an ID in the wrong format.
            Files.writeString(file, json + "\n", StandardCharsets.UTF_8);
            return id;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Couldn't read or write this world's ID: {}", e.toString());
            return null;
        }
    }

    /** Close the tunnel. The world stays published. */
    public static synchronized Component stop() {
        // The pending-answer check lets stop() cancel a share that has no client yet.
        if (client == null && !waitingForWebsite) return Component.translatable("falcon_tunnel.error.not_sharing");
        closeTunnel();
        status = Status.OFF;
        LOG.info("Stopped sharing");
        return Component.translatable("falcon_tunnel.chat.stopped");
    }

    /** Forget the session when the world closes: the tunnel, the status and the cached player lists. */
    static synchronized void worldClosed() {
        // Unlike stop(), this reports nothing and also clears the cached player lists.
        closeTunnel();
        status = Status.OFF;
        WorldPlayers.clear();
    }

    /** Close the client and forget it. The caller decides what to report. */
    private static void closeTunnel() {
        // A pending account request is abandoned too; its answer will be ignored.
        waitingForWebsite = false;
        // Not synchronized itself; its callers stop() and worldClosed() are.
        if (client != null) client.close();
        client = null;
    }

    /** Drop the client once it has stopped on its own. */
    private static synchronized void clearIfStopped() {
        // Checks the current client, so a newer client started after the failure is left alone.
        if (client != null && client.isStopped()) client = null;
    }

    /** The mode shared worlds start in. */
    public static GameType gameType() {
        // A missing or unknown mode name falls back to SURVIVAL.
        return GameType.byName(Settings.config().gameMode(), GameType.SURVIVAL);
    }

    /** Set the shared world's default mode, remembering it for future shares. */
    public static void setGameType(GameType type) {
        // Saved first, so the next publish in start() uses it; a world that is already published
        // is changed on the server thread.
        Settings.save(Settings.config().withGameMode(type.getName()));
        var server = Minecraft.getInstance().getSingleplayerServer();
        if (server != null && server.isPublished()) {
            server.execute(() -> server.setDefaultGameType(type));
        }
    }

    public static void setAllowCheats(boolean allow) {
        // Only saved; start() applies it the next time it publishes a world.
        Settings.save(Settings.config().withAllowCheats(allow));
    }

    public static void setOnlyAllowed(boolean onlyAllowed) {
        // Saved, and applied at once when the world is already published; otherwise start()
        // applies it.
        Settings.save(Settings.config().withOnlyAllowed(onlyAllowed));
        var server = Minecraft.getInstance().getSingleplayerServer();
        if (server != null && server.isPublished()) {
            WorldPlayers.setOnlyAllowed(server, onlyAllowed);
        }
    }
}
