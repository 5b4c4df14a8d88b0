// Stand-in for Minecraft's ConfirmLinkScreen, for the stand-in host: shows the link with an "Open"
// and a "Cancel" button; Open has the operating system open it, then either goes back to the parent.
package net.minecraft;

import java.net.URI;

public class class_407 extends class_437 {
    private final class_437 parent;
    private final String url;

    private class_407(class_437 parent, String url) {
        super(class_2561.method_43470("ConfirmLinkScreen"));
        this.parent = parent;
        this.url = url;
    }

    public static void method_60866(class_437 parent, String url, boolean linkTrusted) {
        class_310.method_1551().method_1507(new class_407(parent, url));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        context.method_51433(font, url, 20, field_22790 / 2 - 20, 0xFFFFFFFF, true);
        context.method_51433(font, "Open", field_22789 / 2 - 60, field_22790 / 2, 0xFFFFFFFF, true);
        context.method_51433(font, "Cancel", field_22789 / 2 + 20, field_22790 / 2, 0xFFFFFFFF, true);
    }

    /** A button is its label's line, 40 wide and 10 high. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (mouseY < field_22790 / 2 || mouseY >= field_22790 / 2 + 10) return false;
        if (mouseX >= field_22789 / 2 - 60 && mouseX < field_22789 / 2 - 20) class_156.method_668().method_673(URI.create(url));
        else if (mouseX < field_22789 / 2 + 20 || mouseX >= field_22789 / 2 + 60) return false;
        method_25419();
        return true;
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }
}
