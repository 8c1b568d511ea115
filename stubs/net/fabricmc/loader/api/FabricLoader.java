// Stand-in for Fabric Loader: the game directory and the loaded mods, which the game's side sets.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, String> versions = new HashMap<>();
    private Path gameDir = Path.of("");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return versions.containsKey(id);
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(versions.get(id)).map(ModContainer::new);
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Not part of Fabric Loader's API, where the loaded mods come from discovery at launch; this
     * stub only knows the mods added here.
     */
    public void addMod(String id, String version) {
        versions.put(id, version);
    }
}
