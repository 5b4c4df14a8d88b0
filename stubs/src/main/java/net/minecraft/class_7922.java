// Stand-in for Minecraft's DefaultedRegistry, for the stand-in host.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
    class_2960 method_10221(T value);
}
