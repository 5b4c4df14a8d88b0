// Stand-in for Minecraft's DisconnectedScreen, for the stand-in host: the screen a lost connection
// opens, with its reason.
package net.minecraft;

public class class_419 extends class_437 {
    private final class_437 field_2456;
    private final class_2561 field_2457;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.field_2456 = parent;
        this.field_2457 = reason;
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(field_2456); }
}
