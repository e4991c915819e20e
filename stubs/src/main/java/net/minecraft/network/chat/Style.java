/* Stand-in for the game's (Minecraft) text style: colour, underline, click and hover actions. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Has only four fields; the game's style also has bold, italic and font.
 */
public record Style(Integer color, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, null, null);

    public Style withColor(ChatFormatting format) {
        return new Style(format.getColor(), underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, value, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, underlined, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, underlined, clickEvent, event);
    }
}
