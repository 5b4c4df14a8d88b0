// Stand-in for Minecraft's NbtComponent (custom data), for the stand-in host.
package net.minecraft;

public record class_9279(class_2487 nbt) {
    public boolean method_57450(String key) { return nbt.method_10545(key); }
    public class_2487 method_57461() { return nbt.copy(); }

    @Override public String toString() { return nbt.toString(); }
}
