/* Stand-in for the game's (Minecraft) set of a widget's sprites. */
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

public record WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused) {
    public ResourceLocation get(boolean isEnabled, boolean isFocused) {
        return !isEnabled ? disabled : isFocused ? enabledFocused : enabled;
    }
}
