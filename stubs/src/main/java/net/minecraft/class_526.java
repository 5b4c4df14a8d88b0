// Stand-in for Minecraft's SelectWorldScreen (the world list), for the stand-in host: a screen that returns to its parent.
package net.minecraft;

public class class_526 extends class_437 {
    private final class_437 parent;

    public class_526(class_437 parent) {
        super(class_2561.method_43470("SelectWorldScreen"));
        this.parent = parent;
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }
}
