/*
 * Stand-in for the hosting website the mod signs in to and moves worlds onto (core/TunnelAccount,
 * core/WorldMoves): device-code sign-in with its approve and deny page, the account check and
 * sign-out, the shared worlds page, shared addresses kept per world, and world moves: a page to
 * choose a server, the upload in pieces in order, then a check that it is a zip holding
 * world/level.dat before the move is done.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Website {
    private static final long CODE_SECONDS = 300;
    private static final int POLL_SECONDS = 1;
    private static final long MAX_BYTES = 50_000_000;
    private static final long PIECE_BYTES = 64 * 1024;

    private static final class Device {
        final String userCode;
        final String minecraftName;
        final long expiresAt = System.currentTimeMillis() + CODE_SECONDS * 1000;
        volatile String status = "pending";
        volatile String token;
        volatile String name;

        Device(String userCode, String minecraftName) {
            this.userCode = userCode;
            this.minecraftName = minecraftName;
        }
    }

    private record Share(String account, String worldName, String token, String hostname) {}

    private static final class Move {
        final String id;
        final String account;
        final String world;
        final List<String> mods;
        final ByteArrayOutputStream upload = new ByteArrayOutputStream();
        volatile String status = "choosing";
        volatile String server;
        volatile String error;
        volatile List<String> notes = List.of();

        Move(String id, String account, String world, List<String> mods) {
            this.id = id;
            this.account = account;
            this.world = world;
            this.mods = mods;
        }
    }

    private final Relay relay;
    private final HttpServer http;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Share> shares = new ConcurrentHashMap<>();
    private final Map<String, Move> moves = new ConcurrentHashMap<>();

    public Website(int port, Relay relay) throws IOException {
        this.relay = relay;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> Relay.daemon(r, "Website")));
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error("bad_request"));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String account = accounts.get(exchange.getRequestHeaders().getOrDefault("Authorization", List.of("")).get(0)
                .replaceFirst("^Bearer ", ""));
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/api/tunnel/game/login")) {
            JsonObject json = json(body);
            String userCode = Relay.hex(2).toUpperCase() + "-" + Relay.hex(2).toUpperCase();
            String deviceCode = Relay.hex(16);
            devices.put(deviceCode, new Device(userCode, json.has("minecraftName") ? json.get("minecraftName").getAsString() : ""));
            JsonObject out = new JsonObject();
            out.addProperty("userCode", userCode);
            out.addProperty("deviceCode", deviceCode);
            out.addProperty("url", url() + "/link?code=" + userCode);
            out.addProperty("expiresIn", CODE_SECONDS);
            out.addProperty("interval", POLL_SECONDS);
            send(exchange, 200, out);
        } else if (method.equals("POST") && path.equals("/api/tunnel/game/login/poll")) {
            Device device = devices.get(json(body).get("deviceCode").getAsString());
            JsonObject out = new JsonObject();
            out.addProperty("status", device == null ? "unknown"
                    : device.status.equals("pending") && System.currentTimeMillis() > device.expiresAt ? "expired" : device.status);
            if (device != null && device.status.equals("approved")) {
                out.addProperty("token", device.token);
                out.addProperty("name", device.name);
            }
            send(exchange, 200, out);
        } else if (path.equals("/link")) {
            Map<String, String> form = form(method.equals("POST") ? new String(body, StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
            Device device = devices.values().stream().filter(d -> d.userCode.equals(form.get("code"))).findFirst().orElse(null);
            if (device == null) {
                page(exchange, 404, "<p>No sign-in has that code.</p>");
            } else if (method.equals("POST") && device.status.equals("pending")) {
                if ("approve".equals(form.get("action"))) {
                    String name = form.getOrDefault("name", "").isBlank() ? device.minecraftName : form.get("name").trim();
                    device.token = Relay.hex(24);
                    device.name = name;
                    accounts.put(device.token, name);
                    device.status = "approved";
                } else {
                    device.status = "denied";
                }
                page(exchange, 200, "<p>Sign-in " + device.status + ". You can go back to the game.</p>");
            } else {
                page(exchange, 200, "<p>Code <b>" + device.userCode + "</b> (" + device.status + ")</p>"
                        + "<form method=post><input type=hidden name=code value=" + device.userCode + ">"
                        + "Account name <input name=name value=\"" + escape(device.minecraftName) + "\">"
                        + "<button name=action value=approve>Approve</button><button name=action value=deny>Deny</button></form>");
            }
        } else if (path.equals("/billing/tunnels")) {
            StringBuilder list = new StringBuilder("<h1>Shared worlds</h1><ul>");
            shares.values().forEach(s -> list.append("<li>").append(escape(s.worldName())).append(" at ")
                    .append(s.hostname()).append(" (").append(escape(s.account())).append(")</li>"));
            page(exchange, 200, list + "</ul>");
        } else if (path.startsWith("/move/") && parts.length == 3 && moves.containsKey(parts[2])) {
            Move move = moves.get(parts[2]);
            if (method.equals("POST") && move.status.equals("choosing")) {
                String server = form(new String(body, StandardCharsets.UTF_8)).getOrDefault("server", "");
                move.server = server.isBlank() ? "Server 1" : server.trim();
                move.status = "ready";
            }
            page(exchange, 200, "<p>Moving <b>" + escape(move.world) + "</b>: " + move.status + "</p>"
                    + (move.status.equals("choosing") ? "<form method=post>Server <input name=server value=\"Server 1\">"
                    + "<button>Choose</button></form>" : ""));
        } else if (path.startsWith("/panel/") && parts.length == 3 && moves.containsKey(parts[2])) {
            Move move = moves.get(parts[2]);
            page(exchange, 200, "<h1>" + escape(move.server) + "</h1><p>World " + escape(move.world) + ": " + move.status + "</p>");
        } else if (!path.startsWith("/api/tunnel/game/")) {
            page(exchange, 404, "<p>Not found.</p>");
        } else if (account == null) {
            send(exchange, 401, error("signed_out"));
        } else if (method.equals("GET") && path.equals("/api/tunnel/game/me")) {
            JsonObject out = new JsonObject();
            out.addProperty("name", account);
            send(exchange, 200, out);
        } else if (method.equals("POST") && path.equals("/api/tunnel/game/logout")) {
            accounts.values().remove(account);
            send(exchange, 200, new JsonObject());
        } else if (method.equals("POST") && path.equals("/api/tunnel/game/share")) {
            JsonObject json = json(body);
            String worldName = json.has("worldName") ? json.get("worldName").getAsString() : "";
            String worldKey = json.get("worldKey").getAsString();
            Share share = shares.get(worldKey);
            if (share == null) {
                String token = Relay.hex(16);
                share = new Share(account, worldName, token, relay.keep(token));
                shares.put(worldKey, share);
            }
            JsonObject out = new JsonObject();
            out.addProperty("token", share.token());
            out.addProperty("hostname", share.hostname());
            out.addProperty("kept", true);
            send(exchange, 200, out);
        } else if (method.equals("POST") && path.equals("/api/tunnel/game/move")) {
            JsonObject json = json(body);
            List<String> mods = new ArrayList<>();
            for (JsonElement mod : json.getAsJsonArray("mods")) mods.add(mod.getAsJsonObject().get("file").getAsString());
            Move move = new Move(Relay.hex(8), account, json.get("world").getAsString(), mods);
            moves.put(move.id, move);
            send(exchange, 200, status(move));
        } else if (parts.length >= 6 && parts[4].equals("move") && !moves.containsKey(parts[5])) {
            send(exchange, 404, error("not_found"));
        } else if (method.equals("GET") && parts.length == 6 && parts[4].equals("move")) {
            send(exchange, 200, status(moves.get(parts[5])));
        } else if (method.equals("PUT") && parts.length == 7 && parts[4].equals("move") && parts[6].equals("world")) {
            upload(exchange, moves.get(parts[5]), form(exchange.getRequestURI().getRawQuery()), body);
        } else {
            send(exchange, 404, error("not_found"));
        }
    }

    private void upload(HttpExchange exchange, Move move, Map<String, String> query, byte[] piece) throws IOException {
        synchronized (move) {
            long offset = Long.parseLong(query.get("offset"));
            long total = Long.parseLong(query.get("total"));
            if (move.status.equals("failed") && offset == 0) {
                move.upload.reset();
                move.status = "ready";
            }
            if (!move.status.equals("ready") && !move.status.equals("uploading")) {
                send(exchange, 409, error("not_waiting"));
            } else if (total > MAX_BYTES) {
                send(exchange, 413, error("too_big"));
            } else if (offset != move.upload.size()) {
                send(exchange, 409, error("out_of_order"));
            } else {
                move.upload.write(piece);
                move.status = move.upload.size() >= total ? "installing" : "uploading";
                send(exchange, 200, status(move));
                if (move.status.equals("installing")) Relay.daemon(() -> install(move), "Website install").start();
            }
        }
    }

    /** Checks the upload is a zip holding world/level.dat, then the move is done or failed. */
    private void install(Move move) {
        boolean levelDat = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(move.upload.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                levelDat |= entry.getName().equals("world/level.dat");
            }
        } catch (IOException e) {
            levelDat = false;
        }
        if (levelDat) {
            List<String> notes = new ArrayList<>();
            move.mods.forEach(mod -> notes.add("Installs " + mod + " on the server."));
            move.notes = notes;
            move.status = "done";
        } else {
            move.error = "The upload isn't a zip holding world/level.dat.";
            move.status = "failed";
        }
    }

    private JsonObject status(Move move) {
        JsonObject out = new JsonObject();
        out.addProperty("id", move.id);
        out.addProperty("status", move.status);
        out.addProperty("url", url() + "/move/" + move.id);
        out.addProperty("server", move.server);
        if (move.status.equals("done")) out.addProperty("panelUrl", url() + "/panel/" + move.id);
        if (move.server != null) {
            out.addProperty("maxBytes", MAX_BYTES);
            out.addProperty("pieceBytes", PIECE_BYTES);
        }
        out.addProperty("error", move.error);
        JsonArray notes = new JsonArray();
        move.notes.forEach(notes::add);
        out.add("notes", notes);
        return out;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(String code) {
        JsonObject out = new JsonObject();
        out.addProperty("error", code);
        return out;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange exchange, int code, String html) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        write(exchange, code, ("<!doctype html><title>Website</title>" + html).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        write(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
