/*
 * Full-screen view for WebTicket that draws the browser's texture over the whole GUI area and
 * forwards every mouse and key event to WebTicket, with coordinates converted from GUI units to
 * real pixels using the window scale. Each frame re-syncs the browser size before drawing. Until
 * the browser has a texture, a loading text is drawn instead. Escape is not forwarded to the page;
 * it leads to WebTicket.close().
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

/**
 * Fenetre plein ecran du ticket bug web, sans fond vanilla (transparent).
 * Sur Echap : ferme via WebTicket.close().
 */
public final class WebTicketScreen extends class_437 {

    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    /**
     * GLFW key code of Escape.
     */
    private static final int KEY_ESC = 256;

    WebTicketScreen() { super(class_2561.method_43470("Report")); }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        WebTicket.focus(); // donne le focus clavier au browser quand l'ecran s'ouvre
        // Suppression is applied again on every frame and every click, not only here.
        FancyMenuGuard.suppress(true);
    }

    @Override public void method_57734(class_332 graphics, int mouseX, int mouseY, float partialTick) { }
    public void method_25420(class_332 graphics) { }

    /**
     * Falls back to 1.0 when the client or its window is not available, which leaves px and
     * syncSize values unscaled.
     */
    private static double scale() {
        var mc = class_310.method_1551();
        var window = mc == null ? null : mc.method_22683();
        return window == null ? 1.0 : window.method_4495();
    }

    /**
     * Rounds up so the browser covers the whole drawn area: a 427-wide GUI at scale 2.5 gives
     * 1067.5, which is sent as 1068.
     */
    private void syncSize() {
        double s = scale();
        WebTicket.resize((int) Math.ceil(field_22789 * s), (int) Math.ceil(field_22790 * s));
    }

    /** Coordonnees Minecraft (GUI) -> coordonnees du navigateur (px reels). */
    private static int px(double v) { return (int) (v * scale()); }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        FancyMenuGuard.suppress(true);
        // The size is re-synced each frame before the texture is read, so a resized window reaches
        // the browser before drawing.
        syncSize();

        int id = WebTicket.texture();
        // A non-positive id means the browser has no texture yet. The loading text is drawn near
        // the centre with full alpha, and any error there is swallowed.
        if (id <= 0) {
            // Navigateur en chargement : pas encore de texture.
            try {
                var mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null) {
                    graphics.method_51433(mc.field_1772, "Chargement\u2026", field_22789 / 2 - 40, field_22790 / 2 - 4, 0xFFE91E63, true);
                }
            } catch (Throwable ignored) { }
            return;
        }

        float w = field_22789;
        float h = field_22790;

        // Depth test is off so the quad is never rejected by depth. Every state change made here
        // is undone after the draw.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        // Premultiplied-alpha factors for both colour and alpha: the source is added unscaled and
        // the destination is scaled by one minus source alpha.
        GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, id);
        // The quad spans the GUI area with a white vertex colour. Because v is 0 at y 0, the
        // texture's first row lands at the top without a flip.
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        buffer.method_22912(0f, h, 0f).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
        buffer.method_22912(w, h, 0f).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
        buffer.method_22912(w, 0f, 0f).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
        buffer.method_22912(0f, 0f, 0f).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
        class_286.method_43433(buffer.method_60794());
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    // --- Souris ---
    @Override public void method_16014(double mouseX, double mouseY) { WebTicket.mouseMove(px(mouseX), px(mouseY)); }

    /**
     * Focus and a move come before the press so the page sees the pointer at the click point. The
     * event is always reported as handled.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        FancyMenuGuard.suppress(true);
        WebTicket.focus();
        WebTicket.mouseMove(px(mouseX), px(mouseY));
        WebTicket.mousePress(px(mouseX), px(mouseY), button);
        return true;
    }

    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        WebTicket.mouseMove(px(mouseX), px(mouseY));
        WebTicket.mouseRelease(px(mouseX), px(mouseY), button);
        return true;
    }

    /**
     * Drags send only the position; the button was already delivered by the press.
     */
    @Override public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        WebTicket.mouseMove(px(mouseX), px(mouseY));
        return true;
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        WebTicket.wheel(px(mouseX), px(mouseY), verticalAmount);
        return true;
    }

    // --- Clavier ---
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape never reaches the page; it goes through method_25419 to WebTicket.close().
        if (keyCode == KEY_ESC) { method_25419(); return true; } // fermer proprement
        WebTicket.keyPress(keyCode, scanCode, modifiers);
        return true;
    }

    @Override public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        WebTicket.keyRelease(keyCode, scanCode, modifiers);
        return true;
    }

    @Override public boolean method_25400(char codePoint, int modifiers) {
        WebTicket.keyTyped(codePoint, modifiers);
        return true;
    }

    @Override public void method_25432() { WebTicket.hide(); }

    @Override public void method_25419() { WebTicket.close(); }
}
