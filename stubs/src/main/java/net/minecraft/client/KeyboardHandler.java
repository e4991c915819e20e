/* Stand-in for the game's (Minecraft) clipboard: what is copied is printed as [clipboard]. */
package net.minecraft.client;

public final class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("[clipboard] " + text);
    }
}
