// Stand-in for Sodium's older options API: where options keep their values; saved once per Apply.
package net.caffeinemc.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
    T getData();

    void save();
}
