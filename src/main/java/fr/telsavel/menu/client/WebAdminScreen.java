/*
 * Shows an admin page that WebAdmin supplies as a texture, full-screen, and forwards every mouse
 * and keyboard event to it. Init and every frame push the screen size, multiplied by the window
 * scale, to WebAdmin.resize. Every mouse coordinate goes through px, so event positions use the
 * same scaled pixels as the page. Until WebAdmin.texture() is positive, a text placeholder is
 * drawn instead of the page. Leaving the screen only hides the page, while Escape with no focused
 * field calls WebAdmin.close().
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

/** Écran plein-écran au-dessus du HUD ; un clic redonne le focus à la page (Minecraft
 *  n'envoie les caractères tapés qu'à l'écran courant). */
public final class WebAdminScreen extends class_437 {
    /**
     * Blend factors for _blendFuncSeparate: source one and destination one-minus-source-alpha
     * composite the texture as premultiplied alpha, for colour and alpha alike.
     */
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    private static final int KEY_ESC = 256;

    WebAdminScreen() { super(class_2561.method_43470("Admin")); }

    public boolean method_25421() { return false; }

    /**
     * Sizes the page, gives it focus and turns on FancyMenuGuard suppression; render and click
     * handlers repeat parts of this.
     */
    @Override public void method_25426() {
        super.method_25426();
        syncSize();
        WebAdmin.focus();
        FancyMenuGuard.suppress(true);
    }

    /** Pas de fond (flou / panorama) : la page couvre tout l'écran. */
    @Override public void method_57734(class_332 graphics, int mouseX, int mouseY, float delta) { }

    public void method_25420(class_332 graphics) { }

    /**
     * Returns 1.0 when the client or its window is not available yet, so px and syncSize give
     * unscaled values instead of throwing.
     */
    private static double scale() {
        class_310 mc = class_310.method_1551();
        class_1041 w = mc == null ? null : mc.method_22683();
        return w == null ? 1.0 : w.method_4495();
    }

    /**
     * Rounds up, so the page is never smaller than the scaled screen: at scale 1.5 and width 427,
     * 640.5 becomes 641.
     */
    private void syncSize() { double s = scale(); WebAdmin.resize((int) Math.ceil(field_22789 * s), (int) Math.ceil(field_22790 * s)); }

    /**
     * Truncates instead of rounding: at scale 1.5, a mouse x of 100.5 gives 150.75, which becomes
     * 150.
     */
    private static int px(double v) { return (int) (v * scale()); }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Réapplique la suppression FancyMenu à chaque frame.
        FancyMenuGuard.suppress(true);
        // Resynced every frame, so a window or scale change reaches the page without reopening the
        // screen.
        syncSize();
        int tex = WebAdmin.texture();
        // A non-positive texture id means there is nothing to draw yet, so a centred label is
        // shown instead. Any failure while drawing the label is swallowed, so the frame still ends
        // normally.
        if (tex <= 0) {
            try {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null) {
                    graphics.method_51433(mc.field_1772, "Chargement…", field_22789 / 2 - 40, field_22790 / 2 - 4, 0xFFE91E63, true);
                }
            } catch (Throwable ignored) { }
            return;
        }
        float w = field_22789, h = field_22790;
        // Depth test off so the quad is not hidden by earlier geometry; each state change here is
        // reverted after the draw.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, tex);
        // Corners are in screen units, with v=1 on the bottom edge and v=0 on the top, so the
        // texture lies upright across the whole screen.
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

    public void method_16014(double mouseX, double mouseY) { WebAdmin.mouseMove(px(mouseX), px(mouseY)); }

    /**
     * The click refocuses the page, and a move is sent before the press so the page sees the
     * pointer at the clicked spot.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        FancyMenuGuard.suppress(true);
        WebAdmin.focus();
        WebAdmin.mouseMove(px(mouseX), px(mouseY));
        WebAdmin.mousePress(px(mouseX), px(mouseY), button);
        return true;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        WebAdmin.mouseMove(px(mouseX), px(mouseY));
        WebAdmin.mouseRelease(px(mouseX), px(mouseY), button);
        return true;
    }

    /**
     * Drag deltas are not used; the page only receives the absolute position as a move.
     */
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        WebAdmin.mouseMove(px(mouseX), px(mouseY));
        return true;
    }

    /**
     * Only the vertical amount is forwarded; horizontal scrolling is dropped.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        WebAdmin.wheel(px(mouseX), px(mouseY), vAmount);
        return true;
    }

    /** Échap : ferme le panneau seulement si aucun champ de saisie n'a le focus. */
    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        if (key == KEY_ESC && !WebAdmin.inputFocused()) {
            method_25419();
            return true;
        }
        // Any other key, and Escape while a field has focus, refocuses the page and is forwarded;
        // every key is reported as handled.
        WebAdmin.focus();
        WebAdmin.keyPress(key, scancode, modifiers);
        return true;
    }

    public boolean method_16803(int key, int scancode, int modifiers) {
        WebAdmin.keyRelease(key, scancode, modifiers);
        return true;
    }

    @Override public boolean method_25400(char chr, int modifiers) {
        WebAdmin.keyTyped(chr, modifiers);
        return true;
    }

    /** À la sortie de l'écran, la page est seulement masquée. */
    @Override public void method_25432() { WebAdmin.hide(); }

    /**
     * Does not call the base implementation; closing is left entirely to WebAdmin.close().
     */
    @Override public void method_25419() { WebAdmin.close(); }
}
