// Stand-in for Minecraft's ComponentType, for the stand-in host.
package net.minecraft;

public record class_9331<T>(String id) {}
