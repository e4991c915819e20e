/* Stand-in for the game's (Minecraft) social interactions screen: the players in the world, and Done. */
package net.minecraft.client.gui.screens.social;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lists only names from the integrated server's player list, so none outside singleplayer; the
 * game's screen adds tabs, search and hide buttons.
 */
public class SocialInteractionsScreen extends Screen {
    private final Screen back;

    public SocialInteractionsScreen(Screen back) {
        super(Component.translatable("gui.socialInteractions.title"));
        this.back = back;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFFFF);
        int y = 40;
        if (minecraft.getSingleplayerServer() == null) return;
        for (ServerPlayer player : minecraft.getSingleplayerServer().getPlayerList().getPlayers()) {
            graphics.drawCenteredString(font, player.getGameProfile().name(), width / 2, y, 0xFFFFFFFF);
            y += 12;
        }
    }
}
