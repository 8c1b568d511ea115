// Stand-in for Minecraft's world renderer: draws nothing, counts the reloads asked of it.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int reloads;

    public void allChanged() {
        reloads++;
    }

    public int reloadCount() {
        return reloads;
    }
}
