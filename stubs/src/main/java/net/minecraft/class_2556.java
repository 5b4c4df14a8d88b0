// Stand-in for Minecraft's MessageType, for the stand-in host.
package net.minecraft;

public final class class_2556 {
    private class_2556() {}

    // Stand-in for MessageType.Parameters.
    public static final class class_7602 {}
}
