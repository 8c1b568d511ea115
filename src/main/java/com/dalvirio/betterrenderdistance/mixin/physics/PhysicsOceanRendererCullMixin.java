/*
 * Skips queuing an ocean mesh's draw call in an external ocean renderer when its bounding box
 * fails the horizontal range test in BRDCullMath. At the head of queueOceanDrawCall, the injected
 * hook finds the mesh's box field, then the box's min and max accessors, then per-axis coordinate
 * accessors, all by reflection. Each lookup is cached in static fields tied to the runtime class
 * last seen, and is redone only when that class changes. A thrown error, a missing box field or an
 * unusable box class sets brd$disabled, after which every draw proceeds unculled.
 */
package com.dalvirio.betterrenderdistance.mixin.physics;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalvirio.betterrenderdistance.BRDCullMath;
import com.dalvirio.betterrenderdistance.config.BRDConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.diebuddies.render.OceanRenderer", remap = false)
public abstract class PhysicsOceanRendererCullMixin {

    /**
     * Nothing resets this flag, so once it is set it holds for the session, and each later draw
     * costs only this check.
     */
    @Unique
    private static boolean brd$disabled;

    /**
     * Compared by identity in brd$initMesh to decide whether brd$oceanMeshAabb can be reused.
     */
    @Unique
    private static Class<?> brd$meshClass;

    @Unique
    private static Field brd$oceanMeshAabb;

    @Unique
    private static Class<?> brd$aabbClass;

    @Unique
    private static Field brd$aabbStart;

    @Unique
    private static Field brd$aabbEnd;

    /**
     * After brd$initAabb, either the start/end field pair or this getMin/getMax method pair is
     * set, not both, and brd$getMin and brd$getMax read the field pair first.
     */
    @Unique
    private static Method brd$aabbGetMin;

    @Unique
    private static Method brd$aabbGetMax;

    @Unique
    private static Class<?> brd$vectorClass;

    @Unique
    private static Field brd$vectorX;

    @Unique
    private static Field brd$vectorY;

    @Unique
    private static Field brd$vectorZ;

    /**
     * Each of these is set only when the field of the same axis is missing, so at most one
     * accessor per axis is non-null.
     */
    @Unique
    private static Method brd$vectorXMethod;

    @Unique
    private static Method brd$vectorYMethod;

    @Unique
    private static Method brd$vectorZMethod;

    /**
     * With require = 0 the mod still loads if this signature is absent, and the hook simply never
     * runs; cancellable lets ci.cancel() skip the original method body.
     */
    @Inject(
            method = "queueOceanDrawCall(Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/vertex/VertexFormat;Lnet/minecraft/world/phys/Vec3;Lnet/diebuddies/physics/ocean/OceanWorld;Lnet/diebuddies/physics/ocean/OceanMesh;Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void betterrenderdistance$cullOceanMesh(
            Matrix4f matrix4f,
            VertexFormat format,
            Vec3 cameraPos,
            @Coerce Object oceanWorld,
            @Coerce Object oceanMesh,
            Long2ObjectMap<?> renderPasses,
            CallbackInfo ci
    ) {
        // Returning without cancelling lets the draw go ahead, as every early return below does,
        // so a failed lookup never hides the ocean.
        if (!BRDConfig.enabled || brd$disabled || oceanMesh == null) {
            return;
        }

        try {
            if (!brd$initMesh(oceanMesh)) {
                return;
            }
            Object aabb = brd$oceanMeshAabb.get(oceanMesh);
            if (aabb == null) {
                return;
            }
            Object min = brd$getMin(aabb);
            Object max = brd$getMax(aabb);
            if (min == null || max == null) {
                return;
            }

            double x1 = brd$coord(min, 'x');
            double y1 = brd$coord(min, 'y');
            double z1 = brd$coord(min, 'z');
            double x2 = brd$coord(max, 'x');
            double y2 = brd$coord(max, 'y');
            double z2 = brd$coord(max, 'z');
            // Corners are ordered per axis so a box stored with reversed ends still works; for
            // example, start x 10 and end x -5 give minX -5 and maxX 10.
            double minX = Math.min(x1, x2);
            double maxX = Math.max(x1, x2);
            double minY = Math.min(y1, y2);
            double maxY = Math.max(y1, y2);
            double minZ = Math.min(z1, z2);
            double maxZ = Math.max(z1, z2);

            // When the range test accepts the box the draw proceeds; otherwise the whole mesh is
            // dropped for this frame.
            if (BRDCullMath.isBoxNearestHorizontalWithin(minX, maxX, minY, maxY, minZ, maxZ)) {
                return;
            }
            ci.cancel();
        } catch (Throwable t) {
            // Any reflection failure turns culling off for the rest of the session
            brd$disabled = true;
        }
    }

    /**
     * A null box value returns false without disabling, so the next call retries; the class and
     * field are cached only after brd$initAabb succeeds.
     */
    @Unique
    private static boolean brd$initMesh(Object oceanMesh) throws ReflectiveOperationException {
        Class<?> meshClass = oceanMesh.getClass();
        if (brd$meshClass == meshClass && brd$oceanMeshAabb != null) {
            return true;
        }

        Field aabb = brd$findField(meshClass, "aabb");
        if (aabb == null) {
            aabb = brd$findAabbFieldByShape(oceanMesh);
        }
        if (aabb == null) {
            brd$disabled = true;
            return false;
        }

        Object aabbObj = aabb.get(oceanMesh);
        if (aabbObj == null) {
            return false;
        }
        if (!brd$initAabb(aabbObj)) {
            brd$disabled = true;
            return false;
        }

        brd$meshClass = meshClass;
        brd$oceanMeshAabb = aabb;
        return true;
    }

