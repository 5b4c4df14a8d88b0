// Stand-in for Minecraft's RegistryKeys, for the stand-in host.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<?> field_41236 = class_5321.of("minecraft:root", "minecraft:worldgen/biome");

    private class_7924() {}
}
