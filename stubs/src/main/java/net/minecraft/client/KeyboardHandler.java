/* Stand-in for the game's (Minecraft) clipboard access: what is copied is kept and printed as [clipboard]. */
package net.minecraft.client;

public final class KeyboardHandler {
    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
