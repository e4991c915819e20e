/* Stand-in for the game's (Minecraft) chat colours and formats. */
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA(0x00AAAA), GRAY(0xAAAAAA), RED(0xFF5555), AQUA(0x55FFFF), GREEN(0x55FF55), WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
