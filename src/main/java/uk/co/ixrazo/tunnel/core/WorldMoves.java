/*
 * Drives a world move against the panel's HTTP API, sending every request with a bearer token.
 * start posts the world name, game version, loader and mod hashes. upload sends the zip in pieces
 * tagged with their offsets, and status polls a move by its id. Every response goes through one
 * shared parser. It turns a body with a status field into a Status record, after checking that
 * returned addresses share the signed-in website's origin. Otherwise it throws MoveException, or
 * SignedOutException on a 401.
 */
package uk.co.ixrazo.tunnel.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

/**
 * Moving a singleplayer world onto Falcon Hosting from inside the game.
 *
 * <p>The plugin asks the panel for a move, uploads the zipped world in pieces, and polls the
 * move's status.
 *
 * <p>Addresses the panel returns must share the origin of the website the player signed in to.
 */
public final class WorldMoves {

	/** A mod file and its SHA-512 hash. */
	public record Mod(String file, String sha512) {}

	/** The panel's view of a move. */
	public record Status(
			String id,
			String state,
			String url,
			String server,
			String panelUrl,
			long maxBytes,
			long pieceBytes,
			String error,
			List<String> notes) {}

	/** A move that went wrong, carrying the panel's reason so the screen can say why. */
	public static final class MoveException extends RuntimeException {
		/**
		 * A short machine code. It is the panel's error field, "http_" plus the status code, or a
		 * local code such as bad_url, unreachable or cancelled.
		 */
		public final String reason;
		public MoveException(String reason, String message) {
			super(message);
			this.reason = reason;
		}
	}

	/**
	 * One client shared by all calls. Only the connect timeout is set here; each request sets its
	 * own overall timeout.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.build();

	private WorldMoves() {}

	/** Ask the panel for a move, listing the world's mods. */
	public static Status start(
			String website,
			String token,
			String world,
			String mcVersion,
			String loader,
			List<Mod> mods) {
		JsonObject body = new JsonObject();
		body.addProperty("world", world);
		body.addProperty("mcVersion", mcVersion);
		body.addProperty("loader", loader);
		JsonArray list = new JsonArray();
		for (Mod mod : mods) {
			JsonObject entry = new JsonObject();
			entry.addProperty("file", mod.file());
			entry.addProperty("sha512", mod.sha512());
			list.add(entry);
		}
		body.add("mods", list);

		HttpRequest request = request(website + "/api/tunnel/game/move", token, Duration.ofSeconds(30))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();
		// A null id makes the parser take the new move's id from the response body.
		return status(website, send(request), null);
	}

	/** What the panel makes of the move now. */
	public static Status status(String website, String token, String id) {
		HttpRequest request = request(website + "/api/tunnel/game/move/" + id, token, Duration.ofSeconds(15))
				.GET()
				.build();
		// The known id is reused in the returned Status instead of being read from the body.
		return status(website, send(request), id);
	}

