// Stand-in for Minecraft's KeyboardInput, for the stand-in host: each tick, the movement from the
// movement keys held (the host holds none).
package net.minecraft;

public class class_743 extends class_744 {
    @Override
    public void method_3129(boolean slowDown, float slowDownFactor) {
        field_3905 = field_3910 == field_3909 ? 0f : field_3910 ? 1f : -1f;
        field_3907 = field_3908 == field_3906 ? 0f : field_3908 ? 1f : -1f;
        if (slowDown) { field_3905 *= slowDownFactor; field_3907 *= slowDownFactor; }
    }
}
