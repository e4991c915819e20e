/* Stand-in for NeoForge's screen events: after init, the screen's listeners can be listed, added and removed. */
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        public List<GuiEventListener> getListenersList() {
            return List.copyOf(getScreen().children());
        }

        public void addListener(GuiEventListener listener) {
            // Casts to AbstractWidget, so any other listener throws ClassCastException, while
            // NeoForge's event accepts any listener.
            getScreen().addRenderableWidget((AbstractWidget) listener);
        }

        public void removeListener(GuiEventListener listener) {
            getScreen().removeWidget(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
