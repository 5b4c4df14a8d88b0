// Stand-in for Minecraft's GameRenderer, for the stand-in host: no shaders.
package net.minecraft;

public class class_757 {
    public static class_5944 method_34543() { return null; }
}
