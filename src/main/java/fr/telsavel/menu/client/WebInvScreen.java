/*
 * Shows the browser texture full screen as an inventory and layers real items, the player preview
 * and the cursor stack on top. Each render pass refreshes readiness, browser size and layout, then
 * records the hovered slot. Mouse and key handlers use WebInv's hit tests to click, drop or swap
 * slots, and close the screen. Every input event is consumed, so nothing reaches the default
 * screen handling.
 */
package fr.telsavel.menu.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_757;

/**
 * Écran d'inventaire : navigateur HTML plein écran.
 * Les zones interactives (slots, fermer) viennent du layout JS en pourcentages.
 */
public final class WebInvScreen extends class_437 {
	WebInvScreen() {
		super(class_2561.method_43470("Inventaire"));
	}

	@Override
	public boolean method_25421() {
		// Ne met pas le jeu en pause.
		return false;
	}

	@Override
	public void method_25426() {
		super.method_25426();
		WebInv.ensureReady();
		WebInv.focus(true);
		// on s'assure que le layout est frais.
		WebInv.requestLayout();
	}

	@Override
	public void method_57734(class_332 ctx, int mx, int my, float delta) {
		// fond géré par le navigateur
	}

	public void method_25420(class_332 ctx) {}

	private static final int GL_ONE = 1;
	private static final int GL_ONE_MINUS_SRC_ALPHA = 771;

	/** Échelle GUI → pixels framebuffer. */
	private static double scale() {
		class_310 client = class_310.method_1551();
		class_1041 w = client == null ? null : client.method_22683();
		return w == null ? 1.0 : w.method_4495();
	}

	private void syncSize() {
		double s = scale();
		// ceil ensures fractional scales never shrink the browser below the screen's pixel area.
		int px = (int) Math.ceil(field_22789 * s);
		int py = (int) Math.ceil(field_22790 * s);
		WebInv.resize(px, py);
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		WebInv.ensureReady();
		syncSize();
		WebInv.requestLayout();
		// Saved here so key presses act on the slot under the cursor from the last frame.
		hoveredSlot = WebInv.slotAt(mouseX, mouseY, field_22789, field_22790);

		int tex = WebInv.texture();
		if (tex > 0) {
			float x0 = 0f;
			float y0 = 0f;
			float x1 = field_22789;
			float y1 = field_22790;
			RenderSystem.disableDepthTest();
			RenderSystem.enableBlend();
			// Source color is added at full weight with the destination scaled by one minus source
			// alpha, which suits premultiplied-alpha browser pixels.
			GlStateManager._blendFuncSeparate(
				GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA
			);
			RenderSystem.setShader(class_757::method_34543);
			RenderSystem.setShaderTexture(0, tex);
			class_287 buf = class_289.method_1348().method_60827(
				class_293.class_5596.field_27382, class_290.field_1575
			);
			// Texture v of 1 at the bottom edge maps the browser image upright onto the quad,
			// drawn only when a texture id above 0 exists.
			buf.method_22912(x0, y1, 0f).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
			buf.method_22912(x1, y1, 0f).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
			buf.method_22912(x1, y0, 0f).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
			buf.method_22912(x0, y0, 0f).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
			class_286.method_43433(buf.method_60794());
			RenderSystem.setShaderTexture(0, 0);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.enableDepthTest();
		}

		drawSlots(ctx);
		drawPlayer(ctx, mouseX, mouseY);
		drawCursor(ctx, mouseX, mouseY);
	}

	private void drawSlots(class_332 ctx) {
		ensureItemMethods(ctx);
		Integer[] ids = WebInv.slotIds();
		if (ids == null) {
			return;
		}
		for (Integer id : ids) {
			if (id == null) {
				continue;
			}
			int[] b = WebInv.slotBox(id, field_22789, field_22790);
			if (b == null) {
				continue;
			}
			Object stack = WebInv.stackInSlot(id);
			if (stack == null) {
				continue;
			}
			// Centers the 16-pixel item in the slot box; a 20-pixel-wide box gives an offset of 2.
			int ix = b[0] + (b[2] - 16) / 2;
			int iy = b[1] + (b[3] - 16) / 2;
			drawStack(ctx, stack, ix, iy);
		}
	}

	private void drawCursor(class_332 ctx, int mx, int my) {
		Object stack = WebInv.cursorStack();
		if (stack == null) {
			return;
		}
		drawStack(ctx, stack, mx - 8, my - 8);
	}

