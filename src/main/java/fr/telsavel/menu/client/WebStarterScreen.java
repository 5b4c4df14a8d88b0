/*
 * Displays the starter page rendered by WebStarter's browser over the whole window and forwards
 * pointer, wheel and key events to it, scaling GUI units by the window scale factor. Each frame
 * resizes the browser and either draws its texture as one quad or, while WebStarter.texture() is
 * not positive, a small placeholder label in the middle. Escape is not passed to the page but goes
 * through method_25419, which sends "STARTER|later" before WebStarter.close().
 */
package fr.telsavel.menu.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_757;

public final class WebStarterScreen extends class_437 {

    private static final int KEY_ESC = 256;
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;

    WebStarterScreen() {
        super(class_2561.method_43470("Starter"));
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        WebStarter.focus();
        FancyMenuGuard.suppress(true);
    }

    /**
     * Empty bodies keep the superclass drawing from running behind the page.
     */
    @Override
    public void method_57734(class_332 gui, int mouseX, int mouseY, float partialTick) {}

    public void method_25420(class_332 gui) {}

    private static double scale() {
        class_310 mc = class_310.method_1551();
        // Without a client or window the factor stays 1.0.
        class_1041 w = mc == null ? null : mc.method_22683();
        return w == null ? 1.0 : w.method_4495();
    }

    private void syncSize() {
        double s = scale();
        // Ceil keeps the browser at least as large as the window: 427 at scale 1.5 gives 641.
        WebStarter.resize((int) Math.ceil(this.field_22789 * s), (int) Math.ceil(this.field_22790 * s));
    }

    private static int px(double guiCoord) {
        // Truncates: 10.9 at scale 2 gives 21.
        return (int) (guiCoord * scale());
    }

    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        // Runs every frame, so a changed window size reaches the browser on the next frame.
        FancyMenuGuard.suppress(true);
        syncSize();
        int tex = WebStarter.texture();
        // Before the browser has a texture, a label is drawn 8 left and 4 up of centre and nothing
        // else; GL state is left untouched.
        if (tex <= 0) {
            try {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null)
                    gui.method_51433(mc.field_1772, "…", this.field_22789 / 2 - 8, this.field_22790 / 2 - 4,
                            0xFF1F8FFF, true);
            } catch (Throwable ignored) {}
            return;
        }
        float W = this.field_22789, H = this.field_22790;
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        // Destination is scaled by one minus source alpha and source is added as is, for colour
        // and alpha alike, matching a page whose pixels are already multiplied by alpha.
        GlStateManager._blendFuncSeparate(
            GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, tex);
        class_287 bb = class_289.method_1348().method_60827(
            class_293.class_5596.field_27382,
            class_290.field_1575);
        // Corners in order bottom-left, bottom-right, top-right, top-left, mapping v = 0 to the
        // top edge so the page is not flipped.
        bb.method_22912(0.0F, H, 0.0F).method_22913(0.0F, 1.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(W, H, 0.0F).method_22913(1.0F, 1.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(W, 0.0F, 0.0F).method_22913(1.0F, 0.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(0.0F, 0.0F, 0.0F).method_22913(0.0F, 0.0F).method_1336(255, 255, 255, 255);
        class_286.method_43433(bb.method_60794());
        // Restores texture, blend and depth state for whatever draws next.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    public void method_16014(double x, double y) { WebStarter.mouseMove(px(x), px(y)); }

    @Override
    public boolean method_25402(double x, double y, int button) {
        FancyMenuGuard.suppress(true);
        WebStarter.focus();
        // Move before press so the page sees the press at the pointer position; focus is regained
        // on each click.
        WebStarter.mouseMove(px(x), px(y));
        WebStarter.mousePress(px(x), px(y), button);
        return true;
    }

    public boolean method_25406(double x, double y, int button) {
        WebStarter.mouseMove(px(x), px(y));
        WebStarter.mouseRelease(px(x), px(y), button);
        return true;
    }

    /**
     * Only the position is forwarded on a drag; the button and deltas are dropped.
     */
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        WebStarter.mouseMove(px(x), px(y));
        return true;
    }

    @Override
    public boolean method_25401(double x, double y, double dx, double dy) {
        WebStarter.wheel(px(x), px(y), dy);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape (256) never reaches the page; it goes through method_25419 like any other close.
        if (key == KEY_ESC) { this.method_25419(); return true; }
        WebStarter.keyPress(key, scan, mods);
        return true;
    }

    public boolean method_16803(int key, int scan, int mods) {
        WebStarter.keyRelease(key, scan, mods);
        return true;
    }

    @Override
    public boolean method_25400(char ch, int mods) {
        WebStarter.keyTyped(ch, mods);
        return true;
    }

    @Override
    public void method_25432() {
        // Drops browser focus only; the browser and its page are kept for the next open.
        WebStarter.hide();
    }

    /** Échap / fermeture : envoie « later » puis ferme l'écran. */
    @Override
    public void method_25419() {
        MenuClient.send("STARTER|later");
        WebStarter.close();
    }
}
