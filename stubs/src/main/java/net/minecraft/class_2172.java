// Stand-in for Minecraft's CommandSource, for the stand-in host.
package net.minecraft;

public interface class_2172 {}
