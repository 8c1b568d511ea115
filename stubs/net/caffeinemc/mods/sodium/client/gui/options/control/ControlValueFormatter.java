// Stand-in for Sodium's value formatter, shared by its older and current options APIs.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.minecraft.network.chat.Component;

public interface ControlValueFormatter {
    Component format(int value);

    static ControlValueFormatter percentage() {
        return value -> Component.literal(value + "%");
    }
}
