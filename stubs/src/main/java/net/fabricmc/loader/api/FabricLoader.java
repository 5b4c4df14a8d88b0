// Stand-in for Fabric Loader's FabricLoader: the game directory and loaded mods the host sets.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of(".");
    private volatile List<ModContainer> mods = List.of();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Host hook: sets the game directory and the mods reported as loaded. */
    public void setup(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = List.copyOf(mods);
    }

    public Path getGameDir() {
        return gameDir;
    }

    public boolean isModLoaded(String id) {
        for (ModContainer m : mods) {
            if (m.getMetadata().getId().equals(id)) return true;
        }
        return false;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }
}
