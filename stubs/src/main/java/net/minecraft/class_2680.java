// Stand-in for Minecraft's BlockState, for the stand-in host.
package net.minecraft;

public record class_2680(class_2248 block) {
    public boolean method_26215() { return "air".equals(block.id.method_12832()); }
    public class_2248 method_26204() { return block; }
}
