// Stand-in for Minecraft's VideoOptionsScreen, for the stand-in host: a screen that returns to its parent.
package net.minecraft;

public class class_446 extends class_437 {
    private final class_437 parent;

    public class_446(class_437 parent, class_310 client, class_315 options) {
        super(class_2561.method_43470("VideoOptionsScreen"));
        this.parent = parent;
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }
}
