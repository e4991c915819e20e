/* Stand-in for the game's (Minecraft) command source, the type NeoForge's client commands are built for. */
package net.minecraft.commands;

public interface CommandSourceStack {
}
