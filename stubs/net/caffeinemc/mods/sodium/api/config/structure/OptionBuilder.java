// Stand-in for Sodium's config API option builders (boolean, enum and integer alike). It keeps the
// option's pending value as the options screen does until Apply; it draws no tooltip, default
// button or slider, so it keeps none of them.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatter;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class OptionBuilder<V> {
    private final Identifier id;
    private final ConfigState state;
    private Component name;
    private Consumer<V> setter;
    private Supplier<V> getter;
    Runnable storageHandler;
    Consumer<ConfigState> applyHook = s -> { };
    private Predicate<ConfigState> enabledProvider = s -> true;
    private Function<V, Component> elementNameProvider;
    private ControlValueFormatter formatter;
    private V pending;

    OptionBuilder(Identifier id, ConfigState state) {
        this.id = id;
        this.state = state;
    }

    public OptionBuilder<V> setName(Component name) {
        this.name = name;
        return this;
    }

    public OptionBuilder<V> setTooltip(Component tooltip) {
        return this;
    }

    public OptionBuilder<V> setDefaultValue(V defaultValue) {
        return this;
    }

    public OptionBuilder<V> setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = setter;
        this.getter = getter;
        return this;
    }

    public OptionBuilder<V> setStorageHandler(Runnable storageHandler) {
        this.storageHandler = storageHandler;
        return this;
    }

    public OptionBuilder<V> setApplyHook(Consumer<ConfigState> applyHook) {
        this.applyHook = applyHook;
        return this;
    }

    /**
     * The dependencies are ignored here because isEnabled runs the predicate afresh on each call;
     * Sodium uses them to know when to check the option again.
     */
    public OptionBuilder<V> setEnabledProvider(Predicate<ConfigState> provider, Identifier... dependencies) {
        this.enabledProvider = provider;
        return this;
    }

    public OptionBuilder<V> setElementNameProvider(Function<V, Component> provider) {
        this.elementNameProvider = provider;
        return this;
    }

    public OptionBuilder<V> setRange(int min, int max, int step) {
        return this;
    }

    public OptionBuilder<V> setValueFormatter(ControlValueFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    public Identifier getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    /** The pending value, or the bound one while nothing is pending. */
    public V getValue() {
        return pending != null ? pending : getter.get();
    }

    public void setValue(V value) {
        pending = value;
    }

    public boolean isEnabled() {
        return enabledProvider.test(state);
    }

    /** The value as the screen shows it. */
    public String getValueText() {
        if (elementNameProvider != null) {
            return elementNameProvider.apply(getValue()).getString();
        }
        if (formatter != null) {
            return formatter.format((Integer) getValue()).getString();
        }
        return String.valueOf(getValue());
    }

    boolean hasChanged() {
        return pending != null && !pending.equals(getter.get());
    }

    void applyChanges() {
        setter.accept(pending);
        pending = null;
    }
}
