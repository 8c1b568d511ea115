/*
 * Tests both Sodium option pages: the current builder API and the older SodiumOptionsGUI, which
 * gets the page through the mod's mixin. Both apply through BRDConfig, save the file, reload the
 * world renderer and update the Distant Horizons radius. The builder and config are shared across
 * tests that have no set order, so each test sets its starting values with settings.
 */
package com.dalvirio.betterrenderdistance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvirio.betterrenderdistance.config.BRDConfig;
import com.dalvirio.betterrenderdistance.config.BRDConfig.VerticalScalePreset;
import com.dalvirio.betterrenderdistance.example.GameExample;
import com.seibel.distanthorizons.core.DistantHorizons;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI;
import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.gui.options.control.CyclingControl;
import net.caffeinemc.mods.sodium.client.gui.options.control.TickBoxControl;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Sodium and Distant Horizons loaded, render distance 12. */
class SodiumPagesTest {
    @TempDir
    static Path gameDir;
    /**
     * Returned by TestGame.start, holding the options the mod registered.
     */
    static ConfigBuilder sodium;

    @BeforeAll
    static void start() throws Exception {
        sodium = TestGame.start(gameDir, "sodium", "distanthorizons");
        DistantHorizons.finishInit();
        TestGame.tick(1);
    }

    /**
     * The value type comes from the call site; the builder does not check it.
     */
    static <V> OptionBuilder<V> option(String path) {
        return sodium.getOption(Identifier.fromNamespaceAndPath("betterrenderdistance", path));
    }

    static String savedFile() throws Exception {
        return Files.readString(gameDir.resolve("config/betterrenderdistance.json"));
    }

    /**
     * Writes BRDConfig's fields directly; the options read these live values for their enabled
     * state and shown text.
     */
    static void settings(boolean auto, float manual) {
        BRDConfig.verticalScaleAuto = auto;
        BRDConfig.verticalScaleManual = manual;
        BRDConfig.verticalScalePreset = VerticalScalePreset.BALANCED;
    }

    @Test
    void currentPageAppliesThroughItsBindings() throws Exception {
        settings(true, 0.8f);
        ModOptionsBuilder mod = sodium.getMods().get(0);
        assertEquals("BetterRenderDistance", mod.getName());
        Identifier icon = mod.getIcon();
        // The icon id must resolve to a resource under assets/<namespace>/<path> on the classpath.
        assertNotNull(getClass().getClassLoader().getResource("assets/" + icon.namespace() + "/" + icon.path()));
        OptionGroupBuilder group = mod.getPages().get(0).getGroups().get(0);
        assertEquals("General", group.getName().getString());
        // The older-screen test relies on this order through indices 1 to 3.
        assertEquals(List.of("Enabled", "Auto Vertical Scale", "Preset", "Vertical scale"),
                group.getOptions().stream().map(o -> o.getName().getString()).toList());

        int reloads = Minecraft.getInstance().levelRenderer.reloadCount();
        option("vertical_scale_auto").setValue(false);
        // 120 percent becomes a scale of 1.2, saved as verticalScaleManual.
        option("vertical_scale_percent").setValue(120);
        sodium.applyChanges();
        assertFalse(BRDConfig.verticalScaleAuto);
        assertEquals(1.2f, BRDConfig.verticalScale);
        assertTrue(savedFile().contains("\"verticalScaleManual\": 1.2"));
        // Applying must reload the world renderer at least once.
        assertTrue(Minecraft.getInstance().levelRenderer.reloadCount() > reloads);
    }

    @Test
    void autoEnablesPresetOrScaleAndTheScaleIgnoresWritesWhileAutoIsOn() {
        settings(false, 0.8f);
        assertFalse(option("vertical_scale_preset").isEnabled());
        assertTrue(option("vertical_scale_percent").isEnabled());
        // Manual scale 0.8 shows as 80%.
        assertEquals("80%", option("vertical_scale_percent").getValueText());

        // 150 is written while manual is on, then auto is switched on, disabling the scale option.
        option("vertical_scale_percent").setValue(150);
        option("vertical_scale_auto").setValue(true);
        assertTrue(option("vertical_scale_preset").isEnabled());
        assertFalse(option("vertical_scale_percent").isEnabled());
        sodium.applyChanges();
        // The pending 150 is discarded on apply, so the manual scale stays 0.8.
        assertEquals(0.8f, BRDConfig.verticalScaleManual);
        assertEquals(BRDConfig.computeAutoVerticalScale(12), BRDConfig.verticalScale);
        // With auto on, the percent text shows the computed automatic scale rounded to whole
        // percent.
        assertEquals(Math.round(BRDConfig.verticalScale * 100) + "%", option("vertical_scale_percent").getValueText());
    }

    @Test
    void olderScreenGetsThePageOnceAndAppliesIt() throws Exception {
        settings(false, 0.5f);
        // Two ticks let the bridge set its radius for manual scale 0.5 before the value is read.
        TestGame.tick(2);
        Float radiusBefore = TestGame.overdrawRadius().getApiValue();
        SodiumOptionsGUI screen = new SodiumOptionsGUI(null);
        GameExample.inject(screen, (Object) null);
        GameExample.inject(screen, (Object) null);
        // The mixin ran twice but added the page once.
        assertEquals(1, screen.getPages().size());
        List<Option<?>> options = screen.getPages().get(0).getGroups().stream().flatMap(g -> g.getOptions().stream()).toList();
        Option<?> preset = options.get(2);
        Option<?> scale = options.get(3);
        // In manual mode the preset is unavailable and the scale available.
        assertFalse(preset.isAvailable());
        assertTrue(scale.isAvailable());

        ((TickBoxControl) options.get(1).getControl()).click();
        // Clicking Auto Vertical Scale swaps availability before anything is applied.
        assertTrue(preset.isAvailable());
        assertFalse(scale.isAvailable());
        ((CyclingControl<?>) preset.getControl()).click();
        // One click from Balanced gives Quality.
        assertEquals("Quality", preset.getControl().getValueText().getString());
        int reloads = Minecraft.getInstance().levelRenderer.reloadCount();
        screen.applyChanges();

        assertTrue(BRDConfig.verticalScaleAuto);
        assertEquals(VerticalScalePreset.QUALITY, BRDConfig.verticalScalePreset);
        assertEquals(BRDConfig.computeAutoVerticalScale(12), BRDConfig.verticalScale);
        assertTrue(savedFile().contains("\"verticalScalePreset\": \"QUALITY\""));
        // Exactly one reload per apply.
        assertEquals(reloads + 1, Minecraft.getInstance().levelRenderer.reloadCount());
        assertNotNull(radiusBefore);
        // Applying pushes the new radius to Distant Horizons immediately, without waiting for a
        // tick.
        assertFalse(radiusBefore.equals(TestGame.overdrawRadius().getApiValue()), "DH follows at once, before any tick");

        ((CyclingControl<?>) preset.getControl()).click();
        ((TickBoxControl) options.get(1).getControl()).click();
        // The preset edit is made first and auto is then turned off, so the preset is unavailable
        // at apply time.
        screen.applyChanges();
        assertEquals(VerticalScalePreset.QUALITY, BRDConfig.verticalScalePreset);
        // The preset stays Quality and its pending edit is cleared.
        assertFalse(preset.hasChanged(), "an edit to the preset that Auto made unavailable is dropped on Apply");
    }
}
