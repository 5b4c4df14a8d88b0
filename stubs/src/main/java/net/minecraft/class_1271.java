// Stand-in for Minecraft's TypedActionResult, for the stand-in host.
package net.minecraft;

public class class_1271<T> {
    private final T value;
    /**
     * Only records pass or not, unlike the game's result, which keeps its full ActionResult kind.
     */
    private final boolean pass;

    private class_1271(T value, boolean pass) { this.value = value; this.pass = pass; }

    public static <T> class_1271<T> method_22430(T value) { return new class_1271<>(value, true); }
    public static <T> class_1271<T> method_22428(T value) { return new class_1271<>(value, false); }

    public boolean isPass() { return pass; }
}
