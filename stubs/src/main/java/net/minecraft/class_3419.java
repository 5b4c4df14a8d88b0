// Stand-in for Minecraft's SoundCategory, for the stand-in host: the master and music volumes.
package net.minecraft;

public enum class_3419 { field_15250, field_15253 }
