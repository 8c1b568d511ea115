/*
 * Builds a Sodium options page with four settings: an enable toggle, an auto vertical scale
 * toggle, a preset cycler and a manual percentage slider. Each setting is a BRDSodiumOptionImpl
 * whose getter and setter lambdas read and write static BRDConfig fields directly, so the single
 * shared storage supplies only a placeholder data object. An option's edits stay pending until
 * applyChanges writes them into BRDConfig. The storage's save() then derives the effective
 * verticalScale, persists the config and notifies the rest of the mod. The auto toggle's change
 * callback decides whether the preset or the slider is available, and an unavailable option
 * discards its edits when changes are applied.
 */
package com.dalvirio.betterrenderdistance.compat.sodium;

import com.google.common.collect.ImmutableList;
import com.dalvirio.betterrenderdistance.ClientHooks;
import com.dalvirio.betterrenderdistance.compat.distanthorizons.BRDDistantHorizonsCompat;
import com.dalvirio.betterrenderdistance.config.BRDConfig;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.gui.options.OptionFlag;
import net.caffeinemc.mods.sodium.client.gui.options.OptionGroup;
import net.caffeinemc.mods.sodium.client.gui.options.OptionImpact;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.caffeinemc.mods.sodium.client.gui.options.binding.GenericBinding;
import net.caffeinemc.mods.sodium.client.gui.options.binding.OptionBinding;
import net.caffeinemc.mods.sodium.client.gui.options.control.Control;
import net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatter;
import net.caffeinemc.mods.sodium.client.gui.options.control.CyclingControl;
import net.caffeinemc.mods.sodium.client.gui.options.control.SliderControl;
import net.caffeinemc.mods.sodium.client.gui.options.control.TickBoxControl;
import net.caffeinemc.mods.sodium.client.gui.options.storage.OptionStorage;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Sodium options page for BRD, built from a custom Option/Storage implementation.
 */
public final class BetterRenderDistanceSodiumOptionPage {
	/**
	 * Every option returns this one instance from getStorage(), so Sodium sees a single storage to
	 * save for the whole page.
	 */
	private static final DummyOptionsStorage STORAGE = new DummyOptionsStorage();

	/**
	 * Every option returns this same set from getFlags(), so any applied change on the page asks
	 * Sodium to reload the renderer.
	 */
	private static final EnumSet<OptionFlag> DEFAULT_FLAGS = EnumSet.of(OptionFlag.REQUIRES_RENDERER_RELOAD);

	private BetterRenderDistanceSodiumOptionPage() {
	}

