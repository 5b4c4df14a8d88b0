// Stand-in for Minecraft's Vec3d, for the stand-in host.
package net.minecraft;

public record class_243(double x, double y, double z) {
    public class_243 method_1019(class_243 o) { return new class_243(x + o.x, y + o.y, z + o.z); }
    public class_243 method_1021(double f) { return new class_243(x * f, y * f, z * f); }
}
