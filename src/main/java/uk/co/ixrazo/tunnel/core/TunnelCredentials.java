/*
 * Holds one stored account token, the account's display name and the website it was issued for,
 * and moves them to and from a pretty-printed JSON file. load never throws: a missing, unreadable
 * or malformed file yields the all-empty value. save creates parent directories, writes the three
 * fields, then narrows permissions. accountFor hands the token out only when the website asked
 * about matches the stored website after both are normalised.
 */
package uk.co.ixrazo.tunnel.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last Falcon Hosting account the player signed in to, kept in its own file.
 *
 * <p>The file is written with owner-only permissions where the filesystem allows.
 *
 * <p>The stored entry is bound to one website. If the player asks for a token for a different
 * site, none is offered.
 */
public record TunnelCredentials(String account, String accountName, String accountWebsite) {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel");

	/** A signed-out state, for callers that want an empty value rather than nullable fields. */
	public static TunnelCredentials empty() {
		return new TunnelCredentials("", "", "");
	}

	/**
	 * The token to offer to {@code website}, or an empty string if none is held for it.
	 *
	 * <p>Websites are compared after trimming whitespace and trailing slashes.
	 */
	public String accountFor(String website) {
		// Both sides go through normal, so a site written with spaces or a trailing slash matches
		// the same site without them. An empty token returns empty even when the websites match.
		if (account.isEmpty() || !normal(accountWebsite).equals(normal(website))) return "";
		return account;
	}

	/** Set or replace the account token, together with who it belongs to. */
	public TunnelCredentials withAccount(String accountToken, String name, String website) {
		// Null arguments become empty strings, so a record built here never holds null fields.
		return new TunnelCredentials(orEmpty(accountToken), orEmpty(name), orEmpty(website));
	}

	/** Load from disk, or an empty value if the file is missing or unreadable. */
	public static TunnelCredentials load(Path file) {
		try {
			// A missing file is the ordinary signed-out case, so it returns empty without logging.
			if (!Files.exists(file)) return empty();
			JsonObject json = TunnelConfig.readJson(file);
			return new TunnelCredentials(
					TunnelConfig.getString(json, "account"),
					TunnelConfig.getString(json, "accountName"),
					TunnelConfig.getString(json, "accountWebsite"));
		} catch (IOException | RuntimeException e) {
			// Runtime exceptions from reading or parsing land here too, so a corrupt file is
			// logged and treated as signed out instead of stopping the caller.
			LOG.warn("Couldn't read {}: {}", file, e.toString());
			return empty();
		}
	}

	/** Write to disk, restricted to the owner where the filesystem allows. */
	public void save(Path file) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("account", account);
		json.addProperty("accountName", accountName);
		json.addProperty("accountWebsite", accountWebsite);
		// Parent directories are created first so a first save into a fresh folder succeeds.
		Files.createDirectories(file.getParent());
		Files.writeString(file, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
		try {
			// On filesystems without POSIX attributes this throws UnsupportedOperationException,
			// and the file keeps its default permissions.
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
		} catch (UnsupportedOperationException ignored) {
			// Not a POSIX filesystem.
		}
	}

	private static String normal(String url) {
		// Strips a whole run of trailing slashes, so "a//" becomes "a". Null becomes empty.
		return url == null ? "" : url.trim().replaceAll("/+$", "");
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}
}
