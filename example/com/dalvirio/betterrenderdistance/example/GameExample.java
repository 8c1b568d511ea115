/*
 * Runs Better Render Distance through a scripted client session and prints what each step leaves
 * behind. main registers four mod ids and sets up the client, startMod creates the entrypoints
 * named in fabric.mod.json, and later steps tick the client, edit options through both Sodium
 * screens and draw two ocean meshes. Mixins are applied by inject: woven finds the target's mixin
 * through mixinFor and mixinTargets, defines a concrete subclass once and caches it in WOVEN, and
 * inject copies the target's @Shadow fields into a new instance before calling its @Inject method.
 * startMod must run before any tick or option edit, since those act on what the entrypoints
 * registered.
 */
package com.dalvirio.betterrenderdistance.example;

import com.dalvirio.betterrenderdistance.config.BRDConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.core.DistantHorizons;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI;
import net.caffeinemc.mods.sodium.client.gui.options.Option;
import net.caffeinemc.mods.sodium.client.gui.options.OptionGroup;
import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.caffeinemc.mods.sodium.client.gui.options.control.CyclingControl;
import net.caffeinemc.mods.sodium.client.gui.options.control.TickBoxControl;
import net.diebuddies.physics.ocean.OceanMesh;
import net.diebuddies.physics.ocean.OceanWorld;
import net.diebuddies.render.OceanRenderer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays the game's part for Better Render Distance on the stand-ins in stubs/: starts the mod as
 * Fabric does, applies its mixins as Mixin would after weaving, and runs each of its jobs once.
 * Argument: the game directory (a new temporary one when none is given).
 */
public final class GameExample {
    /**
     * Maps each target class to the subclass defined for its mixin. A class loader refuses a
     * second class with the same name, so without this cache a second inject on the same target
     * type, as step 5 does, would fail with a LinkageError.
     */
    private static final Map<Class<?>, Class<?>> WOVEN = new HashMap<>();

    private GameExample() {
    }

