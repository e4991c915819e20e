/* Stand-in for the game's (Minecraft) link confirmation: Open hands the link to the browser, Copy to the clipboard, Cancel goes back. */
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen back;
    private final URI uri;

    private ConfirmLinkScreen(Screen back, URI uri) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.back = back;
        this.uri = uri;
    }

    /**
     * The trusted flag is ignored and the title is always the trusted one, whereas the game picks
     * its title and warning by that flag.
     */
    public static void confirmLinkNow(Screen back, URI uri, boolean trusted) {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(back, uri));
    }

    @Override
    protected void init() {
        int x = width / 2 - 155;
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), b -> {
            minecraft.openBrowser(uri);
            onClose();
        }).bounds(x, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chat.copy"), b -> {
            minecraft.keyboardHandler.setClipboard(uri.toString());
            onClose();
        }).bounds(x + 105, y, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(x + 210, y, 100, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.drawCenteredString(font, uri.toString(), width / 2, 90, 0xFFA0A0A0);
    }
}
