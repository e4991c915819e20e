/* Test helper: a loopback website whose answers each test sets, noting the requests it gets. */
package uk.co.ixrazo.tunnel.core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Serves every path under / on a loopback port the system picks. Each request is recorded before
 * its answer is looked up, so a test can check both what was sent and in what order.
 */
final class ScriptedSite implements AutoCloseable {
    record Request(String method, String path, String query, String auth, byte[] body) {}

    record Answer(int code, String body) {}

    /**
     * The server's handler thread appends while the test thread reads and clears, so a
     * CopyOnWriteArrayList is used.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    final String url;
    private final Map<String, Function<Request, Answer>> answers = new ConcurrentHashMap<>();
    private final HttpServer http;

    ScriptedSite() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestBody().readAllBytes());
            requests.add(request);
            // Answers are keyed by method, a space and the path, without the query, so every
            // offset of an upload shares one answer. Unscripted requests get a 404 with an empty
            // body.
            Answer answer = answers.getOrDefault(request.method() + " " + request.path(), r -> new Answer(404, "")).apply(request);
            byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which HttpServer takes as no body; 0 would
            // mean chunked encoding.
            exchange.sendResponseHeaders(answer.code(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    /** The answer to "METHOD /path". */
    ScriptedSite answer(String request, int code, String body) {
        return answer(request, r -> new Answer(code, body));
    }

    ScriptedSite answer(String request, Function<Request, Answer> answer) {
        // A later answer for the same key replaces the earlier one, which is how a test switches a
        // response partway through.
        answers.put(request, answer);
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
