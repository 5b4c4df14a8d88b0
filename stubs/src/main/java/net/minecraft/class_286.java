// Stand-in for Minecraft's BufferRenderer: there is no renderer here, so drawing does nothing.
package net.minecraft;

public final class class_286 {
    private class_286() {}

    public static void method_43433(class_9801 buffer) { }
}
