// Stand-in for Minecraft's CommandRegistryAccess (type only), for the stand-in host.
package net.minecraft;

public class class_7157 {}
