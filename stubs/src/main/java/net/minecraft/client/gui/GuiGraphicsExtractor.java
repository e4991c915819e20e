/*
 * Stand-in for the game's (Minecraft) GUI drawing: draws into a Java2D image of the GUI size, with
 * the pose applied, and notes every text it drew and where for the stand-in game's `screen` line.
 * Sprites are drawn as tinted boxes. It is no renderer.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public final class GuiGraphicsExtractor {
    /** One text as drawn, at its place on the screen. */
    public record DrawnText(String text, int x, int y) {}

    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(AWT_FONT);
    }

    public BufferedImage image() {
        return image;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        applyPose();
        g.setColor(new Color(colour, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** A sprite, drawn as a box of its shade multiplied by the colour. */
    public void blitSprite(RenderPipeline pipeline, ResourceLocation sprite, int x, int y, int width, int height, int colour) {
        // The pipeline argument is ignored, and the shade is chosen only by whether the sprite
        // path contains disabled or highlighted, where the game draws the sprite's own texture.
        int shade = sprite.path().contains("disabled") ? 0xFF303030
                : sprite.path().contains("highlighted") ? 0xFFB0B0B0 : 0xFF707070;
        fill(x, y, x + width, y + height, ARGB.multiply(shade, colour));
        fill(x, y, x + width, y + 1, ARGB.multiply(0xFF000000 | (shade & 0xFEFEFE) >>> 1, colour));
    }

    public void drawString(Font font, String text, int x, int y, int colour) {
        if (text.isEmpty() || (colour >>> 24) == 0) return;
        applyPose();
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        // Unlike the game, each drawn text is also recorded at its pose-transformed position for
        // texts().
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y)));
        g.setColor(new Color(colour, true));
        // The font argument is ignored: text is drawn in a monospaced Java2D font with no drop
        // shadow, whereas the game draws with the given font and a shadow.
        g.drawString(text, x, y + 8);
    }

    public void drawString(Font font, Component text, int x, int y, int colour) {
        drawString(font, text.getString(), x, y, colour);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        drawString(font, text, x - font.width(text) / 2, y, colour);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        drawCenteredString(font, text.getString(), x, y, colour);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int colour) {
        drawCenteredString(font, text.text(), x, y, colour);
    }

    private void applyPose() {
        g.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
    }
}
