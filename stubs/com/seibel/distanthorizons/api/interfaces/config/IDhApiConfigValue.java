// Stand-in for Distant Horizons' config value API: a user value that other mods may override.
package com.seibel.distanthorizons.api.interfaces.config;

import java.util.function.Consumer;

public interface IDhApiConfigValue<T> {
    /** The API override while one is set, else the user's value. */
    T getValue();

    T getApiValue();

    T getDefaultValue();

    T getMinValue();

    T getMaxValue();

    boolean getCanBeOverrodeByApi();

    /** Sets the API override; false when the value is refused. */
    boolean setValue(T value);

    boolean clearValue();

    void addChangeListener(Consumer<T> listener);
}
