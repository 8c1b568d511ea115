/*
 * Tests ellipsoid culling in BRDCullMath and the ocean mixin that applies it. With render distance
 * 12, scale 0.5 and the camera at (0, 64, 0), the horizontal radius is 196 blocks and the vertical
 * one 104. Test 3 turns culling off for the rest of the session, so the order is fixed.
 */
package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvirio.betterrenderdistance.config.BRDConfig;
import com.dalvirio.betterrenderdistance.example.GameExample;

import java.nio.file.Path;
import java.util.List;

import net.diebuddies.physics.ocean.OceanMesh;
import net.diebuddies.render.OceanRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Render distance 12 around a camera at (0, 64, 0): 196 blocks across, 104 up and down at scale 0.5. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CullTest {
    @TempDir
    static Path gameDir;
    static final Vec3 CAMERA = new Vec3(0, 64, 0);

    @BeforeAll
    static void start() throws Exception {
        TestGame.start(gameDir, "physicsmod");
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(CAMERA);
        // Set directly and never followed by a tick here, so nothing recomputes it.
        BRDConfig.verticalScale = 0.5f;
    }

    /**
     * Checks an x and y range with z fixed at -8 to 8, which always holds the camera's z.
     */
    static boolean within(double minX, double maxX, double minY, double maxY) {
        return BRDCullMath.isBoxNearestHorizontalWithin(minX, maxX, minY, maxY, -8, 8);
    }

    @Test
    @Order(1)
    void oceanMeshOutOfRangeIsNotDrawn() throws Exception {
        OceanRenderer renderer = new OceanRenderer();
        OceanMesh near = new OceanMesh(new Vector3d(-16, 60, -16), new Vector3d(16, 63, 16));
        // Corners in reverse order.
        OceanMesh far = new OceanMesh(new Vector3d(260, 63, 16), new Vector3d(200, 60, -16));
        assertFalse(GameExample.drawOcean(renderer, near, CAMERA));
        // The far mesh covers x 200 to 260, entirely beyond 196; its reversed corners still give a
        // correct box.
        assertTrue(GameExample.drawOcean(renderer, far, CAMERA));
        assertEquals(List.of(near), renderer.getDrawn());
    }

    @Test
    @Order(2)
    void boxIsWithinTheEllipsoid() {
        // Vertically, y 164 is 100 above the camera and inside 104, while y 170 is 106 above and
        // outside.
        assertTrue(within(-1, 1, 63, 65), "the camera stands in the box");
        assertTrue(within(190, 200, 60, 70));
        assertFalse(within(197, 210, 60, 70), "beyond the horizontal radius");
        assertTrue(within(-1, 1, 164, 170));
        assertFalse(within(-1, 1, 170, 180), "beyond the vertical radius");
        // The nearest point, 180 out and 56 up, lies inside each radius alone, but 180/196 and
        // 56/104 squared sum to about 1.13, above 1.
        assertFalse(within(180, 190, 120, 130), "inside both radii alone, outside the ellipsoid");
        BRDConfig.verticalScale = 1.0f;
        // At scale 1.0 the vertical radius grows, so 106 above the camera is reached.
        assertTrue(within(-1, 1, 170, 180), "a larger scale reaches higher");
        BRDConfig.verticalScale = 0.5f;
        BRDConfig.enabled = false;
        assertTrue(within(500, 600, 60, 70), "BRD off draws everything");
        BRDConfig.enabled = true;
    }

    /** A box reached through getMin()/getMax(), under another field name, with x()/y()/z() corners. */
    record Corner(double[] xyz) {
        double x() {
            return xyz[0];
        }

        double y() {
            return xyz[1];
        }

        double z() {
            return xyz[2];
        }
    }

    /**
     * Components named getMin and getMax produce accessors getMin() and getMax().
     */
    record Bounds(Corner getMin, Corner getMax) {
    }

    /**
     * Holds its box under "bounds" rather than "aabb", so field lookup by a fixed name would miss
     * it.
     */
    record ShapedMesh(String name, Bounds bounds) {
    }

    record MeshWithoutBox(String name) {
    }

    /**
     * A 16 by 3 by 16 box starting at x, covering z -8 to 8 and y 60 to 63.
     */
    static ShapedMesh shaped(double x) {
        return new ShapedMesh("ocean", new Bounds(new Corner(new double[] {x, 60, -8}), new Corner(new double[] {x + 16, 63, 8})));
    }

    @Test
    @Order(3)
    void oceanBoxIsFoundByShapeAndAMeshWithoutOneTurnsCullingOff() throws Exception {
        OceanRenderer renderer = new OceanRenderer();
        // Calls the injector directly with nulls for the unused arguments; the box at x 0 is drawn
        // and the one at x 400 is culled.
        assertFalse(GameExample.inject(renderer, null, null, CAMERA, null, shaped(0), null));
        assertTrue(GameExample.inject(renderer, null, null, CAMERA, null, shaped(400), null));

        // A mesh with no box is drawn and switches culling off, so the box at 400 is then drawn
        // too.
        assertFalse(GameExample.inject(renderer, null, null, CAMERA, null, new MeshWithoutBox("ocean"), null));
        assertFalse(GameExample.inject(renderer, null, null, CAMERA, null, shaped(400), null), "culling stays off for the session");
    }
}
