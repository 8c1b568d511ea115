// Stand-in for Iris' API: whether a shader pack is in use, which the game's side sets.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    public void setShaderPackInUse(boolean inUse) {
        shaderPackInUse = inUse;
    }
}
