// Stand-in for Fabric Loader's mod container, holding only the mod's version.
package net.fabricmc.loader.api;

public final class ModContainer {
    private final Metadata metadata;

    ModContainer(String version) {
        this.metadata = new Metadata(new Version(version));
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public record Metadata(Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
