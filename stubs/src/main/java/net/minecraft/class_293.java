// Stand-in for Minecraft's VertexFormat and its DrawMode, for the stand-in host.
package net.minecraft;

public class class_293 {
    public enum class_5596 { field_27382 }
}
