// Stand-in for Minecraft's BlockEntity (type only), for the stand-in host.
package net.minecraft;

public class class_2586 {}
