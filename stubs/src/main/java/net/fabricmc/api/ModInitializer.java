// Stand-in for Fabric Loader's ModInitializer: the common entry point the host calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
