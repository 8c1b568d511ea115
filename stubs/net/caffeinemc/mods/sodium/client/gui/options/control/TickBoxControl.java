// Stand-in for Sodium's older options API: a tick box.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.minecraft.network.chat.Component;

public class TickBoxControl implements Control<Boolean> {
    private final Option<Boolean> option;

    public TickBoxControl(Option<Boolean> option) {
        this.option = option;
    }

    @Override
    public Component getValueText() {
        return Component.literal(option.getValue() ? "On" : "Off");
    }

    /** A click toggles an available option. */
    public void click() {
        if (option.isAvailable()) {
            option.setValue(!option.getValue());
        }
    }
}
