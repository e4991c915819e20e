/* Stand-in for the game's (Minecraft) window contents: the open screen and the chat. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.chat.ChatListener;

public final class Gui {
    private final Minecraft minecraft;
    private final ChatListener chat = new ChatListener();
    private volatile Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Opens a screen at the GUI size; no screen outside a world means the title screen. */
    public void setScreen(Screen next) {
        if (next == null && !minecraft.hasSingleplayerServer()) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(minecraft, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
    }

    public Screen screen() {
        return screen;
    }

    /** The stand-in game never shows a loading overlay. */
    public Overlay overlay() {
        return null;
    }

    public ChatListener chatListener() {
        return chat;
    }
}
