// Stand-in for one of Distant Horizons' float config values: a default with bounds, and an API
// override that it refuses out of bounds or while overrides are not allowed.
package com.seibel.distanthorizons.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public final class FloatConfigValue implements IDhApiConfigValue<Float> {
    private final Float defaultValue;
    private final Float minValue;
    private final Float maxValue;
    private final List<Consumer<Float>> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean canBeOverrodeByApi = true;
    private volatile Float apiValue;

    public FloatConfigValue(float defaultValue, float minValue, float maxValue) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public Float getValue() {
        Float api = apiValue;
        // The stub keeps no user value, so with no override it gives the default; Distant Horizons
        // falls back to the user's own setting instead.
        return api != null ? api : defaultValue;
    }

    @Override
    public Float getApiValue() {
        return apiValue;
    }

    @Override
    public Float getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Float getMinValue() {
        return minValue;
    }

    @Override
    public Float getMaxValue() {
        return maxValue;
    }

    @Override
    public boolean getCanBeOverrodeByApi() {
        return canBeOverrodeByApi;
    }

    public void setCanBeOverrodeByApi(boolean allowed) {
        canBeOverrodeByApi = allowed;
    }

    @Override
    public boolean setValue(Float value) {
        if (!canBeOverrodeByApi || value == null || value < minValue || value > maxValue) {
            return false;
        }
        apiValue = value;
        listeners.forEach(listener -> listener.accept(getValue()));
        return true;
    }

    @Override
    public boolean clearValue() {
        if (apiValue != null) {
            apiValue = null;
            listeners.forEach(listener -> listener.accept(getValue()));
        }
        return true;
    }

    @Override
    public void addChangeListener(Consumer<Float> listener) {
        listeners.add(listener);
    }
}