    /**
     * The steps share one client, one config file and one ConfigBuilder, so each step sees the
     * settings that the steps before it applied.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("brd-game");
        System.out.println("== 1. Game directory " + gameDir + "; Sodium, Distant Horizons, Iris and the Physics Mod loaded");
        FabricLoader loader = FabricLoader.getInstance();
        // Set before startMod, because the config file is written and later read under
        // gameDir/config.
        loader.setGameDir(gameDir);
        // These ids make the loader report the four mods as present; the tests show that the
        // Distant Horizons bridge starts only when that mod is listed.
        for (String mod : List.of("sodium", "distanthorizons", "iris", "physicsmod")) {
            loader.addMod(mod, "stand-in");
        }
        Minecraft client = Minecraft.getInstance();
        // Set before the first tick, since automatic vertical scale is computed on tick from the
        // render distance.
        client.options.setRenderDistance(12);
        client.gameRenderer.mainRenderTarget().resize(1920, 1080);
        Vec3 camera = new Vec3(0.5D, 70.0D, 0.5D);
        // The same camera Vec3 is passed to drawOcean in step 6, so culling is measured from this
        // point.
        client.gameRenderer.mainCamera().setPosition(camera);

        System.out.println("== 2. Fabric starts the mod");
        // A single builder receives the mod's registrations in startMod and is later queried with
        // getOption and applied with applyChanges.
        ConfigBuilder sodium = new ConfigBuilder();
        startMod(sodium);
        // The file already exists here because starting the mod writes the defaults when none are
        // on disk.
        printFile("config/betterrenderdistance.json", gameDir);

        System.out.println("== 3. Distant Horizons finishes starting; the client ticks");
        // Called before the ticks because the bridge sets the overdraw radius on the tick that
        // follows Distant Horizons finishing its start.
        DistantHorizons.finishInit();
        tick(client, 3);
        printScaleAndRadius();

        System.out.println("== 4. Sodium's options (current API)");
        printOptions(sodium);
        System.out.println("-- Auto Vertical Scale off, Vertical scale 120 %, Apply");
        // The option ids share the betterrenderdistance namespace via key. The percent option
        // holds 120, which applies as a scale of 1.2.
        sodium.<Boolean>getOption(key("vertical_scale_auto")).setValue(false);
        sodium.<Integer>getOption(key("vertical_scale_percent")).setValue(120);
        // Applying saves the config and reloads the world renderer, which is why the reload count
        // is printed next.
        sodium.applyChanges();
        tick(client, 1);
        printOptions(sodium);
        printFile("config/betterrenderdistance.json", gameDir);
        System.out.println("world renderer reloads: " + client.levelRenderer.reloadCount());
        printScaleAndRadius();

        System.out.println("== 5. Sodium's older video settings screen");
        SodiumOptionsGUI screen = new SodiumOptionsGUI(null);
        // The cast makes args a one-element array holding null rather than a null array, which
        // Arrays.copyOf in inject would reject. Running the mixin twice shows that the page is
        // added only once.
        inject(screen, (Object) null);
        inject(screen, (Object) null);
        System.out.println("pages after the mixin ran twice: " + screen.getPages().size());
        // Options are flattened in page order (Enabled, Auto Vertical Scale, Preset, Vertical
        // scale), so indices 1 and 2 below are the auto toggle and the preset.
        List<Option<?>> options = screen.getPages().get(0).getGroups().stream().flatMap(g -> g.getOptions().stream()).toList();
        printOptions(screen.getPages().get(0));
        System.out.println("-- click Auto Vertical Scale, click Preset, Apply");
        ((TickBoxControl) options.get(1).getControl()).click();
        ((CyclingControl<?>) options.get(2).getControl()).click();
        printOptions(screen.getPages().get(0));
        screen.applyChanges();
        printOptions(screen.getPages().get(0));
        printFile("config/betterrenderdistance.json", gameDir);
        printScaleAndRadius();

        System.out.println("== 6. Physics Mod ocean meshes");
        OceanRenderer renderer = new OceanRenderer();
        // The near mesh spans x from -16 to 16 around the camera. The far one starts at x 1024,
        // beyond the horizontal reach of render distance 12.
        OceanMesh near = new OceanMesh(new Vector3d(-16, 60, -16), new Vector3d(16, 63, 16));
        OceanMesh far = new OceanMesh(new Vector3d(1024, 60, 1024), new Vector3d(1056, 63, 1056));
        for (OceanMesh mesh : List.of(near, far)) {
            // drawOcean returns true when the injector cancelled the draw, so a culled mesh never
            // reaches the renderer.
            boolean cancelled = drawOcean(renderer, mesh, camera);
            System.out.println("mesh at x " + mesh.aabb.start().x + ": " + (cancelled ? "culled" : "drawn"));
        }
        // Only meshes whose draw call went through appear in getDrawn, so a working cull prints 1
        // of 2.
        System.out.println("drawn: " + renderer.getDrawn().size() + " of 2 (near " + renderer.getDrawn().contains(near) + ", far " + renderer.getDrawn().contains(far) + ")");
    }

    /** Starts the mod as Fabric does: each "client" entrypoint, then each "sodium:config_api_user" one. */
    public static void startMod(ConfigBuilder sodium) throws Exception {
        // Each entry in the entrypoint arrays is a fully qualified class name; create instantiates
        // it through its no-argument constructor.
        JsonObject entrypoints = readJson("fabric.mod.json").getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        // Each config entry point gets its early and then its late registration on the shared
        // builder before the next entry point is created.
        for (JsonElement name : entrypoints.getAsJsonArray("sodium:config_api_user")) {
            ConfigEntryPoint entryPoint = (ConfigEntryPoint) create(name.getAsString());
            entryPoint.registerConfigEarly(sodium);
            entryPoint.registerConfigLate(sodium);
        }
    }

