/*
 * Stand-in for the game's (Minecraft) screen: a title and widgets laid out by init at the GUI size,
 * ticked each client tick and drawn into the frame; Escape calls onClose.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens the screen at a size: lays out its widgets, then the loaders' screen-init events fire. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
        init();
        minecraft.afterScreenInit(this);
    }

    public <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public void removeWidget(GuiEventListener widget) {
        renderables.remove(widget);
        children.remove(widget);
        if (focused == widget) setFocused(null);
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** The drawn widgets, in the order they were added. */
    public List<AbstractWidget> renderables() {
        return renderables;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void tick() {}

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
