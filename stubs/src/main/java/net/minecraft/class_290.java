// Stand-in for Minecraft's VertexFormats, for the stand-in host.
package net.minecraft;

public final class class_290 {
    public static final class_293 field_1575 = new class_293();

    private class_290() {}
}
