/*
 * Stand-in for the game's (Minecraft) pause menu in a singleplayer world: Back to Game, two half
 * rows, Open to LAN and Player Reporting at full width, and Save and Quit.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
                .bounds(x, y, 204, 20).build());
        // The stand-in game has no advancements or statistics, so these stay inactive.
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), b -> {})
                .bounds(x, y + 24, 98, 20).build()).active = false;
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), b -> {})
                .bounds(x + 106, y + 24, 98, 20).build()).active = false;
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"),
                b -> minecraft.publishToLan()).bounds(x, y + 48, 204, 20).build())
                .active = !minecraft.getSingleplayerServer().isPublished();
        addRenderableWidget(Button.builder(Component.translatable("menu.playerReporting"),
                b -> minecraft.gui.setScreen(new SocialInteractionsScreen(this))).bounds(x, y + 72, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), b -> minecraft.leaveWorld())
                .bounds(x, y + 96, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 40, 0xFFFFFFFF);
    }
}
