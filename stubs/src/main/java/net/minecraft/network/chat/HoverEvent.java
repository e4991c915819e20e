/* Stand-in for the game's (Minecraft) hover actions on chat text. */
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
