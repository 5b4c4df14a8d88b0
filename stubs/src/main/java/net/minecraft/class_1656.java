// Stand-in for Minecraft's PlayerAbilities, for the stand-in host.
package net.minecraft;

public class class_1656 {
    public boolean field_7478;
    public boolean field_7479;
    private float flySpeed = 0.05f;

    public float method_7252() { return flySpeed; }
    public void method_7248(float v) { flySpeed = v; }
}
