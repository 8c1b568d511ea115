// Stand-in for Sodium's config API builder. It keeps what mods register, so the options screen
// (the game's side) can read it back, change values and apply them.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.resources.Identifier;

public class ConfigBuilder implements ConfigState {
    private final List<ModOptionsBuilder> mods = new ArrayList<>();
    private final List<OptionBuilder<?>> options = new ArrayList<>();

    public ModOptionsBuilder registerModOptions(String id) {
        ModOptionsBuilder mod = new ModOptionsBuilder();
        mods.add(mod);
        return mod;
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public OptionBuilder<Boolean> createBooleanOption(Identifier id) {
        return create(id);
    }

    public <E extends Enum<E>> OptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return create(id);
    }

    public OptionBuilder<Integer> createIntegerOption(Identifier id) {
        return create(id);
    }

    private <V> OptionBuilder<V> create(Identifier id) {
        OptionBuilder<V> option = new OptionBuilder<>(id, this);
        options.add(option);
        return option;
    }

    public List<ModOptionsBuilder> getMods() {
        return mods;
    }

    @SuppressWarnings("unchecked")
    public <V> OptionBuilder<V> getOption(Identifier id) {
        return (OptionBuilder<V>) options.stream().filter(o -> o.getId().equals(id)).findFirst().orElseThrow();
    }

    @Override
    public boolean readBooleanOption(Identifier id) {
        return this.<Boolean>getOption(id).getValue();
    }

    /** Applies as the screen's Apply button: each changed option through its binding, each distinct storage handler once, then the apply hooks. */
    public void applyChanges() {
        List<OptionBuilder<?>> changed = options.stream().filter(OptionBuilder::hasChanged).toList();
        Set<Runnable> storageHandlers = new LinkedHashSet<>();
        for (OptionBuilder<?> option : changed) {
            option.applyChanges();
            storageHandlers.add(option.storageHandler);
        }
        storageHandlers.forEach(Runnable::run);
        for (OptionBuilder<?> option : changed) {
            option.applyHook.accept(this);
        }
    }
}
