// Stand-in for Minecraft's Formatting (colour codes), for the stand-in host.
package net.minecraft;

public enum class_124 {
    field_1060('a'), field_1061('c'), field_1065('6'), field_1068('f'), field_1075('b'), field_1078('9');

    public final char code;

    class_124(char code) { this.code = code; }
}
