/* Stand-in for the game's (Minecraft) title screen, shown when no world is open. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

/**
 * Offers only world creation and quitting; the game's title screen also has singleplayer,
 * multiplayer and options buttons.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"),
                b -> CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(this)))
                .bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 30, 0xFFFFFFFF);
    }
}