	/**
	 * Each call builds fresh option instances, and each one reads its starting value from
	 * BRDConfig when it is constructed.
	 */
	public static OptionPage createPage() {
		BRDSodiumOptionImpl<Boolean> enabled = BRDSodiumOptionImpl.createBuilder(boolean.class)
			.setName(Component.literal("Enabled"))
			.setTooltip(Component.literal("Enable/Disable Better Render Distance."))
			.setControl(TickBoxControl::new)
			.setBinding((id, v) -> BRDConfig.enabled = v, id -> BRDConfig.enabled)
			.build();

		BRDSodiumOptionImpl<Boolean> auto = BRDSodiumOptionImpl.createBuilder(boolean.class)
			.setName(Component.literal("Auto Vertical Scale"))
			.setTooltip(Component.literal("Automatically adjusts Vertical Scale based on your Render Distance and Preset."))
			.setControl(TickBoxControl::new)
			.setBinding((id, v) -> BRDConfig.verticalScaleAuto = v, id -> BRDConfig.verticalScaleAuto)
			.build();

		var presetNames = new Component[] {
			Component.literal("Performance").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
			Component.literal("Balanced").withStyle(ChatFormatting.BLUE, ChatFormatting.BOLD),
			Component.literal("Quality").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
		};

		BRDSodiumOptionImpl<BRDConfig.VerticalScalePreset> preset = BRDSodiumOptionImpl.createBuilder(BRDConfig.VerticalScalePreset.class)
			.setName(Component.literal("Preset"))
			.setTooltip(Component.literal("Only used when Auto Vertical Scale is enabled."))
			.setControl(opt -> new CyclingControl<>(opt, BRDConfig.VerticalScalePreset.class, presetNames))
			.setBinding((id, v) -> BRDConfig.verticalScalePreset = v, id -> BRDConfig.verticalScalePreset)
			.build();

		// The slider works in whole percent from 5 to 200, while the config stores a fraction.
		// Saving 150 stores 1.5f, and a stored 0.333f displays as round(33.3) = 33. The getter
		// clamps, so a stored value outside 0.05–2.0 shows at the nearest end of the slider.
		BRDSodiumOptionImpl<Integer> manual = BRDSodiumOptionImpl.createBuilder(int.class)
			.setName(Component.literal("Vertical Scale"))
			.setTooltip(Component.literal("Used when Auto Vertical Scale is disabled.\n \nValues higher than 100% make the sphere behave more like a cylinder."))
			.setControl(opt -> new SliderControl(opt, 5, 200, 1, ControlValueFormatter.percentage()))
			.setBinding((id, v) -> BRDConfig.verticalScaleManual = Mth.clamp(v / 100.0f, 0.05f, 2.0f),
				id -> Mth.clamp(Math.round(BRDConfig.verticalScaleManual * 100.0f), 5, 200))
			.build();

		// setOnChanged runs the callback at once with auto's current value. It runs again on every
		// setValue and reset, so ticking the box switches availability before anything is applied.
		auto.setOnChanged((o, isAuto) -> {
			preset.setAvailable(isAuto);
			manual.setAvailable(!isAuto);
		});

		preset.setAvailable(BRDConfig.verticalScaleAuto);
		manual.setAvailable(!BRDConfig.verticalScaleAuto);

		// Preset and manual scale sit in separate groups, and only one of the two is available at
		// a time.
		OptionGroup g1 = OptionGroup.createBuilder().add(enabled).add(auto).build();
		OptionGroup g2 = OptionGroup.createBuilder().add(preset).build();
		OptionGroup g3 = OptionGroup.createBuilder().add(manual).build();

		return new OptionPage(
			Component.literal("Better Render Distance"),
			ImmutableList.of(g1, g2, g3)
		);
	}

	/**
	 * Bindings ignore the data object they receive, so DATA only has to be a non-null placeholder.
	 */
	private static final class DummyOptionsStorage implements OptionStorage<Object> {
		private static final Object DATA = new Object();

		@Override
		public Object getData() {
			return DATA;
		}

