package com.dalvirio.betterrenderdistance;

import com.dalvirio.betterrenderdistance.config.BRDConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Cached distance math used for culling. */
public final class BRDCullMath {

    // Cache; recomputed when render distance or vertical scale changes.
    /**
     * cachedVd starts at Integer.MIN_VALUE and vd is always at least 2, so the first call always
     * recomputes the radii.
     */
    private static int cachedVd = Integer.MIN_VALUE;
    private static int cachedVsBits = 0;
    private static double r2xz = 0;
    private static double invR2xz = 0;
    private static double invR2y = 0;

    private BRDCullMath() {}

    /**
     * Whether an axis-aligned box could be inside BRD's ellipsoidal range.
     *
     * <p>The nearest point is used conservatively: a partly visible box is accepted if any part of
     * it is near enough. X and Z affect the horizontal distance; Y affects the vertical distance.
     * Coordinates are world absolutes for this frame's {@linkplain Camera#position() camera}, and
     * each range is ordered.</p>
     */
    public static boolean isBoxNearestHorizontalWithin(double minX, double maxX,
                                                       double minY, double maxY,
                                                       double minZ, double maxZ) {
        if (!BRDConfig.enabled) return true;
        Minecraft mc = Minecraft.getInstance();
        Camera camera = camera(mc);
        if (mc == null || mc.options == null || camera == null) {
            // No camera available: safe pass-through, never blackout.
            return true;
        }
        updateRadii(mc);
        final Vec3 cam = camera.position();
        final double px = nearestOnRange(cam.x, minX, maxX);
        final double pz = nearestOnRange(cam.z, minZ, maxZ);
        final double dx = px - cam.x;
        final double dz = pz - cam.z;
        final double d2xz = dx * dx + dz * dz;
        // The vertical term is never negative, so a horizontal distance already past the radius
        // gives a norm above 1 and can be rejected before Y is looked at.
        if (d2xz > r2xz) return false;
        // This is the smallest vertical gap from the camera to the box. It is 0 when the camera's
        // Y lies inside the box's range.
        final double dy = nearestToZero(minY - cam.y, maxY - cam.y);
        final double norm = d2xz * invR2xz + dy * dy * invR2y;
        return norm <= 1.0;
    }

    private static Camera camera(Minecraft mc) {
        return (mc != null && mc.gameRenderer != null) ? mc.gameRenderer.mainCamera() : null;
    }

    /**
     * Clamps the inputs, then rebuilds the radii only when the clamped values change.
     */
    private static void updateRadii(Minecraft mc) {
        int vd = mc.options.getEffectiveRenderDistance();
        if (vd < 2) vd = 2;

        float vs = BRDConfig.verticalScale;
        if (!Float.isFinite(vs)) vs = 0.5f;
        if (vs < 0.05f) vs = 0.05f;
        if (vs > 2.0f) vs = 2.0f;
        // Compares by bits because NaN has already been replaced; equal bits mean the same clamped
        // scale.
        int vsBits = Float.floatToIntBits(vs);

        if (vd == cachedVd && vsBits == cachedVsBits) return;
        cachedVd = vd;
        cachedVsBits = vsBits;

        // Horizontal: chunk-circle in xz, plus a quarter-chunk margin.
        double horizontal = vd + 0.25;
        if (horizontal < 2.0) horizontal = 2.0;
        horizontal *= 16.0;
        // For example, vd 12 gives (12 + 0.25) * 16 = 196 blocks, so r2xz is 38416.
        r2xz = horizontal * horizontal;
        invR2xz = 1.0 / r2xz;

        // Vertical: scale the effective distance, then add half a section of padding.
        int vertical = (int) Math.round((double) vd * vs);
        if (vertical < 1) vertical = 1;
        // For example, vd 12 and vs 0.5 round to 6 sections, so ry is 6.5 * 16 = 104 blocks.
        double ry = (vertical + 0.5) * 16.0;
        invR2y = 1.0 / (ry * ry);
    }

    private static double nearestOnRange(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    private static double nearestToZero(double min, double max) {
        if (min > 0.0) return min;
        if (max < 0.0) return max;
        return 0.0;
    }
}
