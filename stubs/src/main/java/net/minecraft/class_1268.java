// Stand-in for Minecraft's Hand, for the stand-in host.
package net.minecraft;

public enum class_1268 { field_5808 }
