/*
 * Base for the mod's screens. Subclasses supply drawText, which runs after Screen's own rendering
 * so their text lies over the widgets, and closing goes back to the parent screen given at
 * construction.
 */
package uk.co.ixrazo.tunnel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import uk.co.ixrazo.tunnel.client.compat.Draw;
import uk.co.ixrazo.tunnel.client.compat.Mc;

/**
 * The base of the Falcon Tunnel screens: shared colours and sizes, text drawn
 * after the widgets, and closing back to the parent screen.
 */
abstract class TunnelScreen extends Screen {

    /** Secondary text. */
    protected static final int GREY = 0xFFA0A0A0;

    /** Main text. */
    protected static final int WHITE = 0xFFFFFFFF;

    /** Errors. */
    protected static final int RED = 0xFFFF5555;

    /** Highlighted text. */
    protected static final int AQUA = 0xFF55FFFF;

    protected static final int COLUMN_WIDTH = 220;

    protected static final int BUTTON_HEIGHT = 20;

    /** The height of one row: a button and the space below it. */
    protected static final int ROW = 24;

    /** The height of one line of text. */
    protected static final int LINE = 10;

    /** The done button's distance from the window's bottom. */
    protected static final int DONE_FROM_BOTTOM = 28;

    /**
     * The screen that onClose() returns to.
     */
    protected final Screen parent;

    protected TunnelScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Draw the screen's text, after the widgets have been drawn. */
    protected abstract void drawText(Draw draw);

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; drawing the text before them would hide it under the widgets.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // A new Draw is made each frame around that frame's graphics.
        drawText(new Draw(graphics));
    }

    @Override
    public void onClose() {
        // Goes back to the parent instead of Screen's default close.
        Mc.setScreen(parent);
    }
}
