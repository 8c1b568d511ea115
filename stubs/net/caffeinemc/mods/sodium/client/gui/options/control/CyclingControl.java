// Stand-in for Sodium's older options API: a button that cycles through an enum's constants.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.minecraft.network.chat.Component;

public class CyclingControl<T extends Enum<T>> implements Control<T> {
    private final Option<T> option;
    private final T[] values;
    private final Component[] names;

    public CyclingControl(Option<T> option, Class<T> type, Component[] names) {
        this.option = option;
        this.values = type.getEnumConstants();
        this.names = names;
    }

    @Override
    public Component getValueText() {
        return names[option.getValue().ordinal()];
    }

    /** A click steps an available option to the next constant, after the last back to the first. */
    public void click() {
        if (option.isAvailable()) {
            option.setValue(values[(option.getValue().ordinal() + 1) % values.length]);
        }
    }
}
