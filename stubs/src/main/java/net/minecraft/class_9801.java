// Stand-in for Minecraft's BuiltBuffer (type only), for the stand-in host.
package net.minecraft;

public class class_9801 {}
