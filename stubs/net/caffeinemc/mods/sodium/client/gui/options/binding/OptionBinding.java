// Stand-in for Sodium's older options API: how an option reads and writes its storage.
package net.caffeinemc.mods.sodium.client.gui.options.binding;

public interface OptionBinding<S, T> {
    void setValue(S storage, T value);

    T getValue(S storage);
}
