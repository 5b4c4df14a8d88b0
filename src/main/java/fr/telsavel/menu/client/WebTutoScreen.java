/*
 * Overlay view for WebTuto that draws the tutorial browser texture across the GUI area and sends
 * pointer and keyboard input to it in real-pixel coordinates. Browser size and FancyMenuGuard
 * suppression are applied on open and again on each frame, and focus is given on open and on each
 * click. While WebTuto has no texture, a small placeholder is drawn. Escape closes the tutorial
 * and also reports it done.
 */
package fr.telsavel.menu.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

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

/** Fenetre plein ecran overlay du tutoriel, sans fond ni controles vanilla. */
public final class WebTutoScreen extends class_437 {

    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    /**
     * GLFW key code of Escape, intercepted in method_25404.
     */
    private static final int KEY_ESC = 256;

    WebTutoScreen() { super(class_2561.method_43470("Tutorial")); }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        // Focus is given on open so key events reach the page before any click.
        WebTuto.focus();
        FancyMenuGuard.suppress(true);
    }

    @Override public void method_57734(class_332 graphics, int mouseX, int mouseY, float partialTick) { }
    public void method_25420(class_332 graphics) { }

    /**
     * Returns 1.0 when the client or window is missing, so conversions leave values unchanged.
     */
    private static double scale() {
        var mc = class_310.method_1551();
        var window = mc == null ? null : mc.method_22683();
        return window == null ? 1.0 : window.method_4495();
    }

    private void syncSize() {
        double s = scale();
        // The ceiling keeps the browser at least as large as the scaled GUI: 321 × 2.5 = 802.5,
        // which is sent as 803.
        WebTuto.resize((int) Math.ceil(field_22789 * s), (int) Math.ceil(field_22790 * s));
    }

    /**
     * Truncates, unlike syncSize: 100.7 at scale 2 gives 201.
     */
    private static int px(double v) { return (int) (v * scale()); }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        FancyMenuGuard.suppress(true);
        syncSize();

        int id = WebTuto.texture();
        // No texture yet: an ellipsis is drawn near the centre with full alpha, and the quad is
        // skipped.
        if (id <= 0) {
            try {
                var mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null) {
                    graphics.method_51433(mc.field_1772, "\u2026", field_22789 / 2 - 8, field_22790 / 2 - 4,
                            0xFF1F8FFF, true);
                }
            } catch (Throwable ignored) { }
            return;
        }

        float w = field_22789;
        float h = field_22790;
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        // Premultiplied-alpha factors, the same for colour and alpha.
        GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, id);
        // Corners are given in GUI units with white vertex colour, so texture colours pass through
        // unchanged; v grows downward with y.
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382,
                class_290.field_1575);
        buffer.method_22912(0f, h, 0f).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
        buffer.method_22912(w, h, 0f).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
        buffer.method_22912(w, 0f, 0f).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
        buffer.method_22912(0f, 0f, 0f).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
        class_286.method_43433(buffer.method_60794());
        // The state changed above is restored so later drawing is not blended or textured with the
        // browser image.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    @Override public void method_16014(double mouseX, double mouseY) { WebTuto.mouseMove(px(mouseX), px(mouseY)); }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        FancyMenuGuard.suppress(true);
        WebTuto.focus();
        // The move is sent before the press so the page has the pointer at the click point.
        WebTuto.mouseMove(px(mouseX), px(mouseY));
        WebTuto.mousePress(px(mouseX), px(mouseY), button);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        WebTuto.mouseMove(px(mouseX), px(mouseY));
        WebTuto.mouseRelease(px(mouseX), px(mouseY), button);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only the position is sent while dragging.
        WebTuto.mouseMove(px(mouseX), px(mouseY));
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The horizontal amount is dropped; WebTuto.wheel inverts and scales the vertical one.
        WebTuto.wheel(px(mouseX), px(mouseY), verticalAmount);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is handled here and never sent to the page.
        if (keyCode == KEY_ESC) { method_25419(); return true; }
        WebTuto.keyPress(keyCode, scanCode, modifiers);
        return true;
    }

    @Override public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        WebTuto.keyRelease(keyCode, scanCode, modifiers);
        return true;
    }

    @Override public boolean method_25400(char codePoint, int modifiers) {
        WebTuto.keyTyped(codePoint, modifiers);
        return true;
    }

    /**
     * Only takes focus away; the browser stays alive in WebTuto.
     */
    @Override public void method_25432() { WebTuto.hide(); }

    /**
     * Unlike WebTicketScreen, this also sends TUTO|done before closing.
     */
    @Override public void method_25419() { MenuClient.send("TUTO|done"); WebTuto.close(); }
}
