/*
 * Holds one draw context and forwards text and fill calls to it, so callers draw through this
 * object rather than through the context directly; the only added logic is centeredScaled, which
 * wraps a centred draw in a temporary transform.
 */
package uk.co.ixrazo.tunnel.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

// Thin wrapper over the draw context's text and fill calls.
@Environment(EnvType.CLIENT)
public final class Draw {
    /**
     * Fixed at construction; every call draws into this same context.
     */
    private final class_332 graphics;

    public Draw(class_332 graphics) {
        this.graphics = graphics;
    }

    public void centered(class_327 font, class_2561 text, int x, int y, int colour) {
        graphics.method_27534(font, text, x, y, colour);
    }

    public void centered(class_327 font, class_5481 text, int x, int y, int colour) {
        graphics.method_35719(font, text, x, y, colour);
    }

    public void centered(class_327 font, String text, int x, int y, int colour) {
        graphics.method_25300(font, text, x, y, colour);
    }

    public void text(class_327 font, class_2561 text, int x, int y, int colour) {
        graphics.method_27535(font, text, x, y, colour);
    }

    public void text(class_327 font, String text, int x, int y, int colour) {
        graphics.method_25303(font, text, x, y, colour);
    }

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        graphics.method_25294(x1, y1, x2, y2, colour);
    }

    // Draws text centred on (x, y), scaled about that point.
    public void centeredScaled(class_327 font, String text, int x, int y, float scale, int colour) {
        // Pushing before and popping after confines the translate and scale to this one string, so
        // later draws keep their normal size and position.
        graphics.method_51448().pushMatrix();
        // Translating before scaling keeps the offset unscaled: at scale 2 and x = 100 the text
        // lands at 100, whereas scaling first would move it to 200.
        graphics.method_51448().translate(x, y);
        graphics.method_51448().scale(scale, scale);
        // Drawing centred at the origin makes the scale grow the text outward from (x, y) in every
        // direction.
        centered(font, text, 0, 0, colour);
        graphics.method_51448().popMatrix();
    }
}
