// Stand-in for Sodium's older options API: a named page of option groups.
package net.caffeinemc.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import net.minecraft.network.chat.Component;

public class OptionPage {
    private final Component name;
    private final ImmutableList<OptionGroup> groups;

    public OptionPage(Component name, ImmutableList<OptionGroup> groups) {
        this.name = name;
        this.groups = groups;
    }

    public Component getName() {
        return name;
    }

    public ImmutableList<OptionGroup> getGroups() {
        return groups;
    }
}
