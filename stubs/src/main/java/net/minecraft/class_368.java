// Stand-in for Minecraft's Toast, for the stand-in host.
package net.minecraft;

public interface class_368 {
}
