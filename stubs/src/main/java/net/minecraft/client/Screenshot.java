/* Stand-in for the game's (Minecraft) screenshots: writes the last frame as a PNG under screenshots/. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    /**
     * Ignores downscale and writes full size, unlike the game, which shrinks the image by it.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(target.image(), "png", file);
            callback.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException e) {
            callback.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }
}
