// Stand-in for Minecraft's ClickEvent, for the stand-in host.
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    // Stand-in for ClickEvent.Action.
    public enum class_2559 { field_11750, field_21462 }
}
