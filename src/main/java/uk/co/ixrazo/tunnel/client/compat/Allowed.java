/*
 * Keeps the server's join allow-list: reads and flips whether it is enforced, checks a player or
 * the singleplayer host against it, and adds or removes entries. A name to add is looked up off
 * the server thread first, and the list is only changed back on the server thread. Removal works
 * on names already listed, so it needs no lookup and runs on the calling thread. Every method
 * reads the list fresh from the server's player list and keeps no state of its own.
 */
package uk.co.ixrazo.tunnel.client.compat;

import com.mojang.authlib.GameProfile;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;

/** The join allow-list (a.k.a. whitelist). */
public final class Allowed {
	private Allowed() {
	}

	/** Outcomes of {@link #allow(MinecraftServer, String)}. */
	public enum Result {
		ADDED,
		ALREADY,
		NO_ACCOUNT
	}

	/**
	 * Pairs the outcome with the name to show: for NO_ACCOUNT the name as typed, otherwise the
	 * name the lookup returned, whose case may differ, as "steve" coming back as "Steve".
	 */
	public record Added(Result result, String name) {
	}

	public static boolean isOn(MinecraftServer server) {
		return server.isUsingWhitelist();
	}

	public static void setOn(MinecraftServer server, boolean on) {
		server.setUsingWhitelist(on);
	}

	/** Display names of the allowed. */
	public static String[] names(MinecraftServer server) {
		return server.getPlayerList().getWhiteListNames();
	}

	public static boolean isHost(MinecraftServer server, GameProfile profile) {
		return server.isSingleplayerOwner(new NameAndId(profile));
	}

	public static boolean isAllowed(MinecraftServer server, GameProfile profile) {
		UserWhiteList list = server.getPlayerList().getWhiteList();
		return list.isWhiteListed(new NameAndId(profile));
	}

	/** Quietly adds the host to the allow-list, if not already on it. */
	public static void allowHost(MinecraftServer server) {
		GameProfile host = server.getSingleplayerProfile();
		// A server with no singleplayer profile has no host, so nothing changes.
		if (host == null) {
			return;
		}
		UserWhiteList list = server.getPlayerList().getWhiteList();
		NameAndId id = new NameAndId(host);
		// Checked first so an existing entry is never replaced, and a repeat call does nothing.
		if (!list.isWhiteListed(id)) {
			list.add(new UserWhiteListEntry(id));
		}
	}

	/**
	 * Adds a player by name: the name is looked up in the background, then the list is changed on
	 * the server thread.
	 */
	public static CompletableFuture<Added> allow(MinecraftServer server, String name) {
		// The lookup runs on the common fork-join pool, while the check and change run with the
		// server as executor, so the list is only touched on the server thread. If the lookup
		// throws, the future completes exceptionally and nothing is added.
		return CompletableFuture.supplyAsync(() -> server.services().nameToIdCache().get(name))
				.thenApplyAsync(found -> {
					if (found.isEmpty()) {
						return new Added(Result.NO_ACCOUNT, name);
					}
					NameAndId id = found.get();
					UserWhiteList list = server.getPlayerList().getWhiteList();
					if (list.isWhiteListed(id)) {
						return new Added(Result.ALREADY, id.name());
					}
					list.add(new UserWhiteListEntry(id));
					return new Added(Result.ADDED, id.name());
				}, server);
	}

	/** Removes an allowed player by name. Returns their display name, or null when not listed. */
	public static String remove(MinecraftServer server, String name) {
		UserWhiteList list = server.getPlayerList().getWhiteList();
		// Matches ignoring case and returns straight after the first removal, so the loop never
		// goes on over the changed list; "STEVE" removes an entry for "Steve" and returns "Steve".
		// Entries with no user are skipped.
		for (UserWhiteListEntry entry : list.getEntries()) {
			NameAndId user = entry.getUser();
			if (user != null && user.name().equalsIgnoreCase(name)) {
				list.remove(user);
				return user.name();
			}
		}
		return null;
	}
}
