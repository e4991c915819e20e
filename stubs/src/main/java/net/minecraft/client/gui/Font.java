/* Stand-in for the game's (Minecraft) font: a fixed advance of 6 pixels a character. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    public static final int ADVANCE = 6;

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / ADVANCE)));
    }

    /** The text wrapped at spaces into lines no wider than the width. */
    public List<FormattedCharSequence> split(Component text, int width) {
        int max = Math.max(1, width / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > max) {
                    if (line.length() > 0) {
                        lines.add(new FormattedCharSequence(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(new FormattedCharSequence(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    lines.add(new FormattedCharSequence(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(new FormattedCharSequence(line.toString()));
        }
        return lines;
    }
}
