// Stand-in for Minecraft's Screen, for the stand-in host: size, lifecycle and input defaults.
package net.minecraft;

public class class_437 {
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) { }

    /** Host hook, as the game does when the screen is set: takes the size, then init. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() { }

    public void method_25432() { }

    public void method_25419() { class_310.method_1551().method_1507(null); }

    public boolean method_25421() { return true; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { }

    public void method_57734(class_332 context, int mouseX, int mouseY, float delta) { }

    /** The background: the screen darkened. */
    public void method_25420(class_332 context) { context.method_25294(0, 0, field_22789, field_22790, 0xC0101010); }

    public void method_16014(double mouseX, double mouseY) { }

    public boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /** Escape closes the screen. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { method_25419(); return true; }
        return false;
    }

    public boolean method_16803(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean method_25400(char chr, int modifiers) { return false; }
}