    // Fallback: first instance field whose value exposes start/end fields or getMin/getMax methods
    @Unique
    private static Field brd$findAabbFieldByShape(Object oceanMesh) throws IllegalAccessException {
        Class<?> cursor = oceanMesh.getClass();
        while (cursor != null) {
            Field[] fields = cursor.getDeclaredFields();
            for (Field candidate : fields) {
                if (Modifier.isStatic(candidate.getModifiers())) {
                    continue;
                }
                candidate.setAccessible(true);
                Object value = candidate.get(oceanMesh);
                if (value != null && brd$looksLikeAabb(value)) {
                    return candidate;
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    @Unique
    private static boolean brd$looksLikeAabb(Object value) {
        Class<?> cls = value.getClass();
        if (brd$findField(cls, "start") != null && brd$findField(cls, "end") != null) {
            return true;
        }
        return brd$findMethod(cls, "getMin") != null && brd$findMethod(cls, "getMax") != null;
    }

    /**
     * Start/end fields take priority; the method pair is tried only when either field is missing.
     */
    @Unique
    private static boolean brd$initAabb(Object aabb) {
        Class<?> aabbClass = aabb.getClass();
        if (brd$aabbClass == aabbClass) {
            return (brd$aabbStart != null && brd$aabbEnd != null) || (brd$aabbGetMin != null && brd$aabbGetMax != null);
        }

        brd$aabbClass = aabbClass;
        brd$aabbStart = brd$findField(aabbClass, "start");
        brd$aabbEnd = brd$findField(aabbClass, "end");
        brd$aabbGetMin = null;
        brd$aabbGetMax = null;

        if (brd$aabbStart != null && brd$aabbEnd != null) {
            return true;
        }

        // One of the pair may have been found on its own, so both are cleared to keep brd$getMin
        // and brd$getMax from mixing a field with a method.
        brd$aabbStart = null;
        brd$aabbEnd = null;
        brd$aabbGetMin = brd$findMethod(aabbClass, "getMin");
        brd$aabbGetMax = brd$findMethod(aabbClass, "getMax");
        return brd$aabbGetMin != null && brd$aabbGetMax != null;
    }

    @Unique
    private static Object brd$getMin(Object aabb) throws ReflectiveOperationException {
        if (brd$aabbStart != null) {
            return brd$aabbStart.get(aabb);
        }
        return brd$aabbGetMin.invoke(aabb);
    }

    @Unique
    private static Object brd$getMax(Object aabb) throws ReflectiveOperationException {
        if (brd$aabbEnd != null) {
            return brd$aabbEnd.get(aabb);
        }
        return brd$aabbGetMax.invoke(aabb);
    }

    /**
     * JOML Vector3d is read directly from its public fields; any other vector class goes through
     * the cached reflective accessors. Casting to Number lets float or int coordinates work as
     * well.
     */
    @Unique
    private static double brd$coord(Object vector, char axis) throws ReflectiveOperationException {
        if (vector.getClass() == Vector3d.class) {
            Vector3d v = (Vector3d) vector;
            if (axis == 'x') {
                return v.x;
            }
            if (axis == 'y') {
                return v.y;
            }
            return v.z;
        }

        brd$initVector(vector);
        Field field;
        Method method;
        if (axis == 'x') {
            field = brd$vectorX;
            method = brd$vectorXMethod;
        } else if (axis == 'y') {
            field = brd$vectorY;
            method = brd$vectorYMethod;
        } else {
            field = brd$vectorZ;
            method = brd$vectorZMethod;
        }
        if (field != null) {
            return ((Number) field.get(vector)).doubleValue();
        }
        if (method != null) {
            return ((Number) method.invoke(vector)).doubleValue();
        }
        // Reached when an axis has neither a field nor a method; the hook's catch then turns
        // culling off.
        throw new NoSuchFieldException();
    }

    /**
     * The cache holds one class, so min and max vectors of different classes would re-resolve on
     * each switch.
     */
    @Unique
    private static void brd$initVector(Object vector) {
        Class<?> vectorClass = vector.getClass();
        if (brd$vectorClass == vectorClass) {
            return;
        }
        brd$vectorClass = vectorClass;
        brd$vectorX = brd$findField(vectorClass, "x");
        brd$vectorY = brd$findField(vectorClass, "y");
        brd$vectorZ = brd$findField(vectorClass, "z");
        brd$vectorXMethod = brd$vectorX == null ? brd$findMethod(vectorClass, "x") : null;
        brd$vectorYMethod = brd$vectorY == null ? brd$findMethod(vectorClass, "y") : null;
        brd$vectorZMethod = brd$vectorZ == null ? brd$findMethod(vectorClass, "z") : null;
    }

    /**
     * Searches the class and then each superclass for a declared field, made accessible, returning
     * null when none matches; only NoSuchFieldException is caught.
     */
    @Unique
    private static Field brd$findField(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Finds only zero-argument methods, searched the same way as brd$findField.
     */
    @Unique
    private static Method brd$findMethod(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }
}
