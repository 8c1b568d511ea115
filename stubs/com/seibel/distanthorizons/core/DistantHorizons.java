// Stand-in for Distant Horizons' start-up: once it has finished, its config API is ready and the
// after-init event fires. Only the overdraw prevention radius is kept.
package com.seibel.distanthorizons.core;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterDhInitEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public final class DistantHorizons implements IDhApiConfig, IDhApiGraphicsConfig {
    private final FloatConfigValue overdrawPreventionRadius = new FloatConfigValue(0.4F, 0.0F, 1.0F);

    private DistantHorizons() {
    }

    public static void finishInit() {
        DhApi.Delayed.configs = new DistantHorizons();
        ((EventInjector) DhApi.events).fireOneTimeEvent(DhApiAfterDhInitEvent.class, new DhApiEventParam<Void>(null));
    }

    @Override
    public IDhApiGraphicsConfig graphics() {
        return this;
    }

    @Override
    public IDhApiConfigValue<Float> overdrawPreventionRadius() {
        return overdrawPreventionRadius;
    }
}
