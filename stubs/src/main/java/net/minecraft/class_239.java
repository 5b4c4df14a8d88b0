// Stand-in for Minecraft's HitResult, for the stand-in host.
package net.minecraft;

public class class_239 {
    // Stand-in for HitResult.Type.
    public enum class_240 { field_1333, field_1332 }

    protected final class_240 type;

    public class_239(class_240 type) { this.type = type; }
}
