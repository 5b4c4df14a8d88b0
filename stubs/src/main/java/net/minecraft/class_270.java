// Stand-in for Minecraft's AbstractTeam, for the stand-in host.
package net.minecraft;

public abstract class class_270 {
    // Stand-in for AbstractTeam.VisibilityRule.
    public enum class_272 { field_1442 }
}
