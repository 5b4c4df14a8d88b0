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
 * Écran Minecraft qui héberge le menu web rendu par {@link WebMenu}.
 * Cet écran ne dessine aucun bouton — il se contente de :
 * <ul>
 *   <li>tenir le navigateur focalisé ;</li>
 *   <li>transmettre souris / molette / touches au navigateur ;</li>
 *   <li>rendre la texture résultante sur tout l'écran, puis la miniature du joueur.</li>
 * </ul>
 */
public final class WebMenuScreen extends class_437 {

    /** GL_ONE. */
    private static final int GL_ONE = 1;
    /** GL_ONE_MINUS_SRC_ALPHA. */
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;

    /** Touches GLFW qui ferment le menu : Échap, E, J. */
    private static final int KEY_ESC = 256;
    private static final int KEY_E = 69;
    private static final int KEY_J = 74;

    WebMenuScreen() { super(class_2561.method_43470("Traîner-Frontier")); }

    /** Le jeu n'est pas mis en pause. */
    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        WebMenu.focus();
    }

    /** no-op : pas de fond dessiné. */
    @Override
    public void method_57734(class_332 g, int mx, int my, float pt) { }

    /** no-op : pas de fond dessiné. */
    public void method_25420(class_332 g) { }

    /** Facteur d'échelle de la fenêtre (1.0 si indisponible). */
    private static double scale() {
        class_310 mc = class_310.method_1551();
        class_1041 w = (mc == null) ? null : mc.method_22683();
        return (w == null) ? 1.0 : w.method_4495();
    }

    private void syncSize() {
        double s = scale();
        // Rounds up so the browser covers every screen pixel: 427 GUI units at scale 2.5 give
        // 1067.5, sent as 1068.
        WebMenu.resize((int) Math.ceil(this.field_22789 * s), (int) Math.ceil(this.field_22790 * s));
    }

    /** GUI vers pixels du navigateur (souris en coords GUI). */
    private static int px(double guiCoord) { return (int) (guiCoord * scale()); }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Chaque frame : redimensionne le navigateur si la taille ou l'échelle a changé.
        syncSize();
        WebMenu.pollHeld();

        int tid = WebMenu.texture();
        // A texture id of zero or less means the browser has nothing to show yet; the early return
        // also skips the player thumbnail.
        if (tid <= 0) {
            // Pas encore de texture : texte de chargement.
            try {
                class_310 mc = class_310.method_1551();
                // Any failure while drawing the loading text is swallowed, and the frame stays
                // blank.
                if (mc != null && mc.field_1772 != null)
                    g.method_51433(mc.field_1772, "Chargement du menu...",
                            this.field_22789 / 2 - 60, this.field_22790 / 2 - 4, 0xFF1F8FFF, true);
            } catch (Throwable ignore) { }
            return;
        }

        // Dessine la texture du navigateur sur tout l'écran.
        float w = this.field_22789;
        float h = this.field_22790;
        // Depth test and blend change only around this quad and go back to defaults after it, so
        // later drawing starts from the usual state.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        // Blend en alpha prémultiplié, aussi pour le canal alpha.
        GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, tid);
        class_287 bb = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1575);
        // Corners go bottom-left, bottom-right, top-right, top-left, and V is 0 at the top, so the
        // page is drawn the right way up.
        bb.method_22912(0,  h, 0).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
        bb.method_22912(w,  h, 0).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
        bb.method_22912(w,  0, 0).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
        bb.method_22912(0,  0, 0).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
        class_286.method_43433(bb.method_60794());
        // Slot 0 is unbound so later draws do not sample the browser texture by default.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();

        drawSkin(g, mouseX, mouseY);
    }

    /** Miniature 3D du joueur, dans l'emplacement laissé par le HTML (skinBox). */
    private void drawSkin(class_332 g, int mouseX, int mouseY) {
        int[] b = WebMenu.skinBox(this.field_22789, this.field_22790);
        if (b == null) return;
        // Marges intérieures de la boîte.
        int padX = Math.max(6, b[2] / 12);
        int padY = Math.max(4, b[3] / 16);
        final int L = b[0] + padX, T = b[1] + padY;
        final int R = b[0] + b[2] - padX, B = b[1] + b[3] - padY;
        // An inner area at most 12 wide or at most 20 tall draws nothing.
        if (R <= L + 12 || B <= T + 20) return;
        // 43 % de la hauteur utile, borné entre 30 et 80.
        int avail = B - T;
        // Example: avail 140 gives 60, avail 50 gives 21 raised to 30, and avail 200 gives 86
        // capped at 80.
        final int size = Math.max(30, Math.min(80, avail * 43 / 100));
        try {
            RenderSystem.enableDepthTest();
            // Appel par réflexion, ignoré si la méthode est absente.
            try { Class.forName("net.minecraft.class_308").getMethod("method_24210").invoke(null); }
            catch (Throwable ignore) { }
            // This area spans the whole box, padding included, while the player is placed inside
            // the padded bounds.
            g.method_44379(b[0], b[1], b[0] + b[2], b[1] + b[3]);
            Icons.player(g, L, T, R, B, size, mouseX, mouseY);
        } finally {
            g.method_44380();
            try { Class.forName("net.minecraft.class_308").getMethod("method_24211").invoke(null); }
            catch (Throwable ignore) { }
        }
    }

    // ─── Routage d'entrée ──────────────────────────

    @Override
    public void method_16014(double mx, double my) {
        // Coordinates are truncated, not rounded: 10.7 at scale 2 gives pixel 21.
        WebMenu.mouseMove(px(mx), px(my));
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // La position est renvoyée au navigateur avant le clic.
        FancyMenuGuard.suppress(true);
        // Focus is taken again on every click.
        WebMenu.focus();
        WebMenu.mouseMove(px(mx), px(my));
        WebMenu.mousePress(px(mx), px(my), button);
        // Every mouse and key handler returns true, so the event is always consumed here.
        return true;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        WebMenu.mouseRelease(px(mx), px(my), button);
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        WebMenu.mouseMove(px(mx), px(my));
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        WebMenu.wheel(px(mx), px(my), scrollY);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Échap / E / J ferment le menu, sauf si un champ de saisie a le focus.
        if (!WebMenu.inputFocused()
                && (keyCode == KEY_ESC || keyCode == KEY_E || keyCode == KEY_J)) {
            method_25419();
            return true;
        }
        // Every other key reaches the browser, and so do the close keys while a field has focus,
        // so E and J can still be typed.
        WebMenu.keyPress(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        WebMenu.keyRelease(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        WebMenu.keyTyped(codePoint, modifiers);
        return true;
    }

    @Override
    public void method_25432() {
        WebMenu.hide();
    }

    @Override
    public void method_25419() {
        // The browser is hidden before the current screen is cleared.
        WebMenu.hide();
        class_310 mc = class_310.method_1551();
        if (mc != null) mc.method_1507(null);
    }
}
