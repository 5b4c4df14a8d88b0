// Stand-in for Minecraft's HungerManager, for the stand-in host.
package net.minecraft;

public class class_1702 {
    public int method_7586() { return 20; }
    public float method_7589() { return 5f; }
}