	private void drawPlayer(class_332 ctx, int mouseX, int mouseY) {
		int[] b = WebInv.previewBox(field_22789, field_22790);
		// For the fallback box {120, 188, 148, 210}, padding is 14 and 15, giving 134..254 by
		// 203..383; a height of 180 gives 75, clamped to a scale of 70.
		if (b == null || b[2] < 24 || b[3] < 40) {
			return;
		}
		int pad = Math.max(8, b[2] / 10);
		int padV = Math.max(6, b[3] / 14);
		int left = b[0] + pad;
		int top = b[1] + padV;
		int right = b[0] + b[2] - pad;
		int bottom = b[1] + b[3] - padV;
		if (right <= left + 12 || bottom <= top + 20) {
			return;
		}
		int scale = Math.max(30, Math.min(70, (bottom - top) * 42 / 100));
		try {
			RenderSystem.enableDepthTest();
			try {
				Class.forName("net.minecraft.class_308").getMethod("method_24210").invoke(null);
			} catch (Throwable ignored) {}
			// method_44379 is paired with method_44380 in finally so the second always runs, even
			// if Icons.player throws.
			ctx.method_44379(b[0], b[1], b[0] + b[2], b[1] + b[3]);
			Icons.player(ctx, left, top, right, bottom, scale, mouseX, mouseY);
		} finally {
			ctx.method_44380();
			try {
				Class.forName("net.minecraft.class_308").getMethod("method_24211").invoke(null);
			} catch (Throwable ignored) {}
		}
	}

	private static Method drawItem;
	private static Method drawOverlay;
	private static boolean itemMethods;

	private static void ensureItemMethods(class_332 ctx) {
		if (itemMethods) {
			return;
		}
		// Set before the lookup so it is tried once only; if it fails, drawItem stays null and
		// drawStack then draws nothing.
		itemMethods = true;
		try {
			Class<?> c1799 = Class.forName("net.minecraft.class_1799");
			drawItem = ctx.getClass().getMethod("method_51427", c1799, int.class, int.class);
			try {
				Class<?> tr = Class.forName("net.minecraft.class_327");
				drawOverlay = ctx.getClass().getMethod("method_51431", tr, c1799, int.class, int.class);
			} catch (Throwable e) {
				drawOverlay = null;
			}
		} catch (Throwable e) {
			drawItem = null;
		}
	}

	private void drawStack(class_332 ctx, Object stack, int x, int y) {
		try {
			if (drawItem != null) {
				drawItem.invoke(ctx, stack, x, y);
			}
			if (drawOverlay != null) {
				class_310 client = class_310.method_1551();
				if (client != null) {
					class_327 tr = client.field_1772;
					drawOverlay.invoke(ctx, tr, stack, x, y);
				}
			}
		} catch (Throwable ignored) {}
	}

	private static boolean shiftDown() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.method_22683() == null) {
				return false;
			}
			class_1041 w = client.method_22683();
			long handle;
			try {
				// Tries method_4490 first and falls back to getHandle only when that method is
				// absent; any other failure reports shift as not held.
				handle = ((Number) w.getClass().getMethod("method_4490").invoke(w)).longValue();
			} catch (NoSuchMethodException e) {
				handle = ((Number) w.getClass().getMethod("getHandle").invoke(w)).longValue();
			}
			Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
			Method get = glfw.getMethod("glfwGetKey", long.class, int.class);
			Field press = glfw.getField("GLFW_PRESS");
			int p = ((Number) press.get(null)).intValue();
			int l = ((Number) get.invoke(null, handle, KEY_LEFT_SHIFT)).intValue();
			int r = ((Number) get.invoke(null, handle, KEY_RIGHT_SHIFT)).intValue();
			return l == p || r == p;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Only button 0 can close; a right click passes 1, and any other button passes 0 to
		// clickSlot.
		if (button == 0 && WebInv.hitClose(mouseX, mouseY, field_22789, field_22790)) {
			WebInv.closeScreen();
			return true;
		}
		int slot = WebInv.slotAt(mouseX, mouseY, field_22789, field_22790);
		if (slot >= 0) {
			boolean right = button == 1;
			WebInv.clickSlot(slot, right ? 1 : 0, shiftDown(), false);
			return true;
		}
		return true; // clic toujours consommé
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		return true;
	}

	private static final int KEY_ESC = 256;
	private static final int KEY_E = 69;
	private static final int KEY_Q = 81;
	private static final int KEY_LEFT_SHIFT = 340;
	private static final int KEY_RIGHT_SHIFT = 344;

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == KEY_ESC || keyCode == KEY_E) {
			WebInv.closeScreen();
			return true;
		}
		if (keyCode == KEY_Q && hoveredSlot >= 0) {
			WebInv.clickSlot(hoveredSlot, 0, false, true);
			return true;
		}
		// Key codes 49 to 57 become hotbar indices 0 to 8 through keyCode - 49.
		if (keyCode >= 49 && keyCode <= 57 && hoveredSlot >= 0) {
			WebInv.swapHotbar(hoveredSlot, keyCode - 49);
			return true;
		}
		// Les autres touches sont consommées sans effet.
		return true;
	}

	private int hoveredSlot = -1;


	@Override
	public void method_25432() {
		WebInv.focus(false);
		super.method_25432();
	}
}
