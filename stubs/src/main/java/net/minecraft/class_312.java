// Stand-in for Minecraft's Mouse, for the stand-in host: each frame's look update turns the player by
// the cursor's movement since the last one (the host's cursor stays still).
package net.minecraft;

public class class_312 {
    private double dx, dy;

    public void method_1606(double timeDelta) {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) {
            p.method_36456(p.method_36454() + (float) dx * 0.15f);
            p.method_36457(p.method_36455() + (float) dy * 0.15f);
        }
        dx = dy = 0;
    }
}
