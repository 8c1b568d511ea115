// Stand-in for Sodium's older options API: a slider over a range of whole numbers.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.minecraft.network.chat.Component;

public class SliderControl implements Control<Integer> {
    private final Option<Integer> option;
    private final ControlValueFormatter formatter;

    public SliderControl(Option<Integer> option, int min, int max, int interval, ControlValueFormatter formatter) {
        this.option = option;
        this.formatter = formatter;
    }

    @Override
    public Component getValueText() {
        return formatter.format(option.getValue());
    }
}
