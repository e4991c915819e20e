/* Stand-in for the game's (Minecraft) text contents: what a component says before its siblings. */
package net.minecraft.network.chat;

public interface ComponentContents {
    String resolve();
}
