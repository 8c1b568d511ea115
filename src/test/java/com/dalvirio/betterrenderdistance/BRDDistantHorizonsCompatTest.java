/*
 * Tests the bridge that sets Distant Horizons' overdraw prevention radius through its API
 * override. Each test starts from the bridge state the previous one left, so they run in a fixed
 * order. Setup uses manual scale 0.5 and ticks once before Distant Horizons finishes starting, so
 * the bridge's first setup happens in test 1.
 */
package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvirio.betterrenderdistance.config.BRDConfig;
import com.seibel.distanthorizons.core.DistantHorizons;
import com.seibel.distanthorizons.core.FloatConfigValue;

import java.nio.file.Path;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Sodium, Iris and Distant Horizons loaded; render distance 12, manual scale 0.5, 1920x1080. The bridge keeps its state, so the order matters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BRDDistantHorizonsCompatTest {
    /**
     * Expected radius for render distance 12, scale 0.5 and 1920x1080, compared within 0.001.
     */
    static final float RADIUS = 0.442f;
    @TempDir
    static Path gameDir;
    static FloatConfigValue radius;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start(gameDir, "sodium", "iris", "distanthorizons");
        BRDConfig.verticalScaleAuto = false;
        BRDConfig.verticalScaleManual = 0.5f;
        TestGame.tick(1);
        DistantHorizons.finishInit();
        radius = TestGame.overdrawRadius();
    }

    @Test
    @Order(1)
    void bridgeSetsTheRadiusOnTheTickAfterDhInit() {
        // finishInit alone sets no override; the bridge waits for the next client tick.
        assertNull(radius.getApiValue(), "setup waits for the client thread");
        TestGame.tick(1);
        assertEquals(RADIUS, radius.getValue(), 0.001f);
        // Equal values show the API override is the value in effect.
        assertEquals(radius.getValue(), radius.getApiValue());
    }

    @Test
    @Order(2)
    void shadersLimitTheRadius() {
        IrisApi.getInstance().setShaderPackInUse(true);
        TestGame.tick(1);
        // With a shader pack in use the override is 0.15; turning shaders off restores the
        // computed radius on the next tick.
        assertEquals(0.15f, radius.getApiValue());
        IrisApi.getInstance().setShaderPackInUse(false);
        TestGame.tick(1);
        assertEquals(RADIUS, radius.getApiValue(), 0.001f);
    }

    @Test
    @Order(3)
    void brdClearsOnlyItsOwnOverride() {
        BRDConfig.enabled = false;
        TestGame.tick(1);
        // Turning BRD off clears its own override on the next tick.
        assertNull(radius.getApiValue());

        radius.setValue(0.3f);
        BRDConfig.enabled = true;
        TestGame.tick(2);
        // setValue here acts as an override from another mod, which BRD leaves untouched over two
        // ticks after being turned back on.
        assertEquals(0.3f, radius.getApiValue(), "another mod's override is left alone");
        radius.clearValue();
        TestGame.tick(1);
        assertNull(radius.getApiValue(), "until BRD is turned off and on");
        BRDConfig.enabled = false;
        TestGame.tick(1);
        BRDConfig.enabled = true;
        TestGame.tick(1);
        // Only a fresh off-then-on cycle makes the bridge set its own override again.
        assertEquals(RADIUS, radius.getApiValue(), 0.001f);
    }

    @Test
    @Order(4)
    void refusedValueTurnsTheBridgeOffAndClearsItsOverride() {
        radius.setCanBeOverrodeByApi(false);
        Minecraft.getInstance().options.setRenderDistance(16);
        // The new render distance makes the bridge send a new radius, which is refused because API
        // overrides are now disallowed.
        TestGame.tick(1);
        assertNull(radius.getApiValue());
        radius.setCanBeOverrodeByApi(true);
        TestGame.tick(1);
        // Allowing overrides again does not bring the bridge back.
        assertNull(radius.getApiValue(), "off for the session");
    }
}
