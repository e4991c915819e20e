/*
 * Keeps two cached name lists, the online players and the allow list, both without the host and
 * sorted ignoring case, and offers the actions that change them. Every change runs on the
 * integrated server's thread, through server.execute or with the server as the async executor, and
 * calls refresh() afterwards, so the volatile lists, read from other threads, show it. The public
 * actions return a future chat line. A failure becomes a general message instead of a failed
 * future.
 */
package uk.co.ixrazo.tunnel.client;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.ixrazo.tunnel.client.compat.Allowed;
import uk.co.ixrazo.tunnel.client.compat.Mc;

/**
 * The shared world's players: who is online, who is on the allow list, and
 * the actions that change either — see {@link Allowed}.
 */
public final class WorldPlayers {

    private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel");

    /**
     * Always replaced whole by an unmodifiable list, never changed in place, so readers on other
     * threads get a consistent snapshot.
     */
    private static volatile List<String> online = List.of();
    private static volatile List<String> allowed = List.of();

    private WorldPlayers() {}

    /** Who is on the shared world, as of the last refresh. Never includes the host. */
    public static List<String> online() {
        return online;
    }

    /** Who is on the allow list. The host is not listed. */
    public static List<String> allowed() {
        return allowed;
    }

    /** Forget the cached player lists. */
    static void clear() {
        online = List.of();
        allowed = List.of();
    }

    /** Re-read both lists from the server. */
    static void refresh(IntegratedServer server) {
        // Both lists drop the host's name ignoring case; for example, a host profile named Alex
        // also drops alex.
        online = server.getPlayerList().getPlayers().stream()
                .map(p -> Mc.name(p.getGameProfile()))
                .filter(n -> !isHost(server, n))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        allowed = Arrays.stream(Allowed.names(server))
                .filter(n -> !isHost(server, n))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Switch the allow list on or off and, when on, disconnect players not on it.
     *
     * @param onlyAllowed the new state
     */
    static void setOnlyAllowed(IntegratedServer server, boolean onlyAllowed) {
        // All steps run in order on the server thread, so switching the list on and kicking happen
        // together.
        server.execute(() -> {
            if (onlyAllowed) {
                // Make sure the host is allowed before the list is switched on.
                Allowed.allowHost(server);
            }
            Allowed.setOn(server, onlyAllowed);
            refresh(server);
            // Switching the list off disconnects no one.
            if (!onlyAllowed) return;

            // Loops over a snapshot, so disconnecting a player doesn't affect the loop over the
            // live list.
            for (var p : List.copyOf(server.getPlayerList().getPlayers())) {
                if (!Allowed.isHost(server, p.getGameProfile())
                        && !Allowed.isAllowed(server, p.getGameProfile())) {
                    p.connection.disconnect(Component.translatable("falcon_tunnel.kick.not_allowed"));
                }
            }
            // Again, so the online list no longer shows the players just disconnected.
            refresh(server);
        });
    }

    /**
     * Put a name on the allow list.
     *
     * @return what is now true of {@code name}, said in full
     */
    public static CompletableFuture<Component> allow(String rawName) {
        // The trimmed name is the one checked and shown in messages.
        String name = rawName.trim();
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) return CompletableFuture.completedFuture(Component.translatable("falcon_tunnel.error.no_world"));
        // 3 to 16 letters, digits or underscores; for example, Steve_1 passes, while "ab" or "a b"
        // gets the bad-name line without a lookup.
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            return CompletableFuture.completedFuture(Component.translatable("falcon_tunnel.players.bad_name", name));
        }
        // With the server as executor, the answer is handled and the lists refreshed on the server
        // thread.
        return Allowed.allow(server, name).<Component>thenApplyAsync(added -> {
            // Runs on the server thread.
            refresh(server);
            return switch (added.result()) {
                case ADDED -> Component.translatable("falcon_tunnel.players.allowed", added.name());
                case ALREADY -> Component.translatable("falcon_tunnel.players.already_allowed", added.name());
                // No account was found, so the name as typed is shown.
                case NO_ACCOUNT -> Component.translatable("falcon_tunnel.players.no_account", name);
            };
        }, server).exceptionally(e -> {
            LOG.warn("Couldn't look up {}: {}", name, Futures.cause(e).toString());
            return Component.translatable("falcon_tunnel.players.lookup_failed");
        });
    }

    /** Take a name off the allow list; with the list on, that player is disconnected. */
    public static CompletableFuture<Component> remove(String name) {
        return onServer(server -> {
            // null means the name wasn't on the list, and nothing else is done.
            String removed = Allowed.remove(server, name);
            if (removed == null) return Component.translatable("falcon_tunnel.players.not_on_list", name);

            // With the list on they are out at once, not at the next login.
            ServerPlayer player = server.getPlayerList().getPlayerByName(removed);
            if (player != null && Allowed.isOn(server)) {
                player.connection.disconnect(Component.translatable("falcon_tunnel.kick.not_allowed"));
            }
            return Component.translatable("falcon_tunnel.players.removed", removed);
        });
    }

    /** Kick an online player by name; the host can't be kicked. */
    public static CompletableFuture<Component> kick(String name) {
        return onServer(server -> {
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            // The host gets the same not-online answer as an absent player.
            if (player == null || Allowed.isHost(server, player.getGameProfile())) {
                return Component.translatable("falcon_tunnel.players.not_online", name);
            }
            player.connection.disconnect(Component.translatable("falcon_tunnel.kick.kicked"));
            // The message uses the profile's name rather than the name typed.
            return Component.translatable("falcon_tunnel.players.kicked", Mc.name(player.getGameProfile()));
        });
    }

    /**
     * Runs task on the server thread, then refreshes the lists; with no world open it completes at
     * once with the no-world line.
     */
    private static CompletableFuture<Component> onServer(Function<IntegratedServer, Component> task) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) return CompletableFuture.completedFuture(Component.translatable("falcon_tunnel.error.no_world"));
        return CompletableFuture.<Component>supplyAsync(() -> {
            Component result = task.apply(server);
            refresh(server);   // Refresh so the lists show the change.
            return result;
        }, server).exceptionally(e -> {
            LOG.warn("Couldn't change the world's players: {}", e.toString());
            return Component.translatable("falcon_tunnel.players.failed");
        });
    }

    /** Whether {@code name} is the host's, ignoring case. */
    private static boolean isHost(IntegratedServer server, String name) {
        // With no singleplayer profile, no name counts as the host.
        return server.getSingleplayerProfile() != null
                && Mc.name(server.getSingleplayerProfile()).equalsIgnoreCase(name);
    }
}
