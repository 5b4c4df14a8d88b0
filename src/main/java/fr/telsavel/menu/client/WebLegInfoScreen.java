/*
 * Hosts the WebLegInfo browser as a screen. It draws the browser's texture as one full-screen
 * quad, and shows a "Chargement…" text while no texture exists yet. Every mouse and keyboard event
 * is forwarded to WebLegInfo, with mouse coordinates multiplied by the window's method_4495()
 * scale so that they match the browser's pixel size, which syncSize keeps at width and height
 * times that same scale. Escape never reaches the page; it goes through method_25419 to
 * WebLegInfo.close.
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

/** Écran « LegInfo » hébergeant la page HTML. */
public final class WebLegInfoScreen extends class_437 {

    /**
     * Used in _blendFuncSeparate as source factor one and destination factor
     * one-minus-source-alpha, for colour and alpha alike, which is premultiplied-alpha blending.
     */
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    /**
     * Compared against keyCode in method_25404 so that this key closes the screen instead of being
     * sent to the page.
     */
    private static final int KEY_ESC = 256;

    WebLegInfoScreen() {
        super(class_2561.method_43470("LegInfo"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Before anything is drawn, this sizes the browser to the screen, gives it focus and calls
     * FancyMenuGuard.suppress(true).
     */
    @Override
    public void method_25426() {
        super.method_25426();
        syncSize();
        WebLegInfo.focus();
        FancyMenuGuard.suppress(true);
    }

    /**
     * This override and method_25420 below are left empty, so the browser quad drawn in
     * method_25394 is the screen's only drawing.
     */
    @Override
    public void method_57734(final class_332 g, final int mouseX, final int mouseY, final float delta) {}

    public void method_25420(final class_332 graphics) {}

    /**
     * Falls back to 1.0 when the client instance or its window is null.
     */
    private static double scale() {
        final class_310 mc = class_310.method_1551();
        final class_1041 window = mc == null ? null : mc.method_22683();
        return window == null ? 1.0 : window.method_4495();
    }

    /**
     * Rounds up so that the browser covers the whole screen: a width of 427 at scale 1.5 gives
     * 640.5, which becomes 641 pixels.
     */
    private void syncSize() {
        final double gui = scale();
        WebLegInfo.resize((int) Math.ceil(field_22789 * gui), (int) Math.ceil(field_22790 * gui));
    }

    /**
     * Truncates toward zero: 100.7 at scale 2 gives 201.4, which becomes 201.
     */
    private static int px(final double units) {
        return (int) (units * scale());
    }

    @Override
    public void method_25394(
        final class_332 context,
        final int mouseX,
        final int mouseY,
        final float delta
    ) {
        // Suppression and size sync are repeated on every draw call; resize skips unchanged sizes,
        // so only a size or scale change reaches the browser.
        FancyMenuGuard.suppress(true);
        syncSize();
        final int textureId = WebLegInfo.texture();
        // A texture id of 0 or below means no browser yet, so a placeholder text is drawn near the
        // centre and the quad is skipped.
        if (textureId <= 0) {
            try {
                final class_310 mc = class_310.method_1551();
                if (mc != null && mc.field_1772 != null) {
                    context.method_51433(
                        mc.field_1772,
                        "Chargement…",
                        field_22789 / 2 - 40,
                        field_22790 / 2 - 4,
                        0xFFE91E63,
                        true
                    );
                }
            } catch (final Throwable ignored) {}
            return;
        }
        // The quad spans the whole screen in GUI units; the browser texture is already at
        // scale-multiplied size, so it maps one to one onto window pixels.
        final float width = (float) field_22789;
        final float height = (float) field_22790;
        // Depth test, blend, blend function and the bound texture are all changed here and
        // restored at the end of this method.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        GlStateManager._blendFuncSeparate(
            GL_ONE,
            GL_ONE_MINUS_SRC_ALPHA,
            GL_ONE,
            GL_ONE_MINUS_SRC_ALPHA
        );
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, textureId);
        // Four vertices, each with a position, a texture coordinate and opaque white, go from
        // bottom-left round to top-left. v = 0 sits at y = 0, so the page's top row lands at the
        // top of the screen.
        final class_287 builder = class_289
            .method_1348()
            .method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        builder.method_22912(0.0f, height, 0.0f).method_22913(0.0f, 1.0f).method_1336(255, 255, 255, 255);
        builder.method_22912(width, height, 0.0f).method_22913(1.0f, 1.0f).method_1336(255, 255, 255, 255);
        builder.method_22912(width, 0.0f, 0.0f).method_22913(1.0f, 0.0f).method_1336(255, 255, 255, 255);
        builder.method_22912(0.0f, 0.0f, 0.0f).method_22913(0.0f, 0.0f).method_1336(255, 255, 255, 255);
        class_286.method_43433(builder.method_60794());
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    @Override
    public void method_16014(final double mouseX, final double mouseY) {
        // Pointer positions are sent in browser pixels, matching the size set by syncSize.
        WebLegInfo.mouseMove(px(mouseX), px(mouseY));
    }

    @Override
    public boolean method_25402(final double mouseX, final double mouseY, final int button) {
        // Focus is reclaimed on every press, and a move is sent before the press so the browser
        // registers the click at the pointer's current spot.
        FancyMenuGuard.suppress(true);
        WebLegInfo.focus();
        WebLegInfo.mouseMove(px(mouseX), px(mouseY));
        WebLegInfo.mousePress(px(mouseX), px(mouseY), button);
        return true;
    }

    @Override
    public boolean method_25406(final double mouseX, final double mouseY, final int button) {
        WebLegInfo.mouseMove(px(mouseX), px(mouseY));
        WebLegInfo.mouseRelease(px(mouseX), px(mouseY), button);
        return true;
    }

    @Override
    public boolean method_25403(
        final double mouseX,
        final double mouseY,
        final int button,
        final double deltaX,
        final double deltaY
    ) {
        // Only the new position is forwarded; the button and the deltas are unused, because the
        // press already sent holds the button down in the browser.
        WebLegInfo.mouseMove(px(mouseX), px(mouseY));
        return true;
    }

    @Override
    public boolean method_25401(
        final double mouseX,
        final double mouseY,
        final double horizontalAmount,
        final double verticalAmount
    ) {
        // Only the vertical amount is passed; horizontal scrolling is dropped.
        WebLegInfo.wheel(px(mouseX), px(mouseY), verticalAmount);
        return true;
    }

    @Override
    public boolean method_25404(final int keyCode, final int scanCode, final int modifiers) {
        // Escape closes through method_25419 and is never forwarded; every other key goes to the
        // browser, and all input handlers return true.
        if (keyCode == KEY_ESC) {
            method_25419();
            return true;
        }
        WebLegInfo.keyPress(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean method_16803(final int keyCode, final int scanCode, final int modifiers) {
        WebLegInfo.keyRelease(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean method_25400(final char codePoint, final int modifiers) {
        WebLegInfo.keyTyped(codePoint, modifiers);
        return true;
    }

    @Override
    public void method_25432() {
        // Only unfocuses the browser; the browser itself is kept for the next open.
        WebLegInfo.hide();
    }

    @Override
    public void method_25419() {
        // WebLegInfo.close clears pendingShow and calls method_1507(null) while this screen is
        // current.
        WebLegInfo.close();
    }
}
