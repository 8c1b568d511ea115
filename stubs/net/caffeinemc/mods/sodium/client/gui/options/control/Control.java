// Stand-in for Sodium's older options API: the widget that shows and changes an option.
package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.minecraft.network.chat.Component;

public interface Control<T> {
    /** The option's pending value as the widget shows it. */
    Component getValueText();
}
