// Stand-in for Distant Horizons' config API.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

public interface IDhApiConfig {
    IDhApiGraphicsConfig graphics();
}
