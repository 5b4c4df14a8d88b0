// Stand-in for Minecraft's ConnectScreen, for the stand-in host: shows the address it connects to
// (no network: the connection goes no further); closing it goes back to its parent.
package net.minecraft;

public class class_412 extends class_437 {
    private final class_437 parent;
    private final class_639 address;
    private final class_642 info;

    private class_412(class_437 parent, class_639 address, class_642 info) {
        super(class_2561.method_43470("ConnectScreen"));
        this.parent = parent;
        this.address = address;
        this.info = info;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info, boolean quickPlay) {
        client.method_1507(new class_412(parent, address, info));
    }

    /** Host hook: the address connected to. */
    public class_639 address() { return address; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(class_310.method_1551().field_1772, "Connecting to " + info.name + " (" + address + ")", 20, field_22790 / 2, 0xFFFFFFFF, true);
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }
}
