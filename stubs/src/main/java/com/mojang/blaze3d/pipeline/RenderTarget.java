/* Stand-in for the game's (Minecraft) main render target: the image of the last drawn frame. */
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public final class RenderTarget {
    private volatile BufferedImage image;

    public RenderTarget(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
