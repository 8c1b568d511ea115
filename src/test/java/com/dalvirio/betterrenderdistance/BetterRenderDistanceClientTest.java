package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvirio.betterrenderdistance.config.BRDConfig;
import com.seibel.distanthorizons.api.DhApi;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BetterRenderDistanceClientTest {
    @TempDir
    static Path gameDir;

    @Test
    void startWritesTheConfigRegistersTheTickAndCarriesOnWhenTheBridgeCannotStart() throws Exception {
        // Distant Horizons is loaded but its API is broken, so the bridge cannot start.
        DhApi.events = null;
        TestGame.start(gameDir, "distanthorizons");

        assertTrue(Files.exists(gameDir.resolve("config/betterrenderdistance.json")));
        TestGame.tick(1);
        // Balanced at render distance 12, on the higher curve that Distant Horizons being loaded selects.
        assertEquals(0.7949f, BRDConfig.verticalScale, 1e-4f);
    }
}
