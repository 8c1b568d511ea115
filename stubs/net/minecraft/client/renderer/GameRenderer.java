// Stand-in for Minecraft's game renderer: its camera and the window's render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final RenderTarget target = new RenderTarget(854, 480);

    public Camera mainCamera() {
        return camera;
    }

    public RenderTarget mainRenderTarget() {
        return target;
    }
}
