/* Stand-in for the game's (Minecraft) click actions on chat text. */
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}
}