		@Override
		public void save() {
			// Apply preset/auto behavior to the effective verticalScale used by the renderer.
			if (BRDConfig.verticalScaleAuto) {
				// In auto mode the scale is recomputed from the render distance in effect at save
				// time, using the preset already written by applyChanges.
				int rd = Minecraft.getInstance().options.getEffectiveRenderDistance();
				BRDConfig.verticalScale = BRDConfig.computeAutoVerticalScale(rd);
			} else {
				// The manual value is clamped to 0.05–2.0 again before being copied, so this path
				// never hands the renderer a value outside that range.
				BRDConfig.verticalScaleManual = Mth.clamp(BRDConfig.verticalScaleManual, 0.05f, 2.0f);
				BRDConfig.verticalScale = BRDConfig.verticalScaleManual;
			}

			BRDConfig.save();

			ClientHooks.onConfigApplied();

			if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
				BRDDistantHorizonsCompat.apply();
			}
		}
	}

	/**
	 * value holds the last committed setting and modifiedValue the pending edit; hasChanged()
	 * compares the two.
	 */
	private static final class BRDSodiumOptionImpl<T> implements Option<T> {
		private final OptionStorage<Object> storage = STORAGE;
		private final OptionBinding<Object, T> binding;
		private final Control<T> control;

		private final Component name;
		private final Component tooltip;

		private BiConsumer<BRDSodiumOptionImpl<T>, T> onChanged;

		private T value;
		private T modifiedValue;
		private boolean available;

		private BRDSodiumOptionImpl(Component name, Component tooltip, OptionBinding<Object, T> binding,
		                            Function<BRDSodiumOptionImpl<T>, Control<T>> controlFactory) {
			this.name = name;
			this.tooltip = tooltip;
			this.binding = binding;
			// The factory receives this before reset() has run, so value and modifiedValue are
			// still null while the control is being built.
			this.control = controlFactory.apply(this);
			this.available = true;

			// onChanged is still null at this point, so loading the initial value fires no
			// callback.
			this.reset();
		}

		@Override
		public Component getName() {
			return this.name;
		}

		@Override
		public Component getTooltip() {
			return this.tooltip;
		}

		@Override
		public OptionImpact getImpact() {
			return OptionImpact.LOW;
		}

		@Override
		public Control<T> getControl() {
			return this.control;
		}

		@Override
		public T getValue() {
			// Sodium reads the pending edit, not the committed value, so the control reflects
			// unapplied changes.
			return this.modifiedValue;
		}

		@Override
		public void setValue(T value) {
			// Each edit fires onChanged immediately, which is how the auto toggle updates its
			// siblings before Apply is pressed.
			this.modifiedValue = value;
			if (this.onChanged != null) {
				this.onChanged.accept(this, this.modifiedValue);
			}
		}

		@Override
		public void reset() {
			// Reset re-reads BRDConfig through the binding and drops any pending edit, then fires
			// the callback so that dependent availability follows the restored value.
			this.value = this.binding.getValue(this.storage.getData());
			this.modifiedValue = this.value;
			if (this.onChanged != null) {
				this.onChanged.accept(this, this.modifiedValue);
			}
		}

		@Override
		public OptionStorage<?> getStorage() {
			return this.storage;
		}

		@Override
		public boolean isAvailable() {
			return this.available;
		}

		/**
		 * Only the auto option is given a callback, so calling this on preset or manual just
		 * stores the flag.
		 */
		private void setAvailable(boolean available) {
			this.available = available;
			if (this.onChanged != null) {
				this.onChanged.accept(this, this.modifiedValue);
			}
		}

		private void setOnChanged(BiConsumer<BRDSodiumOptionImpl<T>, T> onChanged) {
			this.onChanged = onChanged;
			if (this.onChanged != null) {
				this.onChanged.accept(this, this.modifiedValue);
			}
		}

		@Override
		public boolean hasChanged() {
			// Objects.equals compares boxed values by content, so an Integer 100 edited back to
			// 100 counts as unchanged.
			return !Objects.equals(this.value, this.modifiedValue);
		}


		@Override
		public void applyChanges() {
			// An unavailable option writes nothing and drops its pending edit, so hasChanged()
			// turns false.
			if (!this.available) {
				this.modifiedValue = this.value;
				return;
			}
			// The binding's setter writes straight into BRDConfig, and committing value afterwards
			// makes hasChanged() false.
			this.binding.setValue(this.storage.getData(), this.modifiedValue);
			this.value = this.modifiedValue;
		}

		@Override
		public Collection<OptionFlag> getFlags() {
			return DEFAULT_FLAGS;
		}

		/**
		 * The class argument is only null-checked; it fixes T for the builder and is not stored.
		 */
		private static <T> Builder<T> createBuilder(Class<T> type) {
			Objects.requireNonNull(type);
			return new Builder<>();
		}

		private static final class Builder<T> {
			private Component name;
			private Component tooltip;
			private OptionBinding<Object, T> binding;
			private Function<BRDSodiumOptionImpl<T>, Control<T>> control;

			private Builder<T> setName(Component name) {
				this.name = name;
				return this;
			}

			private Builder<T> setTooltip(Component tooltip) {
				this.tooltip = tooltip;
				return this;
			}

			private Builder<T> setBinding(BiConsumer<Object, T> setter, Function<Object, T> getter) {
				this.binding = new GenericBinding<>(setter, getter);
				return this;
			}

			private Builder<T> setControl(Function<BRDSodiumOptionImpl<T>, Control<T>> control) {
				this.control = control;
				return this;
			}

			/**
			 * All four fields are required. A builder used without, for example, setTooltip throws
			 * IllegalStateException instead of creating an option with null parts.
			 */
			private BRDSodiumOptionImpl<T> build() {
				if (this.name == null) {
					throw new IllegalStateException("Name missing");
				}
				if (this.tooltip == null) {
					throw new IllegalStateException("Tooltip missing");
				}
				if (this.binding == null) {
					throw new IllegalStateException("Binding missing");
				}
				if (this.control == null) {
					throw new IllegalStateException("Control missing");
				}
				return new BRDSodiumOptionImpl<>(this.name, this.tooltip, this.binding, this.control);
			}
		}
	}
}
