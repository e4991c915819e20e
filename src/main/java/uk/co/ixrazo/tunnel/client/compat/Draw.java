/*
 * Holds one draw context and forwards text and fill calls to it, so callers draw through this
 * object rather than through the context directly; the only added logic is centeredScaled, which
 * wraps a centred draw in a temporary transform.
 */
package uk.co.ixrazo.tunnel.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

// Thin wrapper over the draw context's text and fill calls.
@Environment(EnvType.CLIENT)
public final class Draw {
    /**
     * Fixed at construction; every call draws into this same context.
     */
    private final GuiGraphicsExtractor graphics;

    public Draw(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    public void centered(Font font, Component text, int x, int y, int colour) {
        graphics.drawCenteredString(font, text, x, y, colour);
    }

    public void centered(Font font, FormattedCharSequence text, int x, int y, int colour) {
        graphics.drawCenteredString(font, text, x, y, colour);
    }

    public void centered(Font font, String text, int x, int y, int colour) {
        graphics.drawCenteredString(font, text, x, y, colour);
    }

    public void text(Font font, Component text, int x, int y, int colour) {
        graphics.drawString(font, text, x, y, colour);
    }

    public void text(Font font, String text, int x, int y, int colour) {
        graphics.drawString(font, text, x, y, colour);
    }

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        graphics.fill(x1, y1, x2, y2, colour);
    }

    // Draws text centred on (x, y), scaled about that point.
    public void centeredScaled(Font font, String text, int x, int y, float scale, int colour) {
        // Pushing before and popping after confines the translate and scale to this one string, so
        // later draws keep their normal size and position.
        graphics.pose().pushMatrix();
        // Translating before scaling keeps the offset unscaled: at scale 2 and x = 100 the text
        // lands at 100, whereas scaling first would move it to 200.
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        // Drawing centred at the origin makes the scale grow the text outward from (x, y) in every
        // direction.
        centered(font, text, 0, 0, colour);
        graphics.pose().popMatrix();
    }
}
