// Stand-in for Sodium's older options API: an option's performance impact label.
package net.caffeinemc.mods.sodium.client.gui.options;

public enum OptionImpact {
    LOW
}
