/* Stand-in for the game's (Minecraft) version record. */
package net.minecraft;

public record WorldVersion(String name) {
}
