/*
 * Draws the shared WebPause browser texture over the whole screen and forwards mouse and keyboard
 * input to it. GUI coordinates are scaled by the window's method_4495 factor into browser pixels.
 * Each frame it resizes the browser to the scaled screen size, then either paints the texture as
 * one quad or, while texture is 0, draws a loading fill with text. Key 256 and method_25419
 * unfocus the browser and pass null to method_1507 instead of forwarding.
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

public final class WebPauseScreen extends class_437 {
    WebPauseScreen() {
        super(class_2561.method_43470("Nordvale"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Sizes and focuses the browser each time the screen is initialised.
     */
    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        WebPause.focus();
        FancyMenuGuard.suppress(true);
    }

    @Override
    public void method_57734(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    public void method_25420(class_332 ctx) {
    }

    /**
     * Falls back to 1.0 when there is no class_310 instance or window.
     */
    private static double guiScale() {
        class_310 c = class_310.method_1551();
        class_1041 w = c == null ? null : c.method_22683();
        return w == null ? 1.0 : w.method_4495();
    }

    /**
     * Rounds up. At scale 1.5, a screen 427 wide gives ceil(640.5) = 641.
     */
    private void syncSize() {
        double s = guiScale();
        WebPause.resize((int) Math.ceil(this.field_22789 * s), (int) Math.ceil(this.field_22790 * s));
    }

    /**
     * Truncates, unlike syncSize. For example, 100.7 at scale 2 gives 201.
     */
    private static int px(double v) {
        return (int) (v * guiScale());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        FancyMenuGuard.suppress(true);
        // Runs every frame and relies on WebPause.resize to skip unchanged sizes.
        syncSize();
        int tex = WebPause.texture();
        // With no texture yet, it draws the loading fill and text and skips the quad.
        if (tex <= 0) {
            Draw.fill(ctx, 0, 0, this.field_22789, this.field_22790, 0xE00A0E18);
            try {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null)
                    ctx.method_51433(mc.field_1772, "Chargement…", this.field_22789 / 2 - 40,
                            this.field_22790 / 2 - 4, 0xFFE91E63, true);
            } catch (Throwable ignored) {
            }
            return;
        }
        float w = this.field_22789, h = this.field_22790;
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        // GL_ONE, GL_ONE_MINUS_SRC_ALPHA: the browser texture is premultiplied
        GlStateManager._blendFuncSeparate(1, 771, 1, 771);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, tex);
        // Four corners, starting at the bottom-left (0, h) and going counter-clockwise to the
        // top-left, with texture v = 1 on the bottom edge and v = 0 on the top.
        class_287 bb = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        bb.method_22912(0.0F, h, 0.0F).method_22913(0.0F, 1.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(w, h, 0.0F).method_22913(1.0F, 1.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(w, 0.0F, 0.0F).method_22913(1.0F, 0.0F).method_1336(255, 255, 255, 255);
        bb.method_22912(0.0F, 0.0F, 0.0F).method_22913(0.0F, 0.0F).method_1336(255, 255, 255, 255);
        class_286.method_43433(bb.method_60794());
        // Unbinds the texture and restores the default blend and depth state for later drawing.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    @Override
    public void method_16014(double mx, double my) {
        WebPause.mouseMove(px(mx), px(my));
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        FancyMenuGuard.suppress(true);
        WebPause.focus();
        // A move is sent before the press so the page sees the pointer at the click point.
        WebPause.mouseMove(px(mx), px(my));
        WebPause.mousePress(px(mx), px(my), button);
        return true;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        WebPause.mouseMove(px(mx), px(my));
        WebPause.mouseRelease(px(mx), px(my), button);
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button,
            double dx, double dy) {
        WebPause.mouseMove(px(mx), px(my));
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my,
            double hx, double vy) {
        // Only the vertical amount is forwarded.
        WebPause.wheel(px(mx), px(my), vy);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Every key handler returns true, so no key goes past this screen.
        if (key == 256) {
            method_25419();
            return true;
        }
        WebPause.keyPress(key, scan, mods);
        return true;
    }

    @Override
    public boolean method_16803(int key, int scan, int mods) {
        WebPause.keyRelease(key, scan, mods);
        return true;
    }

    @Override
    public boolean method_25400(char c, int mods) {
        WebPause.keyTyped(c, mods);
        return true;
    }

    @Override
    public void method_25432() {
        WebPause.hide();
    }

    @Override
    public void method_25419() {
        WebPause.hide();
        class_310 c = class_310.method_1551();
        if (c != null)
            c.method_1507(null);
    }
}
