// Stand-in for Minecraft's HoverEvent, for the stand-in host.
package net.minecraft;

public record class_2568(class_5247 action, Object value) {
    // Stand-in for HoverEvent.Action.
    public static final class class_5247 {
        public static final class_5247 field_24342 = new class_5247();
    }
}
