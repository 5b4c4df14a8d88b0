// Stand-in for Fabric Loader's ModContainer: one loaded mod and its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    /** Host helper: a mod with the given id, display name and version text. */
    public static ModContainer of(String id, String name, String version) {
        return new ModContainer(new ModMetadata(id, name, new Version(version)));
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
