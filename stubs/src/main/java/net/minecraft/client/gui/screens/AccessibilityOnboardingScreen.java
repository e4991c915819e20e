/* Stand-in for the game's (Minecraft) first-start accessibility screen; the stand-in game starts on the title screen. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.translatable("accessibility.onboarding.screen.title"));
    }
}
