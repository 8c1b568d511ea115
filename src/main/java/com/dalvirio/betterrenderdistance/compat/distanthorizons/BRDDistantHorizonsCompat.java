/*
 * Keeps DH's overdraw-prevention radius ("overlap") API override in step with BRD's render
 * distance and vertical scale. init checks the DH API shape and binds a one-time after-init
 * handler. Once both the binding and that event have happened, finishSetup is queued on the client
 * thread; it validates the config value and its bounds, then registers a change listener and an
 * end-of-tick update. update recomputes the radius when its inputs change, writes it through the
 * API and checks that DH uses it, and it backs off when another party owns the override. Any fault
 * goes to fail, which clears BRD's own override and turns the bridge off for the session through
 * shared static flags.
 */
package com.dalvirio.betterrenderdistance.compat.distanthorizons;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiAfterDhInitEvent;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiOneTimeEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IBindable;
import com.dalvirio.betterrenderdistance.config.BRDConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BRDDistantHorizonsCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("BetterRenderDistance");
    /**
     * About 11.31 blocks, which is sqrt(8² + 8²), the distance from the centre of a 16×16
     * footprint to a corner; calculateRadius takes it off the horizontal radius.
     */
    private static final double SECTION_XZ_PADDING = Math.sqrt(128.0D);
    /**
     * About 0.49. calculateRadius uses it to grow the radius with the screen's aspect ratio.
     */
    private static final double CLIP_TANGENT_SQUARED =
            Math.pow(Math.tan(Math.toRadians(35.0D)), 2.0D);
    /**
     * Starts true so the first update recomputes even though nothing is cached yet. The DH change
     * listener and apply set it, each update consumes it, and fail clears it.
     */
    private static final AtomicBoolean DIRTY = new AtomicBoolean(true);
    /**
     * Lets only the first caller of scheduleSetup queue finishSetup, even when both init and the
     * DH event handler get there.
     */
    private static final AtomicBoolean SETUP_SCHEDULED = new AtomicBoolean();

    private static boolean bound;
    /**
     * Two-sided handshake: whichever of init (after bind) and the after-init event finishes second
     * calls scheduleSetup, because the event may fire during or after bind.
     */
    private static volatile boolean bindingComplete;
    private static volatile boolean ready;
    /**
     * Once set, failed is never reset in this class, and every entry point checks it first.
     */
    private static volatile boolean failed;
    private static boolean initialized;

    private static boolean sodiumPresent;
    private static boolean irisPresent;
    private static String dhVersion = "unknown";
    private static MethodHandle shaderPackInUse;
    private static IDhApiConfigValue<Float> overdraw;
    /**
     * ownedValue is the override BRD wrote and verified. pendingValue is a value written but not
     * yet verified, kept so clearTrackedValue can still remove it if the write fails partway.
     */
    private static Float ownedValue;
    private static Float pendingValue;
    /**
     * DH's min/max for the overlap; a side DH reports as null becomes ±Float.MAX_VALUE.
     */
    private static float minimumValue;
    private static float maximumValue;
    /**
     * Set when another party owns the override. update then does nothing until BRD is disabled,
     * which resets this flag.
     */
    private static boolean suspended;

    /**
     * The inputs of the last computation, compared in update to skip unchanged ticks; lastEnabled
     * starting false forces the first computation.
     */
    private static boolean lastEnabled;
    private static boolean lastShaders;
    private static int lastRenderDistance = Integer.MIN_VALUE;
    private static int lastScaleBits;
    private static int lastWidth;
    private static int lastHeight;

    private BRDDistantHorizonsCompat() {
    }

    public static void init() {
        if (bound) {
            return;
        }
        bound = true;
        try {
            FabricLoader loader = FabricLoader.getInstance();
            dhVersion = loader.getModContainer("distanthorizons")
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
            sodiumPresent = loader.isModLoaded("sodium");
            irisPresent = loader.isModLoaded("iris");
            Minecraft client = Minecraft.getInstance();
            if (client == null) {
                throw new IllegalStateException("Minecraft client is unavailable.");
            }
            // The contract is checked before binding, so an incompatible DH API fails here with a
            // reflection error instead of partway through setup.
            verifyApiContract();
            InitHandler handler = new InitHandler(client);
            // getMethods includes inherited public methods, so this rejects a handler left with an
            // abstract DH event method that InitHandler does not implement.
            for (Method method : handler.getClass().getMethods()) {
                if (Modifier.isAbstract(method.getModifiers())) {
                    throw new NoSuchMethodException("Unimplemented DH event method: " + method);
                }
            }
            DhApi.events.bind(DhApiAfterDhInitEvent.class, handler);
            // If the event already fired during bind, ready is already true and setup is scheduled
            // here instead.
            bindingComplete = true;
            if (ready) {
                scheduleSetup(client);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            fail("Could not initialize the DH bridge.", error, true);
        }
    }

    /**
     * Any mismatch in field types, modifiers or method signatures throws a
     * ReflectiveOperationException, which init's catch turns into fail.
     */
    private static void verifyApiContract() throws ReflectiveOperationException {
        Field configs = DhApi.Delayed.class.getField("configs");
        Field events = DhApi.class.getField("events");
        if (!Modifier.isStatic(configs.getModifiers())
                || configs.getType() != IDhApiConfig.class
                || !Modifier.isStatic(events.getModifiers())
                || events.getType() != IDhApiEventInjector.class
                || !IDhApiOneTimeEvent.class.isAssignableFrom(DhApiAfterDhInitEvent.class)) {
            throw new NoSuchFieldException("Unsupported DH initialization contract.");
        }
        requireMethod(IDhApiEventInjector.class, "bind", void.class, Class.class, IBindable.class);
        requireMethod(DhApiAfterDhInitEvent.class, "afterDistantHorizonsInit",
                void.class, DhApiEventParam.class);
        requireMethod(DhApiAfterDhInitEvent.class, "fireEvent",
                void.class, DhApiEventParam.class);
        requireMethod(IDhApiConfig.class, "graphics", IDhApiGraphicsConfig.class);
        requireMethod(IDhApiGraphicsConfig.class, "overdrawPreventionRadius",
                IDhApiConfigValue.class);
        requireMethod(IDhApiConfigValue.class, "getValue", Object.class);
        requireMethod(IDhApiConfigValue.class, "getApiValue", Object.class);
        requireMethod(IDhApiConfigValue.class, "getDefaultValue", Object.class);
        requireMethod(IDhApiConfigValue.class, "getMinValue", Object.class);
        requireMethod(IDhApiConfigValue.class, "getMaxValue", Object.class);
        requireMethod(IDhApiConfigValue.class, "getCanBeOverrodeByApi", boolean.class);
        requireMethod(IDhApiConfigValue.class, "setValue", boolean.class, Object.class);
        requireMethod(IDhApiConfigValue.class, "clearValue", boolean.class);
        requireMethod(IDhApiConfigValue.class, "addChangeListener", void.class, Consumer.class);
    }

    /**
     * Return types must match exactly, so a method whose declared return type is narrower than
     * expected is rejected too. Static methods are rejected as well.
     */
    private static Method requireMethod(Class<?> type, String name, Class<?> returnType,
                                        Class<?>... parameters) throws ReflectiveOperationException {
        Method method = type.getMethod(name, parameters);
        if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != returnType) {
            throw new NoSuchMethodException("Unsupported DH method: " + method);
        }
        return method;
    }

    private static void scheduleSetup(Minecraft client) {
        // compareAndSet lets the first caller through; a second call, or any call after failure,
        // returns without queuing again.
        if (failed || !SETUP_SCHEDULED.compareAndSet(false, true)) {
            return;
        }
        try {
            client.execute(BRDDistantHorizonsCompat::finishSetup);
        } catch (RuntimeException | LinkageError error) {
            fail("Could not schedule DH compatibility setup.", error, true);
        }
    }

    private static void finishSetup() {
        if (failed || initialized) {
            return;
        }
        try {
            if (DhApi.Delayed.configs == null) {
                throw new IllegalStateException(
                        "DH finished initialization without its config API.");
            }
            // DhApi.Delayed.configs is read only here, after DH's init event, and was checked for
            // null just above.
            IDhApiConfigValue<Float> value =
                    DhApi.Delayed.configs.graphics().overdrawPreventionRadius();
            if (value == null || !value.getCanBeOverrodeByApi()) {
                throw new IllegalStateException("DH overlap cannot be overridden through its API.");
            }
            // Checks that the runtime class of this config value has concrete setValue, clearValue
            // and addChangeListener, since update and fail call them.
            for (Method method : new Method[] {
                    requireMethod(value.getClass(), "setValue", boolean.class, Object.class),
                    requireMethod(value.getClass(), "clearValue", boolean.class),
                    requireMethod(value.getClass(), "addChangeListener",
                            void.class, Consumer.class)}) {
                if (Modifier.isAbstract(method.getModifiers())) {
                    throw new NoSuchMethodException("Unimplemented DH config method: " + method);
                }
            }
            // The current and default values must be finite Floats; the API value, min and max may
            // be null.
            requireFloat(value.getValue(), false);
            requireFloat(value.getDefaultValue(), false);
            requireFloat(value.getApiValue(), true);
            Float minimum = requireFloat(value.getMinValue(), true);
            Float maximum = requireFloat(value.getMaxValue(), true);
            minimumValue = minimum == null ? -Float.MAX_VALUE : minimum;
            maximumValue = maximum == null ? Float.MAX_VALUE : maximum;
            // The bounds must overlap the range calculateRadius can return, 0.05 to 0.85. For
            // example, a DH minimum of 0.9 is rejected.
            if (minimumValue > maximumValue || minimumValue > 0.85F || maximumValue < 0.05F) {
                throw new IllegalStateException("DH overlap has incompatible bounds.");
            }
            // If the Iris lookup fails, shaderPackInUse stays null and shadersEnabled treats
            // shaders as on, which selects the 0.15 limit.
            if (irisPresent) {
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    Object instance = api.getMethod("getInstance").invoke(null);
                    // The handle is bound to the API instance, so it takes no arguments;
                    // invokeExact in shadersEnabled relies on its type being exactly ()boolean.
                    shaderPackInUse = MethodHandles.publicLookup()
                            .unreflect(api.getMethod("isShaderPackInUse"))
                            .bindTo(instance);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    LOGGER.warn("Could not query Iris shader state; using the smaller "
                            + "Distant Horizons overlap limit.", error);
                }
            }
            overdraw = value;
            registerChangeListener(value);
            ClientTickEvents.END_CLIENT_TICK.register(BRDDistantHorizonsCompat::update);
            // Set last, so update and apply stay no-ops unless every step of setup succeeded.
            initialized = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            fail("Could not finish DH compatibility setup.", error, true);
        }
    }

    /**
     * Any DH-side change marks DIRTY, so the next update rechecks ownership even when BRD's own
     * inputs are unchanged.
     */
    private static void registerChangeListener(IDhApiConfigValue<?> value) {
        // Changes are ignored after failure.
        value.addChangeListener(ignored -> {
            if (!failed) {
                DIRTY.set(true);
            }
        });
    }

    /**
     * Returns null only when nullable allows it; anything else must be a finite Float, so NaN,
     * infinities and other types throw.
     */
    private static Float requireFloat(Object value, boolean nullable) {
        if (value == null && nullable) {
            return null;
        }
        if (value instanceof Float number && Float.isFinite(number)) {
            return number;
        }
        throw new IllegalStateException(
                "DH returned an invalid overlap value type or non-finite number.");
    }

    /**
     * Runs at the end of every client tick once setup has finished, and also from apply.
     */
    private static void update(Minecraft client) {
        if (failed || !initialized || client == null || client.options == null) {
            return;
        }
        try {
            // While BRD is disabled, only a value BRD set or was setting is cleared. lastEnabled =
            // false forces a recompute on re-enable, and suspended is reset so ownership is
            // checked again.
            if (!BRDConfig.enabled) {
                lastEnabled = false;
                suspended = false;
                if (ownedValue != null || pendingValue != null) {
                    try {
                        clearTrackedValue();
                    } catch (RuntimeException | LinkageError error) {
                        // clearValue is false here because clearing is what just failed.
                        fail("Could not clear the DH overlap override.", error, false);
                    }
                }
                return;
            }
            if (suspended || client.gameRenderer == null) {
                return;
            }
            RenderTarget target = client.gameRenderer.mainRenderTarget();
            if (target == null || target.width <= 0 || target.height <= 0) {
                return;
            }
            // Same clamps as BRDCullMath.updateRadii: at least 2 chunks, and a scale in [0.05,
            // 2.0] with 0.5 used for non-finite values.
            int renderDistance = Math.max(client.options.getEffectiveRenderDistance(), 2);
            float scale = BRDConfig.verticalScale;
            if (!Float.isFinite(scale)) {
                scale = 0.5F;
            }
            scale = Math.max(0.05F, Math.min(2.0F, scale));
            int scaleBits = Float.floatToIntBits(scale);
            boolean shaders = shadersEnabled();
            // The dirty flag is consumed here, even if this tick returns early further down.
            boolean force = DIRTY.getAndSet(false);
            if (!force && lastEnabled && renderDistance == lastRenderDistance
                    && scaleBits == lastScaleBits && target.width == lastWidth
                    && target.height == lastHeight && shaders == lastShaders) {
                return;
            }
            lastEnabled = true;
            lastRenderDistance = renderDistance;
            lastScaleBits = scaleBits;
            lastWidth = target.width;
            lastHeight = target.height;
            lastShaders = shaders;

            Float current = requireFloat(overdraw.getApiValue(), true);
            // The API value no longer matches what BRD wrote, so another party changed it. BRD
            // drops ownership without clearing and suspends itself.
            if (ownedValue != null && !ownedValue.equals(current)) {
                ownedValue = null;
                suspended = true;
                LOGGER.info("The Distant Horizons overlap override changed externally; BRD will "
                        + "leave it unchanged until re-enabled.");
                return;
            }
            // An override set by another party before BRD wrote one is left alone.
            if (ownedValue == null && current != null) {
                suspended = true;
                LOGGER.info("Distant Horizons already has an API overlap override; BRD will leave "
                        + "it unchanged until re-enabled.");
                return;
            }

            float value =
                    calculateRadius(renderDistance, scale, target.width, target.height, shaders);
            // An out-of-bounds result throws and reaches fail through the catch below.
            if (value < minimumValue || value > maximumValue) {
                throw new IllegalStateException(
                        "The required overlap is outside DH's supported bounds.");
            }
            // The same value is already owned, so only check that DH still applies it (the
            // effective value equals the API value); otherwise fail.
            if (ownedValue != null && Float.compare(ownedValue, value) == 0) {
                if (!ownedValue.equals(requireFloat(overdraw.getValue(), false))) {
                    fail("DH stopped using the overlap override.", null, true);
                }
                return;
            }
            // Recorded before setValue, so if the write or its checks fail, fail can still clear
            // the value.
            pendingValue = value;
            if (!overdraw.setValue(value)) {
                fail("DH rejected the overlap override.", null, true);
                return;
            }
            // Both the stored API value and the value DH actually uses must equal the requested
            // radius before ownership is taken.
            Float applied = requireFloat(overdraw.getApiValue(), true);
            if (applied == null || Float.compare(applied, value) != 0) {
                fail("The DH overlap override could not be verified.", null, true);
                return;
            }
            if (!applied.equals(requireFloat(overdraw.getValue(), false))) {
                fail("DH is not using the requested overlap override.", null, true);
                return;
            }
            ownedValue = applied;
            pendingValue = null;
            LOGGER.info("Distant Horizons overlap radius set to {} (render distance {}, "
                    + "vertical scale {}).", value, renderDistance, scale);
        } catch (RuntimeException | LinkageError error) {
            fail("Could not update DH overlap.", error, true);
        }
    }

    /**
     * Called after BRD's settings were applied: brings DH's override in step at once instead of on
     * the next tick. Does nothing while the bridge is not set up or has failed.
     */
    public static void apply() {
        if (!failed && initialized) {
            // Forces the recompute even when the cached inputs still match.
            DIRTY.set(true);
            update(Minecraft.getInstance());
        }
    }

    // Clears the API override only if it is the value BRD set or was setting.
    private static void clearTrackedValue() {
        // Throws only when the API value is BRD's and either clearValue returns false or the value
        // is still there afterwards. An override that is null or belongs to another party is left
        // in DH, and only BRD's tracking is dropped.
        Float current = requireFloat(overdraw.getApiValue(), true);
        if (current != null && (current.equals(ownedValue) || current.equals(pendingValue))
                && (!overdraw.clearValue()
                || current.equals(requireFloat(overdraw.getApiValue(), true)))) {
            throw new IllegalStateException("DH did not clear the overlap override.");
        }
        ownedValue = null;
        pendingValue = null;
    }

    /**
     * Synchronized, and it returns early once failed, so only the first reason is logged and
     * cleared. error may be null, and a clearing error is either used as the error or attached to
     * it as suppressed.
     */
    private static synchronized void fail(String reason, Throwable error, boolean clearValue) {
        if (failed) {
            return;
        }
        failed = true;
        if (clearValue && overdraw != null && (ownedValue != null || pendingValue != null)) {
            try {
                clearTrackedValue();
            } catch (RuntimeException | LinkageError clearError) {
                if (error == null) {
                    error = clearError;
                } else if (error != clearError) {
                    error.addSuppressed(clearError);
                }
            }
        }
        ownedValue = null;
        pendingValue = null;
        // Drops any pending recompute; update and apply stop running once failed is set.
        DIRTY.set(false);
        LOGGER.warn("Distant Horizons compatibility disabled for this session (DH {}): {}",
                dhVersion, reason, error);
    }

    /**
     * Without Iris there are no shaders. With Iris but no usable handle, shaders are assumed on,
     * which selects the smaller limit.
     */
    private static boolean shadersEnabled() {
        if (!irisPresent) {
            return false;
        }
        if (shaderPackInUse == null) {
            return true;
        }
        try {
            return (boolean) shaderPackInUse.invokeExact();
        } catch (Throwable error) {
            // Errors other than LinkageError are rethrown. Any other failure drops the handle, so
            // later calls return true without trying again.
            if (error instanceof Error fatal && !(error instanceof LinkageError)) {
                throw fatal;
            }
            shaderPackInUse = null;
            LOGGER.warn("Could not query Iris shader state; using the smaller Distant Horizons "
                    + "overlap limit.", error);
            return true;
        }
    }

    /**
     * Example: render distance 12, scale 0.5, sodium loaded, 1920×1080, no shaders. distant = 196,
     * vanilla = (6 + 0.5) × 16 = 104, effective ≈ 104 × (1 − 11.31/196 − 1/104) ≈ 97.0, projection
     * ≈ 1.74, radius ≈ (64.7 − 16) × 1.74 / 192 ≈ 0.44, below the 0.85 limit.
     */
    private static float calculateRadius(int renderDistance, float verticalScale,
                                         int width, int height, boolean shaders) {
        double distantRadius = (renderDistance + 0.25D) * 16.0D;
        double vanillaRadius;
        double verticalPadding;
        // With sodium, the vertical distance is rounded to whole chunks (at least 1), as in
        // BRDCullMath. Otherwise it stays fractional with a 1.25-chunk floor and uses 9 instead of
        // 1 block of padding.
        if (sodiumPresent) {
            vanillaRadius = (Math.max(Math.round((double) renderDistance * verticalScale), 1)
                    + 0.5D) * 16.0D;
            verticalPadding = 1.0D;
        } else {
            vanillaRadius = Math.max((double) renderDistance * verticalScale + 0.5D, 1.25D) * 16.0D;
            verticalPadding = 9.0D;
        }
        // The smaller radius, shrunk by each padding as a fraction of its own radius. The factor
        // is clamped at 0, so the result is never negative.
        double effectiveRadius =
                Math.min(distantRadius, vanillaRadius) * Math.max(0.0D,
                        1.0D - SECTION_XZ_PADDING / distantRadius
                                - verticalPadding / vanillaRadius);
        double aspect = (double) width / height;
        double projectionScale =
                Math.sqrt(1.0D + CLIP_TANGENT_SQUARED * (aspect * aspect + 1.0D));
        double radius = (effectiveRadius / 1.5D - 16.0D) * projectionScale
                / (renderDistance * 16.0D);
        // nextDown keeps the result strictly below the computed float, and the clamp keeps it
        // within [0.05, radiusLimit].
        return Math.max(0.05F, Math.min(radiusLimit(renderDistance, shaders),
                Math.nextDown((float) radius)));
    }

    // Shaders and the shortest distances use the lowest limit.
    private static float radiusLimit(int renderDistance, boolean shaders) {
        if (shaders || renderDistance <= 2) {
            return 0.15F;
        }
        if (renderDistance <= 4) {
            return 0.25F;
        }
        if (renderDistance <= 6) {
            return 0.55F;
        }
        if (renderDistance <= 10) {
            return 0.75F;
        }
        return 0.85F;
    }

    /**
     * Receives DH's one-time after-init event, which may fire on a thread other than the client
     * thread.
     */
    private static final class InitHandler extends DhApiAfterDhInitEvent {
        private final Minecraft client;

        private InitHandler(Minecraft client) {
            this.client = client;
        }

        @Override
        public void afterDistantHorizonsInit(DhApiEventParam<Void> input) {
            try {
                if (failed) {
                    return;
                }
                // ready is set before bindingComplete is read, so if bind is still running, init
                // sees ready and schedules setup itself.
                ready = true;
                if (bindingComplete) {
                    scheduleSetup(client);
                }
            } catch (RuntimeException | LinkageError error) {
                fail("Could not handle DH initialization.", error, true);
            }
        }
    }
}
