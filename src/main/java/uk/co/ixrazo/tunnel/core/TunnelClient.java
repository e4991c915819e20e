/*
 * Keeps one control WebSocket open to a relay and, for each join request the relay sends, opens
 * two TCP sockets and copies bytes between the local world and the relay. start schedules connect
 * on a single daemon scheduler thread. The control listener feeds onMessage and onControlClosed,
 * which choose between giving up, retrying after a fixed minute, or retrying with a doubling
 * backoff. The relay's ready message supplies the data host and port that every player connection
 * dials, so joins are ignored until one has arrived. Player bridges run on their own daemon
 * threads, capped by an atomic counter, and every socket is kept in a shared set so close can tear
 * them all down.
 */
package uk.co.ixrazo.tunnel.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/** The tunnel for one world: holds the control connection and bridges each joining player to a world connection. */
public final class TunnelClient implements Closeable {
    /** Called from a background thread. */
    public interface Listener {
        /**
         * Fires for the first ready message and for the first ready after each reported retry, but
         * not for further ready messages in between.
         */
        void onReady(Ready ready);

        /**
         * retrying false means the tunnel has stopped for good; with true it is reported once per
         * run of failed attempts, not once per attempt.
         */
        void onProblem(String message, boolean retrying);
    }

    /**
     * maxPlayers is 0 and website is null when the relay's ready message leaves them out.
     */
    public record Ready(String hostname, int maxPlayers, boolean kept, String website) {}

    /**
     * Four ASCII bytes written first on every data connection, followed by the 16 bytes of the
     * join id.
     */
    static final byte[] DATA_MAGIC = "FTD1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Ordinary failures wait from this one second up to MAX_BACKOFF_MS, doubling each time; a
     * ready message resets the wait.
     */
    private static final long MIN_BACKOFF_MS = 1_000;
    private static final long MAX_BACKOFF_MS = 60_000;
    /**
     * Each bridge holds two sockets and two threads, so this bounds both.
     */
    static final int MAX_PLAYER_CONNECTIONS = 64;
    /**
     * Exactly 32 lowercase hex digits, which parseHex turns into the 16 bytes written after
     * DATA_MAGIC.
     */
    private static final Pattern JOIN_ID = Pattern.compile("[0-9a-f]{32}");

    private final URI controlUri;
    private final int localPort;
    private final Listener listener;
    private final HttpClient http =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Every connect and retry runs on this one thread, so attempts never overlap; the daemon flag
     * keeps it from holding the JVM open.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Osprey Tunnel");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Every socket a bridge opens, so close can reach sockets that are still connecting or
     * copying.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger playerConnections = new AtomicInteger();
    /** The last refusal sent; each waits for it, as a WebSocket takes one text message at a time. */
    private CompletableFuture<?> refusals = CompletableFuture.completedFuture(null);

    /**
     * Volatile because connect reads it on the scheduler thread while onRelayReady may replace it
     * from a WebSocket callback thread.
     */
    private volatile String token;
    private volatile WebSocket control;
    private volatile String dataHost;
    private volatile int dataPort;
    /**
     * Set by close and giveUp; each scheduled or callback step checks it first, so callbacks
     * arriving late do nothing.
     */
    private volatile boolean stopped;
    private volatile boolean wasReady;
    /**
     * True from the first reported retry until the next ready message; it limits problem reports
     * to one per outage and makes the recovery call onReady.
     */
    private volatile boolean reportedRetrying;
    private volatile long backoffMs = MIN_BACKOFF_MS;

    public TunnelClient(URI controlUri, String token, int localPort, Listener listener) {
        this.controlUri = controlUri;
        this.token = token;
        this.localPort = localPort;
        this.listener = listener;
    }

    public void start() {
        scheduler.execute(this::connect);
    }

    @Override
    public void close() {
        stopped = true;
        WebSocket ws = control;
        // A failure to send the close frame is swallowed because the tunnel is shutting down
        // either way.
        if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "World closed").exceptionally(e -> null);
        for (Socket socket : sockets) closeQuietly(socket);
        // shutdownNow also cancels a reconnect that is waiting on its delay.
        scheduler.shutdownNow();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * After a ready message on a tunnel started with an empty token, this returns the token the
     * relay handed out instead of the constructor's.
     */
    public String token() {
        return token;
    }

