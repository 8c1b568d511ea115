/*
 * Client entry point that loads BRD's config first and then starts the DH bridge, but only when
 * the distanthorizons mod is loaded. If the bridge fails, the error is logged and the rest of the
 * mod keeps working.
 */
package com.dalvirio.betterrenderdistance;

import com.dalvirio.betterrenderdistance.compat.distanthorizons.BRDDistantHorizonsCompat;
import com.dalvirio.betterrenderdistance.config.BRDConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BetterRenderDistanceClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("BetterRenderDistance");

    @Override
    public void onInitializeClient() {
        BRDConfig.load();
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            // LinkageError is caught along with RuntimeException because the bridge refers to DH
            // API classes, and those references resolve only when first used here.
            try {
                BRDDistantHorizonsCompat.init();
            } catch (RuntimeException | LinkageError error) {
                LOGGER.warn("Could not initialize Distant Horizons compatibility; BRD will continue without it.", error);
            }
        }
    }
}
