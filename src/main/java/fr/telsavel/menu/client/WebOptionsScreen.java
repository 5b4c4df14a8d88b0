/*
 * Shows the offscreen options browser as a full-screen textured quad and forwards mouse, wheel and
 * key input to WebOptions. On init and on every frame, the browser is resized to the GUI size
 * times the window scale factor, and mouse positions are scaled the same way through px, so page
 * pixels line up with the screen. A loading text is drawn until the browser has a texture. Escape
 * and closing both go to WebOptions.closeToPause, and removing the screen only drops browser
 * focus.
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
 * Écran Minecraft qui affiche le navigateur Options en plein écran et lui
 * transmet souris et clavier ; ESC revient au menu pause.
 */
public final class WebOptionsScreen extends class_437 {
	private static final int GL_ONE = 1;
	private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
	/**
	 * GLFW key code for Escape.
	 */
	private static final int KEY_ESC = 256;

	WebOptionsScreen() {
		super(class_2561.method_43470("Paramètres"));
	}

	@Override
	public boolean method_25421() {
		// Ne met pas le jeu en pause.
		return false;
	}

	@Override
	public void method_25426() {
		super.method_25426();
		resizeBrowser();
		WebOptions.focus();
		FancyMenuGuard.suppress(true);
	}

	@Override public void method_57734(class_332 ctx, int mouseX, int mouseY, float delta) {}

	public void method_25420(class_332 ctx) {}

	private static double scale() {
		class_310 mc = class_310.method_1551();
		class_1041 w = mc == null ? null : mc.method_22683();
		// Falls back to a scale of 1.0 when there is no client or window.
		return w == null ? 1.0 : w.method_4495();
	}

	private void resizeBrowser() {
		// Example: a 427x240 GUI at scale 1.5 gives 640.5x360, and ceil makes that 641x360, so the
		// texture never falls short of the screen.
		double s = scale();
		WebOptions.resize(
			(int) Math.ceil(this.field_22789 * s),
			(int) Math.ceil(this.field_22790 * s));
	}

	private static int px(double v) {
		// Truncates, so the coordinates land in the same pixel space as the browser size. Example:
		// 100.6 at scale 2 gives 201.
		return (int) (v * scale());
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		FancyMenuGuard.suppress(true);
		// Calling this every frame is cheap because WebOptions.resize returns early when the size
		// is unchanged.
		resizeBrowser();
		int tex = WebOptions.texture();
		// A texture of 0 means no browser exists yet.
		if (tex <= 0) {
			try {
				class_310 mc = class_310.method_1551();
				if (mc != null && mc.field_1772 != null)
					ctx.method_51433(mc.field_1772, "Chargement…", this.field_22789 / 2 - 40, this.field_22790 / 2 - 4, 0xFFE91E63, true);
			} catch (Throwable ignored) {}
			return;
		}

		float w = this.field_22789;
		float h = this.field_22790;
		RenderSystem.disableDepthTest();
		RenderSystem.enableBlend();
		// Premultiplied-alpha blending: the source is added as is, and the destination is scaled
		// by one minus the source alpha.
		GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
		RenderSystem.setShader(class_757::method_34543);
		RenderSystem.setShaderTexture(0, tex);
		// The quad spans the whole GUI with UV (0,0) at the top-left and (1,1) at the
		// bottom-right, and a white vertex colour leaves the texture untinted.
		class_287 buf = class_289.method_1348().method_60827(
			class_293.class_5596.field_27382, class_290.field_1575);
		buf.method_22912(0, h, 0).method_22913(0, 1).method_1336(255, 255, 255, 255);
		buf.method_22912(w, h, 0).method_22913(1, 1).method_1336(255, 255, 255, 255);
		buf.method_22912(w, 0, 0).method_22913(1, 0).method_1336(255, 255, 255, 255);
		buf.method_22912(0, 0, 0).method_22913(0, 0).method_1336(255, 255, 255, 255);
		class_286.method_43433(buf.method_60794());
		// Restores texture, blend and depth state so that later rendering is unaffected.
		RenderSystem.setShaderTexture(0, 0);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		RenderSystem.enableDepthTest();
	}

	@Override
	public void method_16014(double mx, double my) {
		// forward hover so CSS :hover works.
		WebOptions.mouseMove(px(mx), px(my));
	}

	@Override
	public boolean method_25402(double mx, double my, int button) {
		FancyMenuGuard.suppress(true);
		// Donne le focus au navigateur au clic.
		WebOptions.focus();
		// Moves the pointer first so the page sees the click at its current position.
		WebOptions.mouseMove(px(mx), px(my));
		WebOptions.mousePress(px(mx), px(my), button);
		return true;
	}

	@Override
	public boolean method_25406(double mx, double my, int button) {
		WebOptions.mouseMove(px(mx), px(my));
		WebOptions.mouseRelease(px(mx), px(my), button);
		return true;
	}

	@Override
	public boolean method_25403(double mx, double my, int button, double dx, double dy) {
		WebOptions.mouseMove(px(mx), px(my));
		return true;
	}

	@Override
	public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
		// Only the vertical amount is used; WebOptions.wheel inverts it and multiplies it by 3.
		WebOptions.wheel(px(mx), px(my), vAmount);
		return true;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// Escape is handled here and never reaches the page.
		if (keyCode == KEY_ESC) { this.method_25419(); return true; }
		WebOptions.keyPress(keyCode, scanCode, modifiers);
		return true;
	}

	@Override
	public boolean method_16803(int keyCode, int scanCode, int modifiers) {
		WebOptions.keyRelease(keyCode, scanCode, modifiers);
		return true;
	}

	@Override
	public boolean method_25400(char codePoint, int modifiers) {
		WebOptions.keyTyped(codePoint, modifiers);
		return true;
	}

	@Override
	public void method_25432() {
		// Keeps the browser alive for reuse; only its focus is released.
		WebOptions.hide();
	}

	@Override
	public void method_25419() {
		WebOptions.closeToPause();
	}
}
