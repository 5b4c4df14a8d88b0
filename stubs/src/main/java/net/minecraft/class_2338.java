// Stand-in for Minecraft's BlockPos, for the stand-in host.
package net.minecraft;

public record class_2338(int x, int y, int z) {
    public class_2338 method_10084() { return new class_2338(x, y + 1, z); }
}
