// Stand-in for Minecraft's RaycastContext, for the stand-in host.
package net.minecraft;

public class class_3959 {
    // Stand-in for RaycastContext.ShapeType.
    public enum class_3960 { field_17559 }
    // Stand-in for RaycastContext.FluidHandling.
    public enum class_242 { field_1348 }

    public final class_243 start, end;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
        this.start = start; this.end = end;
    }
}
