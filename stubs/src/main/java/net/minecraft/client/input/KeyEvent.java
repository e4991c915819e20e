/* Stand-in for the game's (Minecraft) key press. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ENTER = 257;
}
