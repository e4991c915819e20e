/* Stand-in for the game's (Minecraft) renderer: holds the main render target the frames go into. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public final class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        this.mainRenderTarget = new RenderTarget(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
