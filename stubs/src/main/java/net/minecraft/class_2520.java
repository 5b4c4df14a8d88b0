// Stand-in for Minecraft's NbtElement, for the stand-in host.
package net.minecraft;

public interface class_2520 {
    byte method_10711();
}
