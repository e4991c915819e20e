/* Stand-in for the game's (Minecraft) allow list (whitelist), keyed by player id. */
package net.minecraft.server.players;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UserWhiteList {
    private final Map<UUID, UserWhiteListEntry> entries = new ConcurrentHashMap<>();

    public boolean isWhiteListed(NameAndId user) {
        return entries.containsKey(user.id());
    }

    /**
     * Kept in memory only; the game's list is backed by whitelist.json and saves it on each
     * change.
     */
    public void add(UserWhiteListEntry entry) {
        entries.put(entry.getUser().id(), entry);
    }

    public void remove(NameAndId user) {
        entries.remove(user.id());
    }

    public Collection<UserWhiteListEntry> getEntries() {
        return List.copyOf(entries.values());
    }

    public String[] getUserList() {
        return entries.values().stream().map(e -> e.getUser().name()).toArray(String[]::new);
    }
}
