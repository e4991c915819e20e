/* Stand-in for the game's (Minecraft) loading overlay; the stand-in game never shows one. */
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
