// Stand-in for Sodium's older options API: a binding made of a setter and a getter.
package net.caffeinemc.mods.sodium.client.gui.options.binding;

import java.util.function.BiConsumer;
import java.util.function.Function;

public class GenericBinding<S, T> implements OptionBinding<S, T> {
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;

    public GenericBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
        this.setter = setter;
        this.getter = getter;
    }

    @Override
    public void setValue(S storage, T value) {
        setter.accept(storage, value);
    }

    @Override
    public T getValue(S storage) {
        return getter.apply(storage);
    }
}
