// Stand-in for Fabric Loader's ClientModInitializer: the client entry point the host calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
