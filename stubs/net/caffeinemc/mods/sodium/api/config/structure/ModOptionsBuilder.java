// Stand-in for Sodium's config API: one mod's entry in the options screen.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class ModOptionsBuilder {
    private final List<OptionPageBuilder> pages = new ArrayList<>();
    private String name;
    private Identifier icon;

    public ModOptionsBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ModOptionsBuilder setNonTintedIcon(Identifier icon) {
        this.icon = icon;
        return this;
    }

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        pages.add(page);
        return this;
    }

    public String getName() {
        return name;
    }

    public Identifier getIcon() {
        return icon;
    }

    public List<OptionPageBuilder> getPages() {
        return pages;
    }
}
