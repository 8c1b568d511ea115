// Stand-in for Sodium's config API: the pending option values, as the options screen holds them.
package net.caffeinemc.mods.sodium.api.config;

import net.minecraft.resources.Identifier;

public interface ConfigState {
    boolean readBooleanOption(Identifier id);
}
