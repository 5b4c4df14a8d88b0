// Stand-in for Minecraft's RegistryWrapper (type only), for the stand-in host.
package net.minecraft;

public interface class_7225 {
    // Stand-in for RegistryWrapper.WrapperLookup, the registries a stack is encoded with.
    interface class_7874 {}
}
