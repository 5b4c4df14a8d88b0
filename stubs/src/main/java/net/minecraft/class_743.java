// Stand-in for Minecraft's KeyboardInput, for the stand-in host.
package net.minecraft;

public class class_743 extends class_744 {}
