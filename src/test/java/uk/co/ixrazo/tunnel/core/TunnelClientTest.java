/*
 * Tests TunnelClient against raw loopback servers that answer its WebSocket handshake with a fixed
 * HTTP status, and against a Relay for the case of a reused token. The listener records each
 * onReady and onProblem call as a line in events, and waitForEvents polls that list, so every test
 * reads its outcome as an ordered list of strings. dataHostAllowed is checked directly, without
 * any connection.
 */
package uk.co.ixrazo.tunnel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import standin.Relay;

/** TunnelClient's answers to handshake statuses and close codes, its backoff, and the data host rule. */
class TunnelClientTest {
    /**
     * The listener is called while the test thread polls the list, so a CopyOnWriteArrayList is
     * used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final TunnelClient.Listener listener = new TunnelClient.Listener() {
        @Override
        public void onReady(TunnelClient.Ready ready) {
            events.add("ready " + ready.hostname() + " " + ready.kept() + " " + ready.maxPlayers());
        }

        @Override
        public void onProblem(String message, boolean retrying) {
            events.add((retrying ? "retrying " : "stopped ") + message);
        }
    };

    private void waitForEvents(int count) throws InterruptedException {
        // Waits at most 200 times 50 ms, about 10 seconds, and returns quietly on timeout, leaving
        // the assertions to fail.
        for (int i = 0; i < 200 && events.size() < count; i++) Thread.sleep(50);
    }

    /** A server that answers each connection with the handler, on its own thread. */
    private static ServerSocket server(Consumer<Socket> handler) throws IOException {
        // Port 0 picks a free port and the backlog is 50. The thread is a daemon so it can't keep
        // the JVM alive, and it ends when accept throws after the server is closed.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                // Connections are handled one at a time on this single thread, each closed when
                // its handler returns.
                try (Socket socket = server.accept()) {
                    handler.accept(socket);
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static URI control(ServerSocket server) {
        return URI.create("ws://127.0.0.1:" + server.getLocalPort() + "/v1/control");
    }

    /** Answers a handshake with an HTTP status. */
    private static Consumer<Socket> answering(int status, AtomicInteger attempts) {
        return socket -> {
            try {
                attempts.incrementAndGet();
                // Reads once to take in the handshake request without parsing it, then writes a
                // bare status line with an empty body instead of the 101 a WebSocket upgrade
                // needs.
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write(("HTTP/1.1 " + status + " No\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
                // The client went away.
            }
        };
    }

    @Test
    void handshakeStatusesStopOrWait() throws Exception {
        // One server per status, each time waiting for one more event than before. 401 and 403
        // stop the client, while 503 and 500 report that it will try again.
        int[] statuses = {401, 403, 503, 500};
        for (int i = 0; i < statuses.length; i++) {
            try (ServerSocket server = server(answering(statuses[i], new AtomicInteger()))) {
                TunnelClient client = new TunnelClient(control(server), "t1", 1, listener);
                client.start();
                waitForEvents(i + 1);
                client.close();
            }
        }
        assertEquals(List.of("stopped Osprey Tunnel didn't accept this game's token.", "stopped This address has been disabled.",
                "retrying Osprey Tunnel is paused. Trying again in a minute.",
                "retrying The Osprey Tunnel relay answered with an error (500)."), events);
    }

    @Test
    void failuresRetryWithADoublingWaitAndAreReportedOnce() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        try (ServerSocket server = server(answering(500, attempts))) {
            TunnelClient client = new TunnelClient(control(server), "", 1, listener);
            client.start();
            // With waits of 1, 2 and then 4 seconds between attempts, this 3.6 second window holds
            // three attempts.
            Thread.sleep(3_600);
            client.close();
        }
        // Attempts at 0, 1 and 3 seconds; the next would be at 7.
        assertEquals(3, attempts.get());
        // Three failures with the same message produce one event, so a repeated problem isn't
        // reported again.
        assertEquals(List.of("retrying The Osprey Tunnel relay answered with an error (500)."), events);
    }

    @Test
    void aSecondConnectionWithTheSameTokenStopsTheFirst() throws Exception {
        Relay relay = new Relay(0).begin();
        // keep registers the token and returns the hostname it is kept under. The first ready
        // event should echo that hostname with kept true and 8.
        String hostname = relay.keep("kept-token");
        TunnelClient first = new TunnelClient(URI.create(relay.controlUrl()), "kept-token", 1, listener);
        first.start();
        waitForEvents(1);
        assertEquals("ready " + hostname + " true 8", events.get(0));
        TunnelClient second = new TunnelClient(URI.create(relay.controlUrl()), "kept-token", 1, listener);
        second.start();
        // Three events are expected: the first client's ready, its stop message and the second
        // client's ready. The first connection is the one stopped.
        waitForEvents(3);
        assertTrue(events.contains("stopped This world's address was opened from somewhere else."));
        assertTrue(first.isStopped());
        assertFalse(second.isStopped());
        second.close();
        relay.stop();
    }

    @Test
    void theDataHostMustBeTheRelaysOwnUnlessTheRelayIsLocal() {
        // Host comparison ignores case and a different host is refused. A local relay lets a
        // private address through, but null is refused even then.
        assertTrue(TunnelClient.dataHostAllowed("Edge.tunnelnet.example", "edge.tunnelnet.example"));
        assertFalse(TunnelClient.dataHostAllowed("evil.example", "edge.tunnelnet.example"));
        assertTrue(TunnelClient.dataHostAllowed("10.0.0.1", "localhost"));
        assertFalse(TunnelClient.dataHostAllowed(null, "localhost"));
    }
}
