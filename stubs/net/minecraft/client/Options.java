// Stand-in for Minecraft's options: the render distance in chunks.
package net.minecraft.client;

public class Options {
    private int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public void setRenderDistance(int chunks) {
        renderDistance = chunks;
    }
}
