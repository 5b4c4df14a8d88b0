// Stand-in for Minecraft's CropBlock, for the stand-in host.
package net.minecraft;

public class class_2302 extends class_2248 {
    class_2302(class_2960 id) { super(id); }
}
