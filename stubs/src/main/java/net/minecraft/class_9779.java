// Stand-in for Minecraft's RenderTickCounter (type only), for the stand-in host.
package net.minecraft;

public class class_9779 {}
