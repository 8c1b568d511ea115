// Stand-in for the Physics Mod's ocean renderer: records the meshes whose draw calls it queues.
package net.diebuddies.render;

import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.diebuddies.physics.ocean.OceanMesh;
import net.diebuddies.physics.ocean.OceanWorld;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class OceanRenderer {
    private final List<OceanMesh> drawn = new ArrayList<>();

    /**
     * Keeps only the mesh and ignores the other arguments; the Physics Mod's renderer uses them to
     * queue a real draw.
     */
    public void queueOceanDrawCall(Matrix4f matrix4f, VertexFormat format, Vec3 cameraPos, OceanWorld oceanWorld,
                                   OceanMesh oceanMesh, Long2ObjectMap<?> renderPasses) {
        drawn.add(oceanMesh);
    }

    public List<OceanMesh> getDrawn() {
        return drawn;
    }
}
