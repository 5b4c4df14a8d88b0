/*
 * Runs an embedded MCEF browser page as the inventory and maps the page's HTML layout onto screen
 * clicks. warm creates the browser and a message router. Page queries that start with "@inv" are
 * queued onto the client and parsed by handle into fractional boxes for the preview, the close
 * button and each slot. The screen calls ensureReady, resize, texture and the hit tests each
 * frame, while clickSlot, swapHotbar, stackInSlot and cursorStack reach the player's handler
 * through reflection. All state is static, so one browser is shared by every screen instance.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/**
 * Inventaire HTML via MCEF.
 */
public final class WebInv {
	/**
	 * Page address, handled by the "mod" scheme factory registered in warm, and also passed as the
	 * script URL to executeJavaScript.
	 */
	private static final String URL = "mod://telsavel-menu/html/inventory.html";
	/** Délai après création du navigateur avant de considérer la page prête. */
	private static final long READY_AFTER_MS = 500L;

	private static MCEFBrowser browser;
	private static CefMessageRouter router;
	/**
	 * Set once by ensureReady after the delay and never cleared in this class; failed stays true
	 * after a warm error, so isReady then stays false.
	 */
	private static boolean ready;
	private static boolean failed;
	/**
	 * Guards warm against re-entry while it is registering the scheme and the router; it is reset
	 * in its finally block.
	 */
	private static boolean warming;
	private static long createdAt;
	/**
	 * bw and bh hold the last size passed to browser.resize, so resize skips repeated calls with
	 * the same size.
	 */
	private static int bw;
	private static int bh;

	/** Layout renvoye par la page (pourcentages). */
	private static volatile float prevFx;
	/**
	 * These layout fractions are written by handle and read by previewBox and hitClose, so they
	 * are volatile; layoutOk stays false until the first layout message parses.
	 */
	private static volatile float prevFy;
	private static volatile float prevFw;
	private static volatile float prevFh;
	private static volatile float closeFx;
	private static volatile float closeFy;
	private static volatile float closeFw;
	private static volatile float closeFh;
	private static volatile boolean layoutOk;

	/** Interaction slots : index -> {fx, fy, fw, fh}. */
	private static final Map<Integer, float[]> SLOTS = new HashMap<>();

	private WebInv() {}

	static void tick() {}


	static boolean isReady() {
		return ready && browser != null && !failed;
	}

	/**
	 * Readiness comes from elapsed time only; nothing here checks the page itself. After 500 ms
	 * the first call sets ready and immediately asks the page for its layout.
	 */
	static void ensureReady() {
		if (ready) {
			return;
		}
		if (browser == null || createdAt <= 0) {
			return;
		}
		if (System.currentTimeMillis() - createdAt >= READY_AFTER_MS) {
			ready = true;
			requestLayout();
			System.err.println("[telsavel-menu] Inventaire HTML prêt (comportement vanilla)");
		}
	}

	static void focus(boolean focused) {
		if (browser != null) {
			browser.setFocus(focused);
		}
	}

	static void requestLayout() {
		if (browser != null && ready) {
			browser.executeJavaScript("window.AMINV&&AMINV.layout()", URL, 0);
		}
	}

	static void closeScreen() {
		class_310 client = class_310.method_1551();
		if (client != null) {
			client.method_1507(null);
		}
	}

	static int texture() {
		return browser == null ? 0 : browser.getRenderer().getTextureID();
	}

	static void resize(int w, int h) {
		if (browser == null || w <= 0 || h <= 0) {
			return;
		}
		if (w == bw && h == bh) {
			return;
		}
		bw = w;
		bh = h;
		browser.resize(w, h);
	}

	/** Boîte {x,y,w,h} du joueur template (zone preview). */
	static int[] previewBox(int screenW, int screenH) {
		// The fallback applies before any layout arrives or when the width fraction is near zero;
		// for a 1000x600 screen, base is min(920, 940) = 920, x0 = 40 and y0 = 140, giving {120,
		// 188, 148, 210}.
		if (!layoutOk || prevFw < 0.01f) {
			// repli : zone preview centrale
			int base = Math.min(920, (int) (screenW * 0.94));
			int x0 = (screenW - base) / 2;
			int y0 = screenH / 2 - 160;
			return new int[] { x0 + 80, y0 + 48, 148, 210 };
		}
		return fracBox(prevFx, prevFy, prevFw, prevFh, screenW, screenH);
	}

