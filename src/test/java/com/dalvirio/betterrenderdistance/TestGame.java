/*
 * Readies the game for one test: sets the Fabric game directory, adds each named mod, sizes the
 * main render target to 1920 by 1080, then starts the mod on a new Sodium config builder and
 * returns that builder for the test to read and apply.
 */
package com.dalvirio.betterrenderdistance;

import com.dalvirio.betterrenderdistance.example.GameExample;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.core.FloatConfigValue;

import java.nio.file.Path;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** Sets up the stand-in game for one test class's JVM and starts the mod as the example does. */
final class TestGame {
    private TestGame() {
    }

    static ConfigBuilder start(Path gameDir, String... mods) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String mod : mods) {
            FabricLoader.getInstance().addMod(mod, "test");
        }
        Minecraft.getInstance().gameRenderer.mainRenderTarget().resize(1920, 1080);
        ConfigBuilder sodium = new ConfigBuilder();
        GameExample.startMod(sodium);
        return sodium;
    }

    static void tick(int times) {
        for (int i = 0; i < times; i++) {
            Minecraft.getInstance().tick();
        }
    }

    static FloatConfigValue overdrawRadius() {
        // Delayed.configs stays null until DistantHorizons.finishInit runs, so call this only
        // after that; the cast holds because that config hands back its FloatConfigValue field.
        return (FloatConfigValue) DhApi.Delayed.configs.graphics().overdrawPreventionRadius();
    }
}
