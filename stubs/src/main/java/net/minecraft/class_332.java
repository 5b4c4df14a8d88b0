// Stand-in for Minecraft's DrawContext, for the stand-in host: records what is drawn as text lines,
// at screen positions (through its matrix stack).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final int width;
    private final int height;
    private final class_4587 matrices = new class_4587();
    private final List<String> draws = new ArrayList<>();

    /** Host hook: a context for a window of the given scaled size. */
    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public class_4587 method_51448() { return matrices; }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    public void method_44379(int x1, int y1, int x2, int y2) { }

    public void method_44380() { }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        draws.add("text " + matrices.point(x, y) + " " + text);
        return x + textRenderer.method_1727(text);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        draws.add("fill " + matrices.point(x1, y1) + "," + matrices.point(x2, y2) + " " + Integer.toHexString(color));
    }

    public void method_52706(class_2960 sprite, int x, int y, int width, int height) {
        draws.add("sprite " + matrices.point(x, y) + " " + sprite);
    }

    /** Host hook: what was drawn, in order. */
    public List<String> draws() { return List.copyOf(draws); }
}
