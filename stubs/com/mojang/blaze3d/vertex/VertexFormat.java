// Stand-in for the game's vertex format, named by the ocean renderer's draw call.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
