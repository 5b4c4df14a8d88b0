// Stand-in for Minecraft's ResourcePackManager (type only), for the stand-in host.
package net.minecraft;

public class class_3283 {}
