// Stand-in for Minecraft's KeyBinding, for the stand-in host: the host presses it.
package net.minecraft;

public class class_304 {
    private final String id;
    private final int code;
    private int presses;

    public class_304(String id, int code, String category) { this.id = id; this.code = code; }

    public boolean method_1436() { if (presses == 0) return false; presses--; return true; }

    public int code() { return code; }
    public String id() { return id; }

    /** Host hook: one press of the key. */
    public void press() { presses++; }
}