    private void connect() {
        if (stopped) return;
        // token must be non-null; an empty string connects without an Authorization header.
        WebSocket.Builder builder = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10));
        // Without a token the relay may hand one out in its ready message.
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);

        builder.buildAsync(controlUri, new ControlListener()).whenComplete((ws, error) -> {
            if (error == null) {
                control = ws;
                // close may have run during the handshake while control was still null, so a
                // connection that completes after it is closed here.
                if (stopped) ws.sendClose(WebSocket.NORMAL_CLOSURE, "World closed").exceptionally(e -> null);
                return;
            }
            // Failures from buildAsync may arrive wrapped in another exception, so one level is
            // unwrapped to find the handshake rejection.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            if (cause instanceof WebSocketHandshakeException handshake) {
                onHandshakeRejected(handshake.getResponse().statusCode());
            } else {
                retry("Can't reach the Osprey Tunnel relay.");
            }
        });
    }

    private void onHandshakeRejected(int httpStatus) {
        // 401 and 403 stop for good, 429 and 503 wait a fixed minute without changing the backoff,
        // and any other status retries with the doubling backoff.
        switch (httpStatus) {
            case 401 -> giveUp("Osprey Tunnel didn't accept this game's token.");
            case 403 -> giveUp("This address has been disabled.");
            case 429 -> retryAfter("Too many tunnels from your connection. Trying again in a minute.", 60_000);
            case 503 -> retryAfter("Osprey Tunnel is paused. Trying again in a minute.", 60_000);
            default -> retry("The Osprey Tunnel relay answered with an error (" + httpStatus + ").");
        }
    }

    private void onControlClosed(int code) {
        control = null;
        if (stopped) return;
        // Close codes the relay sets on a connection it accepted.
        switch (code) {
            // Any other code, including normal closes and the -1 that onError passes, reconnects
            // with backoff.
            case 4001 -> giveUp("This world's address was opened from somewhere else.");
            case 4004 -> giveUp("This address has been disabled.");
            case 4005 -> retryAfter("Osprey Tunnel is paused. Trying again in a minute.", 60_000);
            default -> retry("Lost the connection to Osprey Tunnel. Reconnecting.");
        }
    }

    private void giveUp(String message) {
        if (stopped) return;
        // Set before notifying, so any path reaching giveUp or retryAfter afterwards returns early
        // and only one final problem is reported.
        stopped = true;
        listener.onProblem(message, false);
        // Later schedule calls are rejected, which retryAfter catches, and a connect already
        // queued returns at once because stopped is set.
        scheduler.shutdown();
    }

    private void retry(String message) {
        // The delay is read before it doubles, so consecutive failures wait 1, 2, 4, 8, 16, 32,
        // then 60 seconds each time after that.
        retryAfter(message, backoffMs);
        backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
    }

    private void retryAfter(String message, long delayMs) {
        if (stopped) return;
        if (!reportedRetrying) {
            reportedRetrying = true;
            listener.onProblem(message, true);
        }
        try {
            scheduler.schedule(this::connect, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Closed while this retry was being scheduled.
        }
    }

    private void onMessage(String text) {
        try {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            // A message without a type reads as an empty type and is ignored like any unknown
            // type.
            switch (message.has("type") ? message.get("type").getAsString() : "") {
                case "ready" -> onRelayReady(message);
                // A connect message without an id throws here and is dropped by the catch below.
                case "connect" -> onPlayerJoining(message.get("id").getAsString());
                default -> {}
            }
        } catch (RuntimeException ignored) {
            // A malformed message costs this frame, not the connection.
        }
    }

    private void onPlayerJoining(String id) {
        // Joins before the first ready message, when there is no data host, or with a malformed id
        // are dropped without a refuse reply.
        if (dataHost == null || !JOIN_ID.matcher(id).matches()) return;
        // Incrementing first reserves a slot atomically; example: with 64 bridges open the 65th
        // join takes the count to 65, gives the slot back and is refused.
        if (playerConnections.incrementAndGet() > MAX_PLAYER_CONNECTIONS) {
            playerConnections.decrementAndGet();
            refuse(id);
            return;
        }
        // The finally releases the slot however openPlayer ends, which is only after both copy
        // directions have stopped.
        startDaemonThread("Osprey Tunnel player", () -> {
            try {
                openPlayer(id);
            } finally {
                playerConnections.decrementAndGet();
            }
        });
    }

    private void onRelayReady(JsonObject message) {
        JsonObject data = message.getAsJsonObject("data");
        String host = data.get("host").getAsString();

        // A join id is sent to this host, so it may not be anywhere but the relay we dialled.
        if (!dataHostAllowed(host, controlUri.getHost())) {
            // giveUp sets stopped before the close frame goes out, so the resulting close callback
            // does not reconnect.
            giveUp("The Osprey Tunnel relay sent an address that isn't its own.");
            WebSocket ws = control;
            if (ws != null) ws.sendClose(WebSocket.NORMAL_CLOSURE, "Wrong data host").exceptionally(e -> null);
            return;
        }

        dataHost = host;
        dataPort = data.get("port").getAsInt();
        int maxPlayers = message.has("limits") ? message.getAsJsonObject("limits").get("players").getAsInt() : 0;
        boolean kept = message.has("kept") && message.get("kept").getAsBoolean();
        String website = message.has("website") ? message.get("website").getAsString() : null;

        // A tunnel that connected without a token keeps the one the relay hands out.
        if (token.isEmpty() && message.has("token")) token = message.get("token").getAsString();

        // Only a successful ready message resets the backoff, so a connection that opens but
        // closes before ready keeps doubling it.
        backoffMs = MIN_BACKOFF_MS;
        boolean firstTime = !wasReady;
        wasReady = true;
        // Example: the first ready fires; a reported retry then sets reportedRetrying, so the
        // ready after reconnecting fires again; a ready with neither flag set stays quiet.
        if (firstTime || reportedRetrying) {
            listener.onReady(new Ready(message.get("hostname").getAsString(), maxPlayers, kept, website));
        }
        reportedRetrying = false;
    }

    private void openPlayer(String id) {
        // Tracked before connecting so close also reaches a socket that is still connecting.
        Socket local = track(new Socket());
        try {
            // Loopback only: the local world is never reached over the network.
            local.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), 3_000);
        } catch (IOException e) {
            closeQuietly(local);
            // When the local world does not accept within 3 seconds the relay is told to refuse
            // this join.
            refuse(id);
            return;
        }

        Socket relay = track(new Socket());
        try {
            // If the relay side fails, both sockets are closed and no refuse message is sent.
            relay.connect(new InetSocketAddress(dataHost, dataPort), 10_000);
            relay.setTcpNoDelay(true);
            local.setTcpNoDelay(true);
            OutputStream out = relay.getOutputStream();
            out.write(DATA_MAGIC);
            // The id already matched JOIN_ID, so this writes exactly 16 bytes.
            out.write(HexFormat.of().parseHex(id));
            out.flush();
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(local);
            closeQuietly(relay);
            return;
        }

        // Counts the two copy directions; this thread runs relay to local while a second thread
        // runs local to relay, so openPlayer returns only when this direction ends.
        AtomicInteger openDirections = new AtomicInteger(2);
        startDaemonThread("Osprey Tunnel to player", () -> pipe(local, relay, openDirections));
        pipe(relay, local, openDirections);
    }

    private synchronized void refuse(String id) {
        WebSocket ws = control;
        // With no control connection there is no one to tell, so the refusal is dropped.
        if (ws == null) return;
        JsonObject message = new JsonObject();
        message.addProperty("type", "refuse");
        message.addProperty("id", id);
        refusals = refusals.thenCompose(x -> ws.sendText(message.toString(), true)).exceptionally(x -> null);
    }

    /**
     * The data host must be the host of the control connection. Any data host is allowed when the control host
     * is loopback, so a relay can be run locally.
     */
    static boolean dataHostAllowed(String dataHost, String controlHost) {
        if (dataHost == null || controlHost == null) return false;
        return dataHost.equalsIgnoreCase(controlHost) || isLoopback(controlHost);
    }

    private static boolean isLoopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // Only these four spellings count, with no name lookup.
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1") || h.equals("[::1]");
    }

    private void pipe(Socket from, Socket to, AtomicInteger openDirections) {
        try {
            // transferTo blocks until end of stream; shutdownOutput then passes that end on to the
            // other side while the reverse direction keeps running.
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // A failure closes both sockets, which also ends the other direction's blocked copy.
            closeQuietly(from);
            closeQuietly(to);
        }
        // The second direction to finish closes both sockets; when an error already closed them,
        // closing again does nothing.
        if (openDirections.decrementAndGet() == 0) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private Socket track(Socket socket) {
        sockets.add(socket);
        return socket;
    }

    private void closeQuietly(Socket socket) {
        // Removed first so the set holds only sockets that may still be open.
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing useful to do about a failed close.
        }
    }

    private static void startDaemonThread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private final class ControlListener implements WebSocket.Listener {
        /**
         * Holds fragments of one text message until the last one arrives; only one message is
         * requested at a time, so fragments of different messages never mix.
         */
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            // The listener asks for one message at a time, and every callback below must request
            // the next one or no further messages arrive.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                String message = buffer.toString();
                buffer.setLength(0);
                onMessage(message);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            // The JDK WebSocket answers pings itself, so this only asks for the next message.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // No further message is requested because the connection is ending.
            onControlClosed(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Errors pass -1, which takes the default reconnect path.
            onControlClosed(-1);
        }
    }
}
