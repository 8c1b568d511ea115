// Stand-in for Distant Horizons' API entry: its event injector, and its config API, which is set
// once DH has finished starting (see the stand-in core.DistantHorizons).
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.core.EventInjector;

public final class DhApi {
    public static IDhApiEventInjector events = new EventInjector();

    private DhApi() {
    }

    public static final class Delayed {
        public static IDhApiConfig configs;

        private Delayed() {
        }
    }
}
