/*
 * Tests how BRDConfig loads, repairs and saves its file and how automatic scale is recomputed on
 * tick, with no other mod loaded. The game starts once for the class, and the file written then is
 * kept in writtenAtStart as the defaults. BRDConfig's fields are static and shared by all tests,
 * so each test sets the fields it depends on.
 */
package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvirio.betterrenderdistance.config.BRDConfig;
import com.dalvirio.betterrenderdistance.config.BRDConfig.VerticalScalePreset;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterDhInitEvent;
import com.seibel.distanthorizons.core.EventInjector;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without Distant Horizons loaded. */
class BRDConfigTest {
    @TempDir
    static Path gameDir;
    static Path file;
    /**
     * Captured in start, before any test rewrites the file through load.
     */
    static JsonObject writtenAtStart;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start(gameDir);
        file = gameDir.resolve("config/betterrenderdistance.json");
        writtenAtStart = read();
    }

    static JsonObject read() throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Overwrites the file and reloads, so each call exercises parsing of exactly the given text.
     */
    static void load(String json) throws Exception {
        Files.writeString(file, json);
        BRDConfig.load();
    }

    @Test
    void missingFileWritesTheDefaultsAndCorruptFileIsRewritten() throws Exception {
        assertEquals(JsonParser.parseString("{\"enabled\":true,\"verticalScale\":0.8,\"verticalScaleManual\":0.8,"
                + "\"verticalScaleAuto\":true,\"verticalScalePreset\":\"BALANCED\"}"), writtenAtStart);
        // No Distant Horizons after-init handler is registered, since that mod was not listed at
        // start.
        assertTrue(((EventInjector) DhApi.events).handlers(DhApiAfterDhInitEvent.class).isEmpty(),
                "the Distant Horizons bridge starts only when that mod is loaded");

        // Non-default values are set first so that the reset after the corrupt load is visible,
        // and the file is rewritten with exactly the startup defaults.
        BRDConfig.enabled = false;
        BRDConfig.verticalScalePreset = VerticalScalePreset.QUALITY;
        load("{ not json");
        assertTrue(BRDConfig.enabled);
        assertEquals(VerticalScalePreset.BALANCED, BRDConfig.verticalScalePreset);
        assertEquals(writtenAtStart, read());
    }

    @Test
    void manualScaleFallsBackToTheVerticalScaleKeyAndIsClamped() throws Exception {
        // Without "verticalScaleManual", the manual scale is taken from "verticalScale", here 1.5.
        load("{\"verticalScale\": 1.5, \"verticalScaleAuto\": false}");
        assertEquals(1.5f, BRDConfig.verticalScaleManual);
        assertFalse(BRDConfig.verticalScaleAuto);
        // Manual scale is clamped to the range 0.05 to 2.0: 9 becomes 2.0 and 0.01 becomes 0.05.
        load("{\"verticalScale\": 1.5, \"verticalScaleManual\": 9}");
        assertEquals(2.0f, BRDConfig.verticalScaleManual);
        load("{\"verticalScaleManual\": 0.01}");
        assertEquals(0.05f, BRDConfig.verticalScaleManual);
    }

    @Test
    void autoScaleFollowsDistanceAndPresetOnTickAndManualModeUsesTheClampedValue() {
        Minecraft client = Minecraft.getInstance();
        BRDConfig.verticalScaleAuto = true;
        BRDConfig.verticalScalePreset = VerticalScalePreset.BALANCED;
        client.options.setRenderDistance(5);
        TestGame.tick(1);
        // Balanced at render distance 5 gives 0.8625.
        assertEquals(0.8625f, BRDConfig.verticalScale, 1e-6f);

        // Nothing changed, so nothing is recomputed.
        BRDConfig.verticalScale = 0.1f;
        // The tick leaves the overwritten 0.1 in place, showing the scale is recomputed only when
        // an input changes.
        TestGame.tick(1);
        assertEquals(0.1f, BRDConfig.verticalScale);

        BRDConfig.verticalScalePreset = VerticalScalePreset.PERFORMANCE;
        TestGame.tick(1);
        // Performance gives 0.725 at render distance 5, 0.8 at 2 and 0.3 at 80, so the scale falls
        // as the distance rises.
        assertEquals(0.725f, BRDConfig.verticalScale, 1e-6f);
        client.options.setRenderDistance(2);
        TestGame.tick(1);
        assertEquals(0.8f, BRDConfig.verticalScale);
        client.options.setRenderDistance(80);
        TestGame.tick(1);
        assertEquals(0.3f, BRDConfig.verticalScale);

        BRDConfig.verticalScaleAuto = false;
        BRDConfig.verticalScaleManual = 3.0f;
        TestGame.tick(1);
        // In manual mode the tick applies the clamped manual value, so 3.0 comes out as 2.0.
        assertEquals(2.0f, BRDConfig.verticalScale);
    }
}