	/**
	 * Send the zip as a series of {@code pieceBytes}-sized PUT requests, each at its own offset.
	 *
	 * <p>Stops early if the panel reports the move as failed. Returns null for an empty file.
	 *
	 * @param progress receives how many bytes of the zip have been sent so far
	 */
	public static Status upload(
			String website,
			String token,
			String id,
			Path zip,
			long pieceBytes,
			LongConsumer progress) throws IOException {
		long total = Files.size(zip);
		// Guards against a zero or negative size, which would never advance the loop. A pieceBytes
		// of 0 sends one byte per request.
		long piece = Math.max(1, pieceBytes);

		Status last = null;
		// Example: total 2500 with piece 1000 gives requests at offsets 0, 1000 and 2000, with
		// sizes 1000, 1000 and 500. A zero-byte zip runs no iteration, so null is returned.
		for (long offset = 0; offset < total; offset += piece) {
			long size = Math.min(piece, total - offset);
			long start = offset;
			// Each piece opens its own stream and skips to its offset, so no piece depends on
			// where an earlier request left a stream.
			InputStream in = Files.newInputStream(zip);
			in.skipNBytes(start);
			/* Reads at most this piece's bytes and reports progress as they go out. */
			InputStream counted = new FilterInputStream(in) {
				private long sent;

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// len is capped at the bytes left in this piece, so the body stops at size
					// even though the file goes on. Progress reports the absolute position, start
					// + sent.
					int n = super.read(b, off, (int) Math.min(len, size - sent));
					if (n > 0) {
						sent += n;
						progress.accept(start + sent);
					}
					// Once size bytes are out, the capped read asks for zero bytes, and this turns
					// that into end of stream.
					return sent >= size && n <= 0 ? -1 : n;
				}

				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					// Masking gives 0 to 255, so a 0xff byte isn't mistaken for the end-of-stream
					// value -1.
					return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
				}
			};
			// Declaring size as the content length makes the client send a fixed-length body for
			// this piece.
			HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.fromPublisher(
					HttpRequest.BodyPublishers.ofInputStream(() -> counted),
					size);
			// The offset and total in the query tell the panel where the piece belongs. Each piece
			// request gets a 15-minute timeout.
			HttpRequest request = request(
							website + "/api/tunnel/game/move/" + id + "/world?offset=" + start + "&total=" + total,
							token,
							Duration.ofMinutes(15))
					.header("Content-Type", "application/octet-stream")
					.PUT(body)
					.build();
			try {
				last = status(website, send(request), id);
			} finally {
				// Closes the file stream whether the send returns or throws MoveException.
				in.close();
			}
			// Only a failed state stops the remaining pieces; any other state moves on to the next
			// offset.
			if ("failed".equals(last.state())) return last;
		}
		return last;
	}

	private static HttpRequest.Builder request(String url, String token, Duration timeout) {
		try {
			return HttpRequest.newBuilder(URI.create(url))
					.timeout(timeout)
					.header("Authorization", "Bearer " + token);
		} catch (IllegalArgumentException e) {
			// URI.create rejects a malformed address with IllegalArgumentException. Turning it
			// into MoveException leaves callers one exception type to handle.
			throw new MoveException("bad_url", "The website address isn't valid.");
		}
	}

	private static HttpResponse<String> send(HttpRequest request) {
		try {
			return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new MoveException("unreachable", "Couldn't reach Falcon Hosting. Check your internet and try again.");
		} catch (InterruptedException e) {
			// Restores the interrupt flag before reporting cancelled, so code further up can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new MoveException("cancelled", "Cancelled.");
		}
	}

	private static Status status(String website, HttpResponse<String> res, String id) {
		// Null when the body is not a JSON object. A 401 is checked before the status field, so a
		// signed-out reply always surfaces as SignedOutException, whatever its body.
		JsonObject json = parse(res.body());
		if (res.statusCode() == 401) throw new TunnelAccount.SignedOutException();
		// Any reply carrying a status field is accepted regardless of HTTP code, so the panel's
		// own state carries success or failure.
		if (json != null && json.has("status")) {
			String url = text(json, "url");
			String panelUrl = text(json, "panelUrl");
			/* The server and panel addresses must be on the signed-in website's own origin. */
			if ((url != null && !TunnelAccount.sameOrigin(url, website))
					|| (panelUrl != null && !TunnelAccount.sameOrigin(panelUrl, website))) {
				throw new MoveException("bad_url", message("bad_url"));
			}
			List<String> notes = new ArrayList<>();
			if (json.has("notes") && json.get("notes").isJsonArray()) {
				for (JsonElement note : json.getAsJsonArray("notes")) notes.add(note.getAsString());
			}
			return new Status(
					id != null ? id : text(json, "id"),
					json.get("status").getAsString(),
					url,
					text(json, "server"),
					panelUrl,
					number(json, "maxBytes"),
					number(json, "pieceBytes"),
					text(json, "error"),
					notes);
		}
		// Example: a 429 whose body has error "slow_down" yields reason slow_down and its message.
		// A 500 with a plain-text body yields http_500 and the default message.
		String reason = json != null && json.has("error") ? json.get("error").getAsString() : "http_" + res.statusCode();
		throw new MoveException(reason, message(reason));
	}

	/** Plain words for a panel error reason. */
	private static String message(String reason) {
		// Any reason not listed, including http_ codes, falls to the generic retry message.
		return switch (reason) {
			case "slow_down" -> "Too many tries. Wait a few minutes.";
			case "too_big" -> "Your world is too big to send from the game.";
			case "not_found" -> "That move has gone. Start again.";
			case "out_of_order", "not_waiting", "not_ready" -> "The upload got out of step. Try again.";
			default -> "Couldn't reach Falcon Hosting. Try again.";
		};
	}

	private static String text(JsonObject o, String key) {
		// Absent keys and JSON nulls both read as Java null, which lets the origin check skip
		// addresses the panel left out.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static long number(JsonObject o, String key) {
		// Absent or null numbers read as 0.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
	}

	private static JsonObject parse(String body) {
		try {
			// Empty, non-JSON and non-object bodies all become null instead of throwing, leaving
			// the status code to choose the error reason.
			return JsonParser.parseString(body).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
