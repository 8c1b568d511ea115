/*
 * Holds the mod's settings as public static fields that other code reads and writes directly, and
 * persists them as pretty-printed JSON in the Fabric config directory. load() parses the file into
 * a Data copy, clamps the manual scale into 0.05..2.0 and copies it into the live fields, writing
 * defaults back when the file is missing or unreadable; save() writes the fields out again. The
 * effective verticalScale is derived state: a client tick hook registered by load() sets it to the
 * manual value in manual mode, or recomputes it from render distance and preset through a
 * four-point eased curve whenever either one changes.
 */
package com.dalvirio.betterrenderdistance.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class BRDConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("betterrenderdistance.json");
	/**
	 * Checked once when the class loads, it selects the higher-or-equal set of anchor values
	 * inside each preset of computeAutoVerticalScale.
	 */
	private static final boolean DH_PRESENT = FabricLoader.getInstance().isModLoaded("distanthorizons");

	public enum VerticalScalePreset {
		PERFORMANCE,
		BALANCED,
		QUALITY
	}

	public static boolean enabled = true;

	/**
	 * 当前生效的纵向缩放（由自动逻辑或用户手动值决定）。
	 * <p>
	 * 注意：这里仍然是 0.05 ~ 2.0 的浮点（GUI 只展示百分比）。
	 */
	public static float verticalScale = 0.8f;

	/**
	 * 当自动纵向缩放关闭时使用的手动值（0.05 ~ 2.0）。
	 */
	public static float verticalScaleManual = 0.8f;

	/**
	 * 是否根据渲染距离自动调整纵向缩放。
	 */
	public static boolean verticalScaleAuto = true;

	/**
	 * 自动纵向缩放模式：性能 / 平衡 / 质量。
	 */
	public static VerticalScalePreset verticalScalePreset = VerticalScalePreset.BALANCED;

	/**
	 * Guards registerTick so that repeated load() calls add only one tick listener.
	 */
	private static boolean tickRegistered;
	/**
	 * The render distance and preset last used to compute verticalScale, so the curve is evaluated
	 * again only when one of them changes. MIN_VALUE and null mean nothing is cached and force a
	 * recompute on the next auto tick.
	 */
	private static int lastRenderDistance = Integer.MIN_VALUE;
	private static VerticalScalePreset lastPreset = null;

	private BRDConfig() {
	}

	/**
	 * Mirrors the JSON shape for Gson. verticalScaleManual defaults to NaN so that a file lacking
	 * that key is detected in load() and falls back to the verticalScale key.
	 */
	private static final class Data {
		boolean enabled = true;
		float verticalScale = 0.8f;
		float verticalScaleManual = Float.NaN;
		boolean verticalScaleAuto = true;
		VerticalScalePreset verticalScalePreset = VerticalScalePreset.BALANCED;
	}

	public static void load() {
		// If missing/corrupt, write defaults.
		if (!Files.exists(FILE)) {
			// For a missing file, the in-memory defaults are written to disk and the tick hook is
			// still registered, with no parsing.
			save();
			registerTick();
			return;
		}
		try (BufferedReader r = Files.newBufferedReader(FILE)) {
			Data d = GSON.fromJson(r, Data.class);
			// Gson yields null for an empty file, in which case every field keeps its current
			// value.
			if (d != null) {
				enabled = d.enabled;

				// clamp (0.05 ~ 2.0)
				float manual = Float.isFinite(d.verticalScaleManual) ? d.verticalScaleManual : d.verticalScale;
				// A non-finite fallback becomes 0.5, and the result is clamped to 0.05..2.0, e.g.
				// a stored 3.0 becomes 2.0 and 0.01 becomes 0.05.
				if (!Float.isFinite(manual)) manual = 0.5f;
				if (manual < 0.05f) manual = 0.05f;
				if (manual > 2.0f) manual = 2.0f;
				verticalScaleManual = manual;

				verticalScaleAuto = d.verticalScaleAuto;
				// An absent or unrecognised preset name deserialises as null and is replaced by
				// BALANCED.
				verticalScalePreset = d.verticalScalePreset != null ? d.verticalScalePreset : VerticalScalePreset.BALANCED;

				// initial effective value (will be overwritten by the tick hook)
				verticalScale = verticalScaleManual;
			}
		} catch (Exception ignored) {
			// Reset to defaults if file is corrupt, then persist a clean copy.
			enabled = true;
			// Any read or parse failure lands here, resets the fields in memory and overwrites the
			// file with them.
			verticalScale = 0.8f;
			verticalScaleManual = 0.8f;
			verticalScaleAuto = true;
			verticalScalePreset = VerticalScalePreset.BALANCED;
			save();
		}
		registerTick();
	}

	public static void save() {
		try {
			// The parent directory is created first so the writer does not fail on a missing
			// config folder, and any IO error from either step is swallowed.
			Files.createDirectories(FILE.getParent());
			Data d = new Data();
			d.enabled = enabled;
			// Only the manual value is stored, because the effective verticalScale is always
			// derived again by the tick hook.
			d.verticalScaleManual = verticalScaleManual;
			d.verticalScale = verticalScaleManual; // fallback key read by load() when verticalScaleManual is missing
			d.verticalScaleAuto = verticalScaleAuto;
			d.verticalScalePreset = verticalScalePreset;
			try (BufferedWriter w = Files.newBufferedWriter(FILE)) {
				GSON.toJson(d, w);
			}
		} catch (Exception ignored) {
			// If saving fails, silently ignore (don't crash the game)
		}
	}

	/** 根据渲染距离和预设计算自动纵向缩放。 */
	public static float computeAutoVerticalScale(int renderDistance) {
		float scaleAt2, scaleAt8, scaleAt32, scaleAt64;
		// Each preset gives four anchor scales at render distances 2, 8, 32 and 64, with a
		// separate set when distanthorizons is loaded. The default branch repeats BALANCED without
		// it.
		switch (verticalScalePreset) {
			case PERFORMANCE -> {
				if (DH_PRESENT) {
					scaleAt2 = 0.9f; scaleAt8 = 0.7f; scaleAt32 = 0.6f; scaleAt64 = 0.525f;
				} else {
					scaleAt2 = 0.8f; scaleAt8 = 0.6f; scaleAt32 = 0.4f; scaleAt64 = 0.3f;
				}
			}
			case BALANCED -> {
				if (DH_PRESENT) {
					scaleAt2 = 1.0f; scaleAt8 = 0.8f; scaleAt32 = 0.7f; scaleAt64 = 0.575f;
				} else {
					scaleAt2 = 0.9f; scaleAt8 = 0.8f; scaleAt32 = 0.5f; scaleAt64 = 0.4f;
				}
			}
			case QUALITY -> {
				if (DH_PRESENT) {
					scaleAt2 = 1.0f; scaleAt8 = 1.0f; scaleAt32 = 0.8f; scaleAt64 = 0.6f;
				} else {
					scaleAt2 = 1.0f; scaleAt8 = 1.0f; scaleAt32 = 0.7f; scaleAt64 = 0.5f;
				}
			}
			default -> { scaleAt2 = 0.9f; scaleAt8 = 0.8f; scaleAt32 = 0.5f; scaleAt64 = 0.4f; }
		}

		// Example: BALANCED without distanthorizons at render distance 20 falls in segment 8..32,
		// so t = 12/24 = 0.5, eased to 0.375, giving 0.8 + (0.5 - 0.8) * 0.375 = 0.6875.
		float vs = piecewise4(renderDistance, 2, scaleAt2, 8, scaleAt8, 32, scaleAt32, 64, scaleAt64);
		// Clamps to the same 0.05..2.0 range as the manual value, which every anchor here already
		// lies inside.
		if (vs < 0.05f) vs = 0.05f;
		if (vs > 2.0f) vs = 2.0f;
		// 显示时 round 到百分比整数
		return vs;
	}

	/**
	 * Evaluates a curve through four points, which expects x0 < x1 < x2 < x3. It is flat outside
	 * that span and eased within each segment, so it passes exactly through every anchor.
	 */
	private static float piecewise4(int x, int x0, float y0, int x1, float y1, int x2, float y2, int x3, float y3) {
		if (x <= x0) return y0;
		if (x >= x3) return y3;

		if (x <= x1) {
			float t = (float) (x - x0) / (x1 - x0);
			// t*t*(2-t) keeps 0 at 0 and 1 at 1 with zero slope at the start, so each segment
			// leaves its left anchor slowly.
			t = t * t * (2.0f - t);
			return lerp(y0, y1, t);
		}
		if (x <= x2) {
			float t = (float) (x - x1) / (x2 - x1);
			t = t * t * (2.0f - t);
			return lerp(y1, y2, t);
		}
		float t = (float) (x - x2) / (x3 - x2);
		t = t * t * (2.0f - t);
		return lerp(y2, y3, t);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static void registerTick() {
		if (tickRegistered) return;
		tickRegistered = true;
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Manual mode clears the cache so that re-enabling auto recomputes on the first tick.
			// It also re-clamps the public manual field every tick, e.g. NaN becomes 0.5.
			if (!verticalScaleAuto) {
				// 手动模式：清除缓存，令自动逻辑在下次启用时立刻生效
				lastRenderDistance = Integer.MIN_VALUE;
				lastPreset = null;
				// 保持 verticalScaleManual 准确
				float m = verticalScaleManual;
				if (!Float.isFinite(m)) m = 0.5f;
				if (m < 0.05f) m = 0.05f;
				if (m > 2.0f) m = 2.0f;
				verticalScaleManual = m;
				verticalScale = verticalScaleManual;
				return;
			}
			int rd = client.options.getEffectiveRenderDistance();
			VerticalScalePreset p = verticalScalePreset;
			// Recomputes only when the effective render distance or the preset differs from the
			// cached pair, e.g. moving from 12 to 16 chunks.
			if (rd != lastRenderDistance || p != lastPreset) {
				lastRenderDistance = rd;
				lastPreset = p;
				verticalScale = computeAutoVerticalScale(rd);
			}
		});
	}
}
