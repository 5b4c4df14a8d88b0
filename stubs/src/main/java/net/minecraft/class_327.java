// Stand-in for Minecraft's TextRenderer, for the stand-in host: 6 units per character.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) { return text == null ? 0 : 6 * text.length(); }
}
