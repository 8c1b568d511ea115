/*
 * Checks that the bridge still sets the overdraw radius when Distant Horizons finished starting
 * before BRD started.
 */
package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.seibel.distanthorizons.core.DistantHorizons;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DhInitBeforeBindTest {
    @TempDir
    static Path gameDir;

    @Test
    void bridgeStartsWhenDhFinishedInitBeforeBrdStarted() throws Exception {
        DistantHorizons.finishInit();
        TestGame.start(gameDir, "distanthorizons");
        TestGame.tick(1);
        assertNotNull(TestGame.overdrawRadius().getApiValue());
    }
}
