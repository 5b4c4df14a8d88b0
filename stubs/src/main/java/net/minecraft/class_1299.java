// Stand-in for Minecraft's EntityType (type only), for the stand-in host.
package net.minecraft;

public class class_1299<T> {}