    /** The ocean renderer's draw call with the mod's injector at its head; returns whether it was cancelled. */
    public static boolean drawOcean(OceanRenderer renderer, OceanMesh mesh, Vec3 camera) throws Exception {
        // The matrix, vertex format, world and render-pass map are fresh for every call; only the
        // mesh and the camera vary between calls.
        Matrix4f matrix = new Matrix4f();
        VertexFormat format = new VertexFormat();
        OceanWorld world = new OceanWorld();
        Long2ObjectOpenHashMap<Object> renderPasses = new Long2ObjectOpenHashMap<>();
        // Arguments are in the same order as queueOceanDrawCall's parameters, with the
        // CallbackInfo appended by inject. When the injector cancels, the real call is skipped.
        if (inject(renderer, matrix, format, camera, world, mesh, renderPasses)) {
            return true;
        }
        renderer.queueOceanDrawCall(matrix, format, camera, world, mesh, renderPasses);
        return false;
    }

    /**
     * Runs the mod's injector for target's class as Mixin would after weaving: the mixin listed in
     * the mod's mixin configs whose @Mixin names that class, with its @Shadow fields being target's
     * own, called with args and a CallbackInfo. Returns whether the injector cancelled the call.
     */
    public static boolean inject(Object target, Object... args) throws Exception {
        // The woven class extends the mixin, so its superclass is the mixin whose fields and
        // methods are read below.
        Class<?> woven = woven(target.getClass());
        Class<?> mixin = woven.getSuperclass();
        // The woven class declares exactly one constructor, the forwarding one generated in woven.
        // Every parameter receives null.
        Constructor<?> constructor = woven.getDeclaredConstructors()[0];
        Object instance = constructor.newInstance(new Object[constructor.getParameterCount()]);
        // Only fields declared on the mixin itself are scanned. Each @Shadow field takes the value
        // of the target's declared field of the same name, and getDeclaredField throws if the
        // target has none. Reassigning a shadow field inside the injector does not reach the
        // target, but changes made through a shared object, such as a list, do.
        for (Field shadow : mixin.getDeclaredFields()) {
            if (shadow.isAnnotationPresent(Shadow.class)) {
                Field own = target.getClass().getDeclaredField(shadow.getName());
                own.setAccessible(true);
                shadow.setAccessible(true);
                shadow.set(instance, own.get(target));
            }
        }
        // The first @Inject method found is the one run; getDeclaredMethods has no defined order,
        // so a mixin with several injectors would get an arbitrary one.
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject != null) {
                // The CallbackInfo carries the first method name from the annotation and honours
                // its cancellable flag, so cancel only takes effect when the injector is declared
                // cancellable.
                CallbackInfo ci = new CallbackInfo(inject.method()[0], inject.cancellable());
                // The CallbackInfo goes last, matching the handler's signature: the target
                // method's arguments followed by the callback.
                Object[] withCi = Arrays.copyOf(args, args.length + 1);
                withCi[args.length] = ci;
                method.setAccessible(true);
                method.invoke(instance, withCi);
                return ci.isCancelled();
            }
        }
        throw new IllegalStateException("No @Inject in " + mixin);
    }

    private static Class<?> mixinFor(Class<?> target) throws Exception {
        for (JsonElement config : readJson("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject json = readJson(config.getAsString());
            for (JsonElement name : json.getAsJsonArray("client")) {
                String mixin = json.get("package").getAsString() + "." + name.getAsString();
                if (mixinTargets(mixin).contains(target.getName())) {
                    return Class.forName(mixin);
                }
            }
        }
        throw new IllegalStateException("No mixin targets " + target.getName());
    }

    /** @Mixin is kept in the class file only, so it is read as Mixin reads it, with ASM. */
    private static List<String> mixinTargets(String mixin) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if ("targets".equals(annotation.values.get(i))) {
                        // ASM gives target names in internal form with slashes; converting to dots
                        // lets mixinFor compare them with Class.getName. Only the string "targets"
                        // element is read, so a mixin naming its target by class literal gives an
                        // empty list here.
                        return ((List<?>) annotation.values.get(i + 1)).stream().map(t -> ((String) t).replace('/', '.')).toList();
                    }
                }
            }
        }
        return List.of();
    }

    /** A mixin class is abstract; this defines a concrete subclass of target's mixin, once, to stand for the woven target. */
    private static synchronized Class<?> woven(Class<?> target) throws Exception {
        Class<?> woven = WOVEN.get(target);
        if (woven == null) {
            Class<?> mixin = mixinFor(target);
            // The generated class is named after the mixin with "$Woven" appended, keeping it in
            // the mixin's package, which defineClass on a lookup into that class requires.
            String parent = Type.getInternalName(mixin);
            Constructor<?> constructor = mixin.getDeclaredConstructors()[0];
            // The generated constructor copies the descriptor of the mixin's first constructor and
            // forwards every argument to it through INVOKESPECIAL.
            String descriptor = Type.getConstructorDescriptor(constructor);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, parent + "$Woven", null, parent, null);
            var init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", descriptor, null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            // Each parameter is loaded with ALOAD from slots 1 to n, one slot each, so forwarding
            // holds when every parameter is a reference type.
            for (int i = 1; i <= constructor.getParameterCount(); i++) {
                init.visitVarInsn(Opcodes.ALOAD, i);
            }
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", descriptor, false);
            init.visitInsn(Opcodes.RETURN);
            // COMPUTE_MAXS makes the writer work out the stack and local sizes, so the zeros
            // passed here are ignored.
            init.visitMaxs(0, 0);
            init.visitEnd();
            writer.visitEnd();
            // privateLookupIn gives a lookup with full access in the mixin's class, so the new
            // class is defined in the mixin's loader and package.
            woven = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
            WOVEN.put(target, woven);
        }
        return woven;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * The file is read as UTF-8 and must hold a JSON object at the top level; getAsJsonObject
     * throws on anything else.
     */
    private static JsonObject readJson(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Looks the name up on this class's loader; getResourceAsStream returns null when no resource
     * has that name.
     */
    private static InputStream resource(String name) {
        return GameExample.class.getClassLoader().getResourceAsStream(name);
    }

    private static Identifier key(String path) {
        return Identifier.fromNamespaceAndPath("betterrenderdistance", path);
    }

    private static void tick(Minecraft client, int times) {
        for (int i = 0; i < times; i++) {
            client.tick();
        }
    }

    /**
     * A non-null API value means some mod has set an override through the Distant Horizons API;
     * otherwise the radius is Distant Horizons' own setting.
     */
    private static void printScaleAndRadius() {
        IDhApiConfigValue<Float> radius = DhApi.Delayed.configs.graphics().overdrawPreventionRadius();
        System.out.println("effective vertical scale: " + BRDConfig.verticalScale
                + "; DH overdraw prevention radius: " + radius.getValue()
                + (radius.getApiValue() != null ? " (API override)" : " (DH's own value)"));
    }

    /**
     * Prints every option on every page of every registered mod with its shown text, marking those
     * currently disabled.
     */
    private static void printOptions(ConfigBuilder sodium) {
        sodium.getMods().forEach(mod -> mod.getPages().forEach(page -> {
            System.out.println("mod " + mod.getName() + " (icon " + mod.getIcon() + "), page " + page.getName().getString());
            for (OptionGroupBuilder group : page.getGroups()) {
                for (OptionBuilder<?> option : group.getOptions()) {
                    System.out.println("  [" + group.getName().getString() + "] " + option.getName().getString() + " = "
                            + option.getValueText() + (option.isEnabled() ? "" : " (disabled)"));
                }
            }
        }));
    }

    /**
     * Marks options that are unavailable and those with a pending change not yet applied.
     */
    private static void printOptions(OptionPage page) {
        System.out.println("page " + page.getName().getString());
        for (OptionGroup group : page.getGroups()) {
            for (Option<?> option : group.getOptions()) {
                System.out.println("  " + option.getName().getString() + " = " + option.getControl().getValueText().getString()
                        + (option.isAvailable() ? "" : " (unavailable)") + (option.hasChanged() ? " (changed)" : ""));
            }
        }
    }

    /**
     * Runs of whitespace collapse to one space so the saved JSON prints on a single line.
     */
    private static void printFile(String name, Path gameDir) throws IOException {
        System.out.println(name + ": " + Files.readString(gameDir.resolve(name)).replaceAll("\\s+", " "));
    }
}
