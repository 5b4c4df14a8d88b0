// Stand-in for Minecraft's ClientPlayerInteractionManager (type only), for the stand-in host.
package net.minecraft;

public class class_636 {}
