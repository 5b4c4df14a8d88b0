// Stand-in for Minecraft's RegistryKey, for the stand-in host.
package net.minecraft;

public record class_5321<T>(class_2960 registry, class_2960 value) {
    public static <T> class_5321<T> of(String registry, String value) {
        return new class_5321<>(class_2960.method_60654(registry), class_2960.method_60654(value));
    }

    public class_2960 method_29177() { return value; }
}
