// Stand-in for Sodium's older video settings screen: the pages it shows and its Apply button.
package net.caffeinemc.mods.sodium.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.gui.options.OptionGroup;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SodiumOptionsGUI extends Screen {
    private final List<OptionPage> pages = new ArrayList<>();

    public SodiumOptionsGUI(Screen prevScreen) {
        super(Component.literal("Sodium Options"));
    }

    public List<OptionPage> getPages() {
        return pages;
    }

    /** As the Apply button: applyChanges() on each changed option, then save() on each storage once. */
    public void applyChanges() {
        Set<OptionStorage<?>> dirty = new LinkedHashSet<>();
        for (OptionPage page : pages) {
            for (OptionGroup group : page.getGroups()) {
                for (Option<?> option : group.getOptions()) {
                    if (option.hasChanged()) {
                        option.applyChanges();
                        dirty.add(option.getStorage());
                    }
                }
            }
        }
        dirty.forEach(OptionStorage::save);
    }
}
