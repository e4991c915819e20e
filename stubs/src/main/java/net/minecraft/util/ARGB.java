/* Stand-in for the game's (Minecraft) colour helpers. */
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int color(float alpha, int rgb) {
        return Math.round(alpha * 255.0f) << 24 | rgb & 0xFFFFFF;
    }

    public static int white(float alpha) {
        return color(alpha, 0xFFFFFF);
    }

    /** Each channel multiplied, as a tint does. */
    public static int multiply(int a, int b) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            out |= ((a >>> shift & 0xFF) * (b >>> shift & 0xFF) / 255) << shift;
        }
        return out;
    }
}
