/* Stand-in for the game's profile library (com.mojang:authlib): a player's id and name. */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
