/* Stand-in for the game's (Minecraft) allow-list entry. */
package net.minecraft.server.players;

public final class UserWhiteListEntry {
    private final NameAndId user;

    public UserWhiteListEntry(NameAndId user) {
        this.user = user;
    }

    public NameAndId getUser() {
        return user;
    }
}
