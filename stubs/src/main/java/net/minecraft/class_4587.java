// Stand-in for Minecraft's MatrixStack, for the stand-in host: keeps the 2D translation and scale.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    /** Each entry: translation x, y, then scale x, y. */
    private final Deque<float[]> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new float[] {0, 0, 1, 1}); }

    public void method_22903() { stack.push(stack.peek().clone()); }

    public void method_22909() { stack.pop(); }

    public void method_46416(float x, float y, float z) {
        float[] m = stack.peek();
        m[0] += x * m[2];
        m[1] += y * m[3];
    }

    public void method_22905(float x, float y, float z) {
        float[] m = stack.peek();
        m[2] *= x;
        m[3] *= y;
    }

    /** Host hook: a point as "x,y" in screen units. */
    public String point(int x, int y) {
        float[] m = stack.peek();
        return Math.round(m[0] + x * m[2]) + "," + Math.round(m[1] + y * m[3]);
    }
}
