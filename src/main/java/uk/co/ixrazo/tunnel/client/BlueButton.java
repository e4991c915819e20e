/*
 * Draws the stock button sprites multiplied by a blue colour that lightens on hover, then draws
 * the label. Press handling is left to the parent class.
 */
package uk.co.ixrazo.tunnel.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_8666;
import net.minecraft.class_9848;

/**
 * Button whose colour matches the dialog.
 *
 * The vanilla button sprites are drawn tinted blue, so the button art of the resource pack
 * in use still shows through.
 */
@Environment(EnvType.CLIENT)
public final class BlueButton extends class_4185 {

	/**
	 * Plain RGB with no alpha; the widget's alpha is added when the button is drawn.
	 */
	private static final int BLUE = 0x5C8DFF;
	private static final int BLUE_HOVERED = 0x8DB0FF;

	public BlueButton(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
		super(x, y, width, height, message, onPress, class_4185.field_40754);
	}

	private static final class_8666 SPRITES = new class_8666(sprite("widget/button"),
					sprite("widget/button_disabled"),
					sprite("widget/button_highlighted"));

	private int tint() {
		// An inactive button gets a white tint, so its disabled sprite keeps its own colours.
		if (!field_22763) {
			return 0xFFFFFF;
		}
		return method_25367() ? BLUE_HOVERED : BLUE;
	}

	private static class_2960 sprite(String path) {
		return class_2960.method_60656(path);
	}

	@Override
	protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// The tint is combined with the widget's alpha field_22765 before the sprite is drawn.
		graphics.method_52707(class_10799.field_56883, SPRITES.method_52729(field_22763, method_25367()),
				method_46426(), method_46427(), method_25368(), method_25364(),
				class_9848.method_71346(field_22765, tint()));

		// White label, grey when disabled, with the widget's alpha.
		int textColour = (field_22763 ? 0xFFFFFF : 0xA0A0A0)
				| class_3532.method_15386(field_22765 * 255.0f) << 24;
		// An alpha of 1.0 gives 255 in the top byte, so an active label is 0xFFFFFFFF.
		method_48589(graphics, class_310.method_1551().field_1772, textColour);
	}
}
