/* Stand-in for the game's (Minecraft) world creation: a name box, Create New World and Cancel. */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Has only a name box and two buttons, and Create opens the world by that name at once; the game's
 * screen also sets game mode, difficulty and world options.
 */
public class CreateWorldScreen extends Screen {
    private final Runnable onClose;
    private String name = "New World";

    private CreateWorldScreen(Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(onClose));
    }

    @Override
    protected void init() {
        EditBox box = new EditBox(font, width / 2 - 100, 60, 200, 20, Component.translatable("selectWorld.enterName"));
        box.setHint(Component.translatable("selectWorld.enterName"));
        box.setValue(name);
        box.setResponder(value -> name = value);
        addRenderableWidget(box);
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"),
                b -> minecraft.openWorld(name.isBlank() ? "New World" : name.trim()))
                .bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        onClose.run();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFFFF);
    }
}
