/* Stand-in for the game's (Minecraft) element of a screen that takes input and focus. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    void setFocused(boolean focused);

    boolean isFocused();
}
