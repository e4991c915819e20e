/* Stand-in for Fabric API's screen access: a live list of a screen's widgets. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** Adding or removing through the list adds or removes the widget on the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            @Override
            public AbstractWidget get(int index) {
                return screen.renderables().get(index);
            }

            @Override
            public int size() {
                return screen.renderables().size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                screen.addRenderableWidget(widget);
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = get(index);
                screen.removeWidget(widget);
                return widget;
            }
        };
    }
}
