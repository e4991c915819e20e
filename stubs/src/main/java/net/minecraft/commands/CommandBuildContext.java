/* Stand-in for the game's (Minecraft) registries handed to command registration; the stand-in has none. */
package net.minecraft.commands;

public interface CommandBuildContext {
}
