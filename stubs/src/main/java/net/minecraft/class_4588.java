// Stand-in for Minecraft's VertexConsumer, for the stand-in host: vertex data is dropped.
package net.minecraft;

public interface class_4588 {
    class_4588 method_22913(float u, float v);

    class_4588 method_1336(int r, int g, int b, int a);
}
