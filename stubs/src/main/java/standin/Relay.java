/*
 * Stand-in for the tunnel relay the mod connects to (core/TunnelClient). A WebSocket control
 * socket at /v1/control takes a token it knows (handed out by the website's share or by itself
 * before) or none, and says ready with a public port kept for that token. A player connecting to
 * the public port is announced with connect and an id; the mod's data connection (FTD1 and the
 * id's 16 bytes) is then joined to the player and bytes are copied both ways.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class Relay extends WebSocketServer {
    private static final byte[] DATA_MAGIC = "FTD1".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_PLAYERS = 8;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One token's tunnel: its public port, and the control socket serving it now. */
    private static final class Tunnel {
        final String token;
        final boolean kept;
        final int port;
        volatile ServerSocket listener;
        volatile WebSocket control;

        Tunnel(String token, boolean kept, int port) {
            this.token = token;
            this.kept = kept;
            this.port = port;
        }
    }

    /** Answers a refused handshake with its HTTP status instead of the switch to WebSocket. */
    private static final class RefusingDraft extends Draft_6455 {
        @Override
        public List<ByteBuffer> createHandshake(Handshakedata data, boolean withContent) {
            if (data instanceof ServerHandshake response && response.getHttpStatus() == 401) {
                return List.of(ByteBuffer.wrap("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII)));
            }
            return super.createHandshake(data, withContent);
        }

        @Override
        public Draft copyInstance() {
            return new RefusingDraft();
        }
    }

    private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
    private final Map<String, Socket> waiting = new ConcurrentHashMap<>();
    private final Set<WebSocket> refused = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Relay timer"));
    private final CountDownLatch started = new CountDownLatch(1);
    private final ServerSocket data;

    public Relay(int port) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), List.of(new RefusingDraft()));
        setReuseAddr(true);
        data = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptData, "Relay data").start();
    }

    /** Starts listening and returns once the control socket takes connections. */
    public Relay begin() throws InterruptedException {
        start();
        started.await();
        return this;
    }

    public String controlUrl() {
        return "ws://127.0.0.1:" + getPort() + "/v1/control";
    }

    /** A token the website hands out: known from now on, with its own public address. */
    public String keep(String token) throws IOException {
        return "127.0.0.1:" + tunnel(token, true).port;
    }

    private Tunnel tunnel(String token, boolean kept) throws IOException {
        Tunnel known = tunnels.get(token);
        if (known != null) return known;
        int port;
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Tunnel tunnel = new Tunnel(token, kept, port);
        tunnels.put(token, tunnel);
        return tunnel;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        if (!request.getResourceDescriptor().equals("/v1/control")) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not found");
        ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        String auth = request.getFieldValue("Authorization");
        if (!auth.isEmpty() && !tunnels.containsKey(auth.replaceFirst("^Bearer ", ""))) {
            response.setHttpStatus((short) 401);
            refused.add(conn);
        }
        return response;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake request) {
        if (refused.remove(conn)) {
            conn.closeConnection(CloseFrame.POLICY_VALIDATION, "unknown token");
            return;
        }
        String auth = request.getFieldValue("Authorization");
        try {
            boolean handedOut = auth.isEmpty();
            Tunnel tunnel = handedOut ? tunnel(hex(16), false) : tunnels.get(auth.replaceFirst("^Bearer ", ""));
            WebSocket older = tunnel.control;
            tunnel.control = conn;
            conn.setAttachment(tunnel);
            if (older != null) older.close(4001, "Opened from somewhere else");
            if (tunnel.listener == null) {
                ServerSocket listener = new ServerSocket();
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tunnel.port));
                tunnel.listener = listener;
                daemon(() -> acceptPlayers(tunnel, listener), "Relay players " + tunnel.port).start();
            }
            JsonObject ready = new JsonObject();
            ready.addProperty("type", "ready");
            ready.addProperty("hostname", "127.0.0.1:" + tunnel.port);
            JsonObject dataAddress = new JsonObject();
            dataAddress.addProperty("host", "127.0.0.1");
            dataAddress.addProperty("port", data.getLocalPort());
            ready.add("data", dataAddress);
            JsonObject limits = new JsonObject();
            limits.addProperty("players", MAX_PLAYERS);
            ready.add("limits", limits);
            ready.addProperty("kept", tunnel.kept);
            if (handedOut) ready.addProperty("token", tunnel.token);
            conn.send(ready.toString());
        } catch (IOException e) {
            conn.close(CloseFrame.UNEXPECTED_CONDITION, "No public port");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Tunnel tunnel = conn.getAttachment();
        if (tunnel == null || tunnel.control != conn) return;
        tunnel.control = null;
        try {
            if (tunnel.listener != null) tunnel.listener.close();
        } catch (IOException ignored) {
            // Closed already.
        }
        tunnel.listener = null;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        if ("refuse".equals(json.get("type").getAsString())) close(waiting.remove(json.get("id").getAsString()));
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("[relay] " + e);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private void acceptPlayers(Tunnel tunnel, ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket player = listener.accept();
                WebSocket control = tunnel.control;
                if (control == null) {
                    close(player);
                    continue;
                }
                String id = hex(16);
                waiting.put(id, player);
                JsonObject connect = new JsonObject();
                connect.addProperty("type", "connect");
                connect.addProperty("id", id);
                control.send(connect.toString());
                timer.schedule(() -> close(waiting.remove(id)), 10, TimeUnit.SECONDS);
            } catch (IOException | RuntimeException e) {
                // The listener closed, or the control socket went away meanwhile.
            }
        }
    }

    private void acceptData() {
        while (!data.isClosed()) {
            try {
                Socket socket = data.accept();
                daemon(() -> joinData(socket), "Relay data connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void joinData(Socket socket) {
        try {
            socket.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] magic = new byte[4];
            byte[] id = new byte[16];
            in.readFully(magic);
            in.readFully(id);
            socket.setSoTimeout(0);
            Socket player = waiting.remove(HexFormat.of().formatHex(id));
            if (!Arrays.equals(magic, DATA_MAGIC) || player == null) {
                close(socket);
                close(player);
                return;
            }
            AtomicInteger open = new AtomicInteger(2);
            daemon(() -> copy(player, socket, open), "Relay to world").start();
            copy(socket, player, open);
        } catch (IOException e) {
            close(socket);
        }
    }

    /** Copies until the source ends, then passes the end on; a failure, or both ends done, closes both. */
    private static void copy(Socket from, Socket to, AtomicInteger open) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            open.set(1);
        }
        if (open.decrementAndGet() <= 0) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Closed already.
        }
    }

    static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}
