/* Stand-in for the game's (Minecraft) server services: the name-to-id lookup. */
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
