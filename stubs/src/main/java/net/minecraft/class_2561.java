// Stand-in for Minecraft's Text, for the stand-in host: plain strings.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String s) { return new class_5250(s == null ? "" : s); }
}
