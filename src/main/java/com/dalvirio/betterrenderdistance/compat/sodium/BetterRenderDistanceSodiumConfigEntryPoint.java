/*
 * Adds this mod's settings to Sodium's config screen as one page holding one "General" group with
 * an on/off switch, an auto vertical scale switch, a preset choice and a manual percentage slider.
 * Each option reads and writes the static fields of BRDConfig through a setter and getter pair,
 * persists through BRDConfig.save and calls ClientHooks.onConfigApplied from its apply hook. The
 * preset and the slider are enabled or disabled by reading the auto switch through its identifier,
 * so that key is shared across three options. All options are built in registerConfigLate, and
 * registerConfigEarly adds nothing.
 */
package com.dalvirio.betterrenderdistance.compat.sodium;

import com.dalvirio.betterrenderdistance.ClientHooks;
import com.dalvirio.betterrenderdistance.config.BRDConfig;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatterImpls;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class BetterRenderDistanceSodiumConfigEntryPoint implements ConfigEntryPoint {
	private static final String MOD_ID = "betterrenderdistance";

	/**
	 * Puts every option key in this mod's namespace, e.g. "enabled" becomes
	 * betterrenderdistance:enabled.
	 */
	private static Identifier key(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void registerConfigEarly(ConfigBuilder builder) {
	}

	@Override
	public void registerConfigLate(ConfigBuilder builder) {
		// Held in a local because the same identifier is both the auto switch's key and the
		// dependency that the preset and slider enabled providers read.
		Identifier autoKey = key("vertical_scale_auto");

		ModOptionsBuilder mod = builder.registerModOptions(MOD_ID)
				.setName("BetterRenderDistance")
				.setNonTintedIcon(Identifier.fromNamespaceAndPath(MOD_ID, "textures/gui/sprites/brd_logo.png"));

		OptionPageBuilder page = builder.createOptionPage()
				.setName(Component.literal("BetterRenderDistance"));

		OptionGroupBuilder group = builder.createOptionGroup()
				.setName(Component.literal("General"));

		group.addOption(builder.createBooleanOption(key("enabled"))
				.setName(Component.literal("Enabled"))
				.setTooltip(Component.literal("Enable/Disable Better Render Distance."))
				.setDefaultValue(true)
				.setBinding(v -> BRDConfig.enabled = v, () -> BRDConfig.enabled)
				.setStorageHandler(BRDConfig::save)
				.setApplyHook(state -> ClientHooks.onConfigApplied()));

		group.addOption(builder.createBooleanOption(autoKey)
				.setName(Component.literal("Auto Vertical Scale"))
				.setTooltip(Component.literal("Automatically adjusts Vertical Scale based on your Render Distance and Preset."))
				.setDefaultValue(true)
				.setBinding(v -> {
					// Turning auto on recomputes the effective scale at once from the current
					// effective render distance and preset instead of waiting for the tick hook,
					// while turning it off restores the stored manual value.
					BRDConfig.verticalScaleAuto = v;
					if (v) {
						int rd = Minecraft.getInstance().options.getEffectiveRenderDistance();
						BRDConfig.verticalScale = BRDConfig.computeAutoVerticalScale(rd);
					} else {
						BRDConfig.verticalScale = BRDConfig.verticalScaleManual;
					}
				}, () -> BRDConfig.verticalScaleAuto)
				.setStorageHandler(BRDConfig::save)
				.setApplyHook(state -> ClientHooks.onConfigApplied()));

		group.addOption(builder.createEnumOption(key("vertical_scale_preset"), BRDConfig.VerticalScalePreset.class)
				.setName(Component.literal("Preset"))
				.setTooltip(Component.literal("Only used when Auto vertical scale is enabled."))
				.setDefaultValue(BRDConfig.VerticalScalePreset.BALANCED)
				.setElementNameProvider(preset -> switch (preset) {
					case PERFORMANCE -> Component.literal("Performance").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
					case BALANCED -> Component.literal("Balanced").withStyle(ChatFormatting.BLUE, ChatFormatting.BOLD);
					case QUALITY -> Component.literal("Quality").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
				})
				.setBinding(v -> {
					// The preset changes the effective scale only while auto is on. With auto off
					// it is stored, but verticalScale keeps the manual value.
					BRDConfig.verticalScalePreset = v;
					if (BRDConfig.verticalScaleAuto) {
						int rd = Minecraft.getInstance().options.getEffectiveRenderDistance();
						BRDConfig.verticalScale = BRDConfig.computeAutoVerticalScale(rd);
					}
				}, () -> BRDConfig.verticalScalePreset)
				.setEnabledProvider(state -> state.readBooleanOption(autoKey), autoKey)
				.setStorageHandler(BRDConfig::save)
				.setApplyHook(state -> ClientHooks.onConfigApplied()));

		group.addOption(builder.createIntegerOption(key("vertical_scale_percent"))
				.setName(Component.literal("Vertical scale"))
				.setTooltip(Component.literal("Used when Auto Vertical Scale is disabled.\n\nValues higher than 100% make the sphere behave more like a cylinder."))
				.setDefaultValue(50)
				.setRange(5, 200, 1)
				.setValueFormatter(ControlValueFormatterImpls.percentage())
				.setBinding(pct -> {
					// Ignored while auto is on, because the getter then shows the computed auto
					// figure and writing it back would overwrite the manual value. Otherwise the
					// percent is clamped to 5..200 and stored as a fraction, e.g. 80 becomes 0.8
					// for both the manual and the effective scale.
					if (BRDConfig.verticalScaleAuto) return;
					int p = pct;
					if (p < 5) p = 5;
					if (p > 200) p = 200;
					BRDConfig.verticalScaleManual = p / 100.0f;
					BRDConfig.verticalScale = BRDConfig.verticalScaleManual;
				}, () -> {
					// While auto is on, the slider shows the computed auto scale rather than the
					// manual value. For example, BALANCED without distanthorizons at render
					// distance 20 gives 0.6875, which rounds to 69. Either result is clamped to
					// the slider's 5..200 range.
					int p;
					if (BRDConfig.verticalScaleAuto) {
						int rd = Minecraft.getInstance().options.getEffectiveRenderDistance();
						p = Math.round(BRDConfig.computeAutoVerticalScale(rd) * 100.0f);
					} else {
						p = Math.round(BRDConfig.verticalScaleManual * 100.0f);
					}
					if (p < 5) p = 5;
					if (p > 200) p = 200;
					return p;
				})
				.setEnabledProvider(state -> !state.readBooleanOption(autoKey), autoKey)
				.setStorageHandler(BRDConfig::save)
				.setApplyHook(state -> ClientHooks.onConfigApplied()));

		// The group only reaches the screen once it is attached to the page and the page to the
		// mod options.
		page.addOptionGroup(group);
		mod.addPage(page);
	}
}
