// Stand-in for the Physics Mod's ocean world, passed along with each ocean draw call.
package net.diebuddies.physics.ocean;

public class OceanWorld {
}
