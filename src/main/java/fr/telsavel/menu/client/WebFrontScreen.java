/*
 * Shows the page held by WebFront full-screen and forwards mouse and keyboard input to it, with
 * the same size sync, coordinate scaling and quad drawing as the admin screen. Each frame first
 * fills the screen with an opaque colour. In disconnect or overlay mode it then draws WebFront's
 * native loading fallback. Finally it lays the page texture over both once the texture id is
 * positive. Escape never closes this screen, and leaving it hides the page before the base cleanup
 * runs.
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

/**
 * Écran Traîner-Frontier en écran dédié, plein écran. Même principe que {@link WebAdminScreen} ; la saisie
 * clavier passe par les événements de l'écran.
 */
public final class WebFrontScreen extends class_437 {
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    private static final int KEY_ESC = 256;

    WebFrontScreen() { super(class_2561.method_43470("Traîner-Frontier")); }

    public boolean method_25421() { return false; }

    /**
     * The FancyMenu guard is set here and on every frame, but not on clicks, unlike the admin
     * screen.
     */
    @Override public void method_25426() {
        super.method_25426();
        syncSize();
        WebFront.focus();
        FancyMenuGuard.suppress(true);
    }

    /** Pas de fond : la page couvre tout l'écran. */
    @Override public void method_57734(class_332 graphics, int mouseX, int mouseY, float delta) { }

    public void method_25420(class_332 graphics) { }

    private static double scale() {
        class_310 mc = class_310.method_1551();
        class_1041 w = mc == null ? null : mc.method_22683();
        return w == null ? 1.0 : w.method_4495();
    }

    /**
     * Rounds up: at scale 3.0 and width 320, the page is 960 pixels wide.
     */
    private void syncSize() { double s = scale(); WebFront.resize((int) Math.ceil(field_22789 * s), (int) Math.ceil(field_22790 * s)); }

    /**
     * Truncates: at scale 1.5, a coordinate of 10.5 gives 15.75, which becomes 15.
     */
    private static int px(double v) { return (int) (v * scale()); }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        FancyMenuGuard.suppress(true);
        syncSize();
        // Fond opaque sous la texture → l'écran derrière ne transparaît jamais.
        Draw.fill(graphics, 0, 0, field_22789, field_22790, 0xFF050A12);
        // Repli natif de chargement en mode déconnexion ou overlay.
        if (WebFront.isDisconnectMode() || WebFront.isOverlay()) {
            // The fallback is drawn before the texture, so transparent areas of the page let it
            // show, with the opaque fill below both.
            WebFront.drawNativeLoadingFallback(graphics, field_22789, field_22790);
        }
        int tex = WebFront.texture();
        // With no texture, only the fill and the fallback remain; no placeholder text is drawn
        // here.
        if (tex <= 0) return;
        float w = field_22789, h = field_22790;
        // Depth test off and premultiplied blending for the quad; all of it is restored after the
        // draw.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, tex);
        // v=1 on the bottom edge and v=0 on the top keep the page upright over the full screen.
        class_287 bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        bb.method_22912(0f, h, 0f).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
        bb.method_22912(w, h, 0f).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
        bb.method_22912(w, 0f, 0f).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
        bb.method_22912(0f, 0f, 0f).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
        class_286.method_43433(bb.method_60794());
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    public void method_16014(double mouseX, double mouseY) { WebFront.mouseMove(px(mouseX), px(mouseY)); }

    /**
     * Focus comes before the move and the press; the FancyMenu guard is not touched on clicks
     * here.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        WebFront.focus();
        WebFront.mouseMove(px(mouseX), px(mouseY));
        WebFront.mousePress(px(mouseX), px(mouseY), button);
        return true;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        WebFront.mouseMove(px(mouseX), px(mouseY));
        WebFront.mouseRelease(px(mouseX), px(mouseY), button);
        return true;
    }

    /**
     * A move is sent before the wheel, so the page has the current pointer position; only the
     * vertical amount is passed.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        WebFront.mouseMove(px(mouseX), px(mouseY));
        WebFront.wheel(px(mouseX), px(mouseY), vAmount);
        return true;
    }

    /** Échap envoie la commande « title » au lieu de fermer l'écran. */
    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        // Escape is consumed whatever has focus in the page, so a focused field never receives it.
        if (key == KEY_ESC) {
            WebFront.onCmd("title");
            return true;
        }
        // Other keys are forwarded without a focus call, unlike the admin screen.
        WebFront.keyPress(key, scancode, modifiers);
        return true;
    }

    /** Relâche la touche dans la page. */
    public boolean method_16803(int key, int scancode, int modifiers) {
        WebFront.keyRelease(key, scancode, modifiers);
        return true;
    }

    /** Saisie texte. */
    @Override public boolean method_25400(char chr, int modifiers) {
        WebFront.keyTyped(chr, modifiers);
        return true;
    }

    /**
     * The page is hidden before the base cleanup runs.
     */
    @Override public void method_25432() {
        WebFront.hide();
        super.method_25432();
    }
}
