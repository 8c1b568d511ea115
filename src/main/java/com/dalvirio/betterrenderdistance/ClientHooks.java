package com.dalvirio.betterrenderdistance;

import net.minecraft.client.Minecraft;

/** Game-side effects of BRD's settings, shared by both Sodium option pages. */
public final class ClientHooks {
    private ClientHooks() {
    }

    /**
     * Called after options are applied. Reloads the world renderer so the new range takes effect,
     * as the older page's REQUIRES_RENDERER_RELOAD flag asks.
     */
    public static void onConfigApplied() {
        Minecraft.getInstance().levelRenderer.allChanged();
    }
}
