/* Stand-in for the game's (Minecraft) cycle button: reads "Name: Value" and steps to the next value when pressed. */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class CycleButton<T> extends Button {
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> label;
    private final Function<T, Tooltip> tooltip;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> builder, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name, button -> {}, DEFAULT_NARRATION);
        this.name = name;
        this.values = builder.values;
        this.label = builder.label;
        this.tooltip = builder.tooltip;
        this.onValueChange = onValueChange;
        show(builder.initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> label, T initial) {
        return new Builder<>(label, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return builder((Boolean on) -> on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF, initial)
                .withValues(true, false);
    }

    public T getValue() {
        return value;
    }

    @Override
    public void onClick() {
        if (!active) return;
        // Always steps forward to the next value, wrapping at the end, whereas the game's cycle
        // button steps back on a Shift-press.
        T next = values.get((values.indexOf(value) + 1) % values.size());
        show(next);
        onValueChange.onValueChange(this, next);
    }

    private void show(T shown) {
        value = shown;
        setMessage(Component.empty().append(name).append(": ").append(label.apply(shown)));
        if (tooltip != null) setTooltip(tooltip.apply(shown));
    }

    public static final class Builder<T> {
        private final Function<T, Component> label;
        private final T initial;
        private List<T> values;
        private Function<T, Tooltip> tooltip;

        private Builder(Function<T, Component> label, T initial) {
            this.label = label;
            this.initial = initial;
            this.values = List.of(initial);
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, this, onValueChange);
        }
    }
}
