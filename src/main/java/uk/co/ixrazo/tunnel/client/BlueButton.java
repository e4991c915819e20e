/*
 * Draws the stock button sprites multiplied by a blue colour that lightens on hover, then draws
 * the label. Press handling is left to the parent class.
 */
package uk.co.ixrazo.tunnel.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Button whose colour matches the dialog.
 *
 * The vanilla button sprites are drawn tinted blue, so the button art of the resource pack
 * in use still shows through.
 */
@Environment(EnvType.CLIENT)
public final class BlueButton extends Button {

	/**
	 * Plain RGB with no alpha; the widget's alpha is added when the button is drawn.
	 */
	private static final int BLUE = 0x5C8DFF;
	private static final int BLUE_HOVERED = 0x8DB0FF;

	public BlueButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
		super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
	}

	private static final WidgetSprites SPRITES = new WidgetSprites(sprite("widget/button"),
					sprite("widget/button_disabled"),
					sprite("widget/button_highlighted"));

	private int tint() {
		// An inactive button gets a white tint, so its disabled sprite keeps its own colours.
		if (!active) {
			return 0xFFFFFF;
		}
		return isHoveredOrFocused() ? BLUE_HOVERED : BLUE;
	}

	private static ResourceLocation sprite(String path) {
		return ResourceLocation.withDefaultNamespace(path);
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The tint is combined with the widget's alpha before the sprite is drawn.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SPRITES.get(active, isHoveredOrFocused()),
				getX(), getY(), getWidth(), getHeight(),
				ARGB.color(alpha, tint()));

		// White label, grey when disabled, with the widget's alpha.
		int textColour = (active ? 0xFFFFFF : 0xA0A0A0)
				| Mth.ceil(alpha * 255.0f) << 24;
		// An alpha of 1.0 gives 255 in the top byte, so an active label is 0xFFFFFFFF.
		renderString(graphics, Minecraft.getInstance().font, textColour);
	}
}
