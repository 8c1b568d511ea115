/*
 * Checks BRDTuning's system properties: clamping and fallback to defaults for unparsable input.
 */
package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class BRDTuningTest {
    @Test
    void propertiesAreClampedAndUnparsableOnesGiveTheDefault() {
        // Set before BRDTuning is first used, since its constants are fixed when the class
        // initializes; "yes" reads as false.
        System.setProperty("betterrenderdistance.sphere", "yes");
        System.setProperty("betterrenderdistance.cornerShrinkH", "0.7");
        System.setProperty("betterrenderdistance.cornerShrinkV", "a quarter");

        assertFalse(BRDTuning.SPHERE);
        assertEquals(0.49D, BRDTuning.CORNER_SHRINK_HORIZONTAL);
        assertEquals(0.25D, BRDTuning.CORNER_SHRINK_VERTICAL);
    }
}
