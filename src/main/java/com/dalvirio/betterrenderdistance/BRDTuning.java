package com.dalvirio.betterrenderdistance;

public final class BRDTuning {
    private BRDTuning() {
    }

    /**
     * Unset means true; any set value other than "true", in any case, turns it off.
     */
    public static final boolean SPHERE = Boolean.parseBoolean(
        System.getProperty("betterrenderdistance.sphere", "true")
    );

    /**
     * Set values are clamped to 0 through 0.49, so 0.7 becomes 0.49.
     */
    public static final double CORNER_SHRINK_HORIZONTAL = parseDouble("betterrenderdistance.cornerShrinkH", 0.25D, 0.0D, 0.49D);
    public static final double CORNER_SHRINK_VERTICAL = parseDouble("betterrenderdistance.cornerShrinkV", 0.25D, 0.0D, 0.49D);

    // Reads a system property as a double, falling back to the default when unparsable, then clamps to [lo, hi].
    private static double parseDouble(String key, double def, double lo, double hi) {
        String v = System.getProperty(key);
        double out = def;
        if (v != null) {
            try { out = Double.parseDouble(v); } catch (Throwable ignore) { out = def; }
        }
        if (out < lo) out = lo;
        if (out > hi) out = hi;
        return out;
    }
}
