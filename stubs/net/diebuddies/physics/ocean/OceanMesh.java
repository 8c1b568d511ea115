// Stand-in for the Physics Mod's ocean mesh: its bounding box, from corner start to corner end.
package net.diebuddies.physics.ocean;

import org.joml.Vector3d;

public class OceanMesh {
    public final Box aabb;

    public OceanMesh(Vector3d start, Vector3d end) {
        this.aabb = new Box(start, end);
    }

    public record Box(Vector3d start, Vector3d end) {
    }
}
