// Stand-in for Minecraft's KeyBinding, for the stand-in host: the host presses it.
package net.minecraft;

public class class_304 {
    private final String id;
    private final int code;
    private int presses;
    private boolean held;

    public class_304(String id, int code, String category) { this.id = id; this.code = code; }

    public boolean method_1436() { if (presses == 0) return false; presses--; return true; }

    public int code() { return code; }
    public String id() { return id; }

    public boolean method_1434() { return held; }

    public void method_23481(boolean pressed) { held = pressed; }

    /** Host hook: one press of the key. */
    public void press() { presses++; }
}
