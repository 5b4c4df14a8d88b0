// Stand-in for Minecraft's RegistryEntry (type only), for the stand-in host.
package net.minecraft;

public interface class_6880<T> {}
