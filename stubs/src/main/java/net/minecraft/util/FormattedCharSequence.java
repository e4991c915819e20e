/* Stand-in for the game's (Minecraft) line of text ready to draw. */
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");
}
