/*
 * Shows a browser-rendered page, owned by WebReport, as one full-window textured quad and passes
 * every mouse and keyboard event to WebReport. GUI coordinates and sizes are multiplied by the
 * window scale factor before they leave this class, so the browser works in physical pixels. Each
 * frame it resyncs the browser size and draws its texture, or a loading label while
 * WebReport.texture() is not positive. Escape is kept from the page and routed to method_25419,
 * which calls WebReport.close().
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

public final class WebReportScreen extends class_437 {

    private static final int KEY_ESC = 256;
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;

    WebReportScreen() {
        super(class_2561.method_43470("Report"));
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        WebReport.focus();
        FancyMenuGuard.suppress(true);
    }

    /**
     * Left empty so the superclass drawing does not run; the page texture is the only thing drawn.
     */
    @Override
    public void method_57734(class_332 gui, int mouseX, int mouseY, float partialTick) {
        // pas de fond
    }

    public void method_25420(class_332 gui) {
        // pas de fond
    }

    /** Facteur GUI->px navigateur : CEF raisonne en pixels physiques (GUI x échelle). */
    private static double scale() {
        // Falls back to 1.0 when the client or its window is not available, so sizes and
        // coordinates pass through unscaled.
        class_310 mc = class_310.method_1551();
        class_1041 w = mc == null ? null : mc.method_22683();
        return w == null ? 1.0 : w.method_4495();
    }

    private void syncSize() {
        double s = scale();
        // Rounds up so the browser is never smaller than the window: a 427-wide GUI at scale 1.5
        // gives 640.5, sent as 641.
        WebReport.resize((int) Math.ceil(this.field_22789 * s), (int) Math.ceil(this.field_22790 * s));
    }

    private static int px(double guiCoord) {
        // Truncates instead of rounding up: x = 100.7 at scale 2 gives 201.
        return (int) (guiCoord * scale());
    }

    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        // Called each frame; suppression and size are reasserted every time, so a window resize
        // reaches the browser on the next frame.
        FancyMenuGuard.suppress(true);
        syncSize();
        int tex = WebReport.texture();
        // No texture yet: draw the label near the centre (40 left, 4 up) and return before any GL
        // state is changed; errors from text drawing are swallowed.
        if (tex <= 0) {
            try {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null)
                    gui.method_51433(mc.field_1772, "Chargement…", this.field_22789 / 2 - 40, this.field_22790 / 2 - 4,
                            0xFFE91E63, true);
            } catch (Throwable ignored) {}
            return;
        }
        float W = this.field_22789, H = this.field_22790;
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        // The source colour is added unscaled and the destination is scaled by one minus source
        // alpha, for both colour and alpha, so page pixels are treated as already multiplied by
        // their alpha.
        GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, tex);
        // Four corners spanning the whole GUI area, each with a texture coordinate and opaque
        // white colour; y = 0 takes v = 0, so the top of the page texture lands at the top of the
        // screen.
        class_287 bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        bb.method_22912(0.0F, H, 0.0F).method_22913(0.0F, 1.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(W, H, 0.0F).method_22913(1.0F, 1.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(W, 0.0F, 0.0F).method_22913(1.0F, 0.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(0.0F, 0.0F, 0.0F).method_22913(0.0F, 0.0F).method_1336(255, 255, 255, 255);
        class_286.method_43433(bb.method_60794());
        // Unbinds the texture and puts blend and depth back to their defaults so later drawing is
        // not affected.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    public void method_16014(double x, double y) {
        WebReport.mouseMove(px(x), px(y));
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        FancyMenuGuard.suppress(true);
        WebReport.focus();
        // Moves the pointer to the press point first so the browser sees the press where the
        // pointer is.
        WebReport.mouseMove(px(x), px(y));
        WebReport.mousePress(px(x), px(y), button);
        // Every input method returns true, marking the event as handled.
        return true;
    }

    public boolean method_25406(double x, double y, int button) {
        WebReport.mouseMove(px(x), px(y));
        WebReport.mouseRelease(px(x), px(y), button);
        return true;
    }

    /**
     * Only the position is sent on a drag; the button and deltas are dropped.
     */
    public boolean method_25403(double x, double y, int button, double dx, double dy) {
        WebReport.mouseMove(px(x), px(y));
        return true;
    }

    @Override
    public boolean method_25401(double x, double y, double dx, double dy) {
        WebReport.wheel(px(x), px(y), dy);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // 256 is the escape key code; it closes the screen and never reaches the page.
        if (key == KEY_ESC) {
            this.method_25419();
            return true;
        }
        WebReport.keyPress(key, scan, mods);
        return true;
    }

    public boolean method_16803(int key, int scan, int mods) {
        WebReport.keyRelease(key, scan, mods);
        return true;
    }

    @Override
    public boolean method_25400(char ch, int mods) {
        WebReport.keyTyped(ch, mods);
        return true;
    }

    @Override
    public void method_25432() {
        // Only calls WebReport.hide(); nothing here closes the browser.
        WebReport.hide();
    }

    @Override
    public void method_25419() {
        // IMPORTANT : close() (et non hide()).
        WebReport.close();
    }
}