	static boolean hitClose(double mx, double my, int screenW, int screenH) {
		// The fallback box for a 1000x600 screen is {800, 110, 90, 28}; the bounds test is
		// inclusive on all edges, unlike slotAt.
		int[] b = layoutOk && closeFw > 0.004f
			? fracBox(closeFx, closeFy, closeFw, closeFh, screenW, screenH)
			: new int[] { screenW / 2 + 300, screenH / 2 - 190, 90, 28 };
		return mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3];
	}

	/**
	 * HashMap order is unspecified, so when slot boxes overlap, the slot found first is returned;
	 * it returns -1 when none match or no layout has arrived.
	 */
	static int slotAt(double mx, double my, int screenW, int screenH) {
		synchronized (SLOTS) {
			for (Map.Entry<Integer, float[]> e : SLOTS.entrySet()) {
				float[] f = e.getValue();
				int[] b = fracBox(f[0], f[1], f[2], f[3], screenW, screenH);
				if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
					return e.getKey();
				}
			}
		}
		return -1;
	}

	static int[] slotBox(int slot, int screenW, int screenH) {
		float[] f;
		synchronized (SLOTS) {
			f = SLOTS.get(slot);
		}
		if (f == null) {
			return null;
		}
		return fracBox(f[0], f[1], f[2], f[3], screenW, screenH);
	}

	static Integer[] slotIds() {
		synchronized (SLOTS) {
			return SLOTS.keySet().toArray(new Integer[0]);
		}
	}

	/**
	 * Turns fractions into pixel boxes, with width and height at least 8; fx 0.25 on an 800-wide
	 * screen gives x 200, and fw 0.005 gives 4, which is raised to 8.
	 */
	private static int[] fracBox(float fx, float fy, float fw, float fh, int screenW, int screenH) {
		return new int[] {
			Math.round(fx * screenW),
			Math.round(fy * screenH),
			Math.max(8, Math.round(fw * screenW)),
			Math.max(8, Math.round(fh * screenH))
		};
	}

	// ————————————————————————— Clics inventaire (reflection API client) —————————————————————————

	static void clickSlot(int slot, int button, boolean shift, boolean dropKey) {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.field_1724 == null || client.field_1761 == null) {
				return;
			}
			Object handler = client.field_1724.getClass().getField("field_7498").get(client.field_1724);
			int syncId = handler.getClass().getField("field_7763").getInt(handler);
			Class<?> actionType = Class.forName("net.minecraft.class_1713");
			Object type;
			int btn = button;
			// dropKey takes precedence over shift; both force button 0 and pick a different
			// class_1713 constant, while a plain click keeps the given button.
			if (dropKey) {
				type = actionType.getField("field_7795").get(null);
				btn = 0;
			} else if (shift) {
				type = actionType.getField("field_7794").get(null);
				btn = 0;
			} else {
				type = actionType.getField("field_7790").get(null);
			}
			Class<?> playerCls = Class.forName("net.minecraft.class_1657");
			java.lang.reflect.Method m = client.field_1761.getClass().getMethod(
				"method_2906", int.class, int.class, int.class, actionType, playerCls
			);
			// Any reflection or invocation error is caught below and only logged, so a failed
			// click leaves the inventory unchanged without throwing into the screen.
			m.invoke(client.field_1761, syncId, slot, btn, type, client.field_1724);
		} catch (Throwable e) {
			System.err.println("[telsavel-menu] inv clickSlot: " + e);
		}
	}

	static void swapHotbar(int slot, int hotbar) {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.field_1724 == null || client.field_1761 == null) {
				return;
			}
			Object handler = client.field_1724.getClass().getField("field_7498").get(client.field_1724);
			int syncId = handler.getClass().getField("field_7763").getInt(handler);
			Class<?> actionType = Class.forName("net.minecraft.class_1713");
			Object type = actionType.getField("field_7791").get(null);
			Class<?> playerCls = Class.forName("net.minecraft.class_1657");
			java.lang.reflect.Method m = client.field_1761.getClass().getMethod(
				"method_2906", int.class, int.class, int.class, actionType, playerCls
			);
			// Here hotbar goes in the button argument of method_2906, so it carries the hotbar
			// index rather than a mouse button.
			m.invoke(client.field_1761, syncId, slot, hotbar, type, client.field_1724);
		} catch (Throwable e) {
			System.err.println("[telsavel-menu] inv swap: " + e);
		}
	}

	// ————————————————————————— Items réels (reflection) —————————————————————————

	/** class_1799 du slot, ou null. */
	static Object stackInSlot(int slotIndex) {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.field_1724 == null) {
				return null;
			}
			Object handler = client.field_1724.getClass().getField("field_7498").get(client.field_1724);
			Object slots = handler.getClass().getField("field_7761").get(handler);
			Object slot = slots.getClass().getMethod("get", int.class).invoke(slots, slotIndex);
			Object stack = slot.getClass().getMethod("method_7677").invoke(slot);
			// A stack for which method_7960 returns true is reported as null, so callers draw
			// nothing for it; an index outside the slot list also yields null through the catch.
			if (stack == null || Boolean.TRUE.equals(stack.getClass().getMethod("method_7960").invoke(stack))) {
				return null;
			}
			return stack;
		} catch (Throwable e) {
			return null;
		}
	}

	/** Curseur (class_1799), ou null. */
	static Object cursorStack() {
		try {
			class_310 client = class_310.method_1551();
			if (client == null || client.field_1724 == null) {
				return null;
			}
			Object handler = client.field_1724.getClass().getField("field_7498").get(client.field_1724);
			Object stack = handler.getClass().getMethod("method_34255").invoke(handler);
			if (stack == null || Boolean.TRUE.equals(stack.getClass().getMethod("method_7960").invoke(stack))) {
				return null;
			}
			return stack;
		} catch (Throwable e) {
			return null;
		}
	}

	// ————————————————————————— Cycle de vie —————————————————————————

	private static void warm() {
		if (browser != null || failed || warming) {
			return;
		}
		try {
			if (!MCEF.isInitialized()) {
				return;
			}
			warming = true;
			// The factory answers every "mod" request with an AssetScheme built from the request
			// URL.
			MCEF.getApp().getHandle().registerSchemeHandlerFactory(
				"mod", "", (b, f, s, q) -> new AssetScheme(q.getURL())
			);
			// The router is created and added only once, even if a later warm call builds another
			// browser.
			if (router == null) {
				router = CefMessageRouter.create();
				router.addHandler(new CefMessageRouterHandlerAdapter() {
					@Override
					public boolean onQuery(
						CefBrowser b, CefFrame f, long id,
						String q, boolean persistent, CefQueryCallback cb
					) {
						if (q != null && q.startsWith("@inv")) {
							// The query is acknowledged at once, and the real work is deferred
							// with execute; queries without the prefix return false so other
							// handlers can take them.
							cb.success("");
							class_310 c = class_310.method_1551();
							if (c != null) {
								c.execute(() -> WebInv.handle(q));
							}
							return true;
						}
						return false;
					}
				}, true);
				MCEF.getClient().getHandle().addMessageRouter(router);
			}
			browser = MCEF.createBrowser(URL, true);
			createdAt = System.currentTimeMillis();
			// Sets an initial size and records it in bw and bh; the screen later resizes to the
			// framebuffer.
			resize(960, 720);
			System.err.println("[telsavel-menu] Inventaire navigateur → " + URL);
		} catch (Throwable e) {
			failed = true;
			browser = null;
			System.err.println("[telsavel-menu] Inventaire warm échoué: " + e);
		} finally {
			warming = false;
		}
	}

	private static void handle(String q) {
		if ("@invclose".equals(q)) {
			closeScreen();
			return;
		}
		if (!q.startsWith("@invlayout|")) {
			return;
		}
		try {
			// Expected form: "@invlayout|px,py,pw,ph|cx,cy,cw,ch|slots|body". The limit of 5 keeps
			// any "|" in the body intact, and messages with fewer than five parts are ignored
			// whole.
			String[] parts = q.split("\\|", 5);
			if (parts.length < 5) {
				return;
			}
			String[] p = parts[1].split(",");
			String[] c = parts[2].split(",");
			if (p.length >= 4) {
				prevFx = Float.parseFloat(p[0]);
				prevFy = Float.parseFloat(p[1]);
				prevFw = Float.parseFloat(p[2]);
				prevFh = Float.parseFloat(p[3]);
			}
			if (c.length >= 4) {
				closeFx = Float.parseFloat(c[0]);
				closeFy = Float.parseFloat(c[1]);
				closeFw = Float.parseFloat(c[2]);
				closeFh = Float.parseFloat(c[3]);
			}
			// layoutOk becomes true even if neither box had four values, so the preview and close
			// boxes can stay at their zero defaults.
			layoutOk = true;
			if (parts.length >= 5 && "slots".equals(parts[3])) {
				parseSlotsBody(parts[4]);
			}
		} catch (Throwable e) {
			System.err.println("[telsavel-menu] inv layout: " + e);
		}
	}

	/**
	 * Each ";" entry is "id,fx,fy,fw,fh"; short or unparsable entries are skipped, and the map is
	 * built aside and then swapped in under the lock so readers never see a half-filled map. An
	 * empty body clears every slot.
	 */
	private static void parseSlotsBody(String body) {
		Map<Integer, float[]> tmp = new HashMap<>();
		for (String part : body.split(";")) {
			if (part.isEmpty()) {
				continue;
			}
			String[] v = part.split(",");
			if (v.length < 5) {
				continue;
			}
			try {
				tmp.put(
					Integer.parseInt(v[0]),
					new float[] {
						Float.parseFloat(v[1]), Float.parseFloat(v[2]),
						Float.parseFloat(v[3]), Float.parseFloat(v[4])
					}
				);
			} catch (Throwable ignored) {
			}
		}
		synchronized (SLOTS) {
			SLOTS.clear();
			SLOTS.putAll(tmp);
		}
	}
}
