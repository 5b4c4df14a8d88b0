// Stand-in for Minecraft's DynamicRegistryManager (type only), for the stand-in host.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    // Stand-in for DynamicRegistryManager.Immutable.
    final class class_6890 implements class_5455 {}
}
