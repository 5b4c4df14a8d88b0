package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/**
 * HUD Web des Options : navigateur MCEF hors écran qui charge
 * telsavel-menu/html/options.html, affiché par WebOptionsScreen.
 * La page envoie ses commandes via le canal @opts| ; elles sont mappées
 * sur OptionScreens et VoiceBridge.
 */
final class WebOptions {
	/**
	 * This URL is also passed to executeJavaScript as the script origin.
	 */
	private static final String URL = "mod://telsavel-menu/html/options.html";

	private static MCEFBrowser browser;
	private static CefMessageRouter router;
	/** true uniquement quand le JS a fait @opts ready. */
	private static volatile boolean ready = false;
	/**
	 * Nothing ever clears this. After one failed warm(), the options browser is never retried and
	 * open() returns false for the rest of the session.
	 */
	private static boolean failed = false;
	/** Affichage demandé alors que le navigateur n'était pas encore prêt. */
	private static boolean pendingShow = false;
	/** Timestamp of the last browser creation. */
	private static long createdAt = 0L;
	/**
	 * Last size sent to the browser. resize() skips an identical size, so calling it every frame
	 * costs nothing.
	 */
	private static int bw, bh;

	private WebOptions() {}

	/** True only while the WebOptionsScreen is open. */
	static boolean isOpen() {
		class_310 mc = class_310.method_1551();
		return mc != null && mc.field_1755 instanceof WebOptionsScreen;
	}

	/**
	 * Réchauffe le navigateur options en arrière-plan. Appelée à chaque tick client :
	 * construit la page dès que MCEF est prêt, SANS rien afficher.
	 */
	static void tick() {
		// This runs on every tick, so exceptions are swallowed rather than logged.
		if (failed || !WebGate.present()) return;
		try {
			if (browser == null && MCEF.isInitialized()) warm();
			// Un affichage était en attente : on l'effectue dès que la page est prête.
			if (pendingShow && browser != null && ready) show();
		} catch (Throwable ignored) {}
	}

	static boolean open() {
		if (failed) return false;
		try {
			// Without MCEF the request is only remembered. tick() performs it once the page has
			// sent "ready".
			if (!MCEF.isInitialized()) { pendingShow = true; return false; }
			warm();
			if (browser == null) { pendingShow = true; return false; }
			show();
			// State is pushed on every open, so the page reflects settings changed on sub-screens.
			pushState();
			return true;
		} catch (Throwable e) {
			System.err.println("[telsavel-menu] options open: " + e);
			return false;
		}
	}

	/** Retire le focus du navigateur et rouvre le menu pause Web. */
	static void closeToPause() {
		class_310 mc = class_310.method_1551();
		if (mc == null) return;
		// Focus is dropped before the pause menu opens, so keys stop reaching the page.
		hide();
		WebPause.open();
	}

	// Texture du rendu hors écran (0 sans navigateur).
	static int texture() { return browser == null ? 0 : browser.getRenderer().getTextureID(); }

	static void resize(int w, int h) {
		if (browser == null || w <= 0 || h <= 0) return;
		if (w == bw && h == bh) return;
		bw = w; bh = h;
		browser.resize(w, h);
	}

	// forwarding
	static void focus() { if (browser != null) browser.setFocus(true); }
	static void hide() { if (browser != null) browser.setFocus(false); }
	static void mouseMove(int x, int y) { if (browser != null) browser.sendMouseMove(x, y); }
	static void mousePress(int x, int y, int b) { if (browser != null) browser.sendMousePress(x, y, b); }
	static void mouseRelease(int x, int y, int b) { if (browser != null) browser.sendMouseRelease(x, y, b); }
	static void wheel(int x, int y, double amt) {
		// The scroll amount is scaled by -3 and truncated: 1.0 becomes -3, and 0.5 becomes -1
		// (from -1.5).
		if (browser != null) try { browser.sendMouseWheel(x, y, (int) (-amt * 3), 0); } catch (Throwable ignored) {}
	}
	static void keyPress(int keyCode, int scanCode, int mods) { if (browser != null) browser.sendKeyPress(keyCode, scanCode, mods); }
	static void keyRelease(int keyCode, int scanCode, int mods) { if (browser != null) browser.sendKeyRelease(keyCode, scanCode, mods); }
	static void keyTyped(char codePoint, int mods) { if (browser != null) browser.sendKeyTyped(codePoint, mods); }

	/** Construit le navigateur une seule fois (reste caché), sans l'afficher. */
	private static void warm() {
		if (browser != null || failed) return;
		try {
			if (!MCEF.isInitialized()) return;
			if (router == null) {
				// The router is created and registered only once. A later warm() reuses it.
				router = CefMessageRouter.create();
				// Les requêtes @opts| de la page sont traitées sur le thread client.
				router.addHandler(new CefMessageRouterHandlerAdapter() {
					@Override public boolean onQuery(final CefBrowser b, final CefFrame f, long qid,
							String req, boolean p, final CefQueryCallback cb) {
						// A claimed query is answered at once with an empty success, before the
						// command runs. Any other request returns false so other handlers can take
						// it.
						if (req != null && req.startsWith("@opts|")) {
							cb.success("");
							final class_310 mc = class_310.method_1551();
							if (mc != null) {
								// Strips the six-character "@opts|" prefix.
								final String cmd = req.substring(6);
								System.err.println("[telsavel-menu] opts ← " + cmd);
								mc.execute(() -> handle(cmd));
							}
							return true;
						}
						return false;
					}
				}, true);
				MCEF.getClient().getHandle().addMessageRouter(router);
			}
			// Sert les assets du jar sous mod://telsavel-menu/…
			MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "", (b, f, s, r) -> new AssetScheme(r.getURL()));
			browser = MCEF.createBrowser(URL, true);
			createdAt = System.currentTimeMillis();
			// Starting size. The screen resizes the browser to the real window on init.
			resize(1280, 720);
			System.err.println("[telsavel-menu] options browser → " + URL);
		} catch (Throwable e) {
			failed = true;
			browser = null;
			System.err.println("[telsavel-menu] options warm: " + e);
		}
	}

	/** Ouvre WebOptionsScreen s'il n'est pas déjà l'écran courant. */
	private static void show() {
		final class_310 mc = class_310.method_1551();
		if (mc == null) return;
		// Cleared before the screen check, so a pending show fires at most once, even when the
		// screen is already open.
		pendingShow = false;
		if (!(mc.field_1755 instanceof WebOptionsScreen))
			mc.method_1507(new WebOptionsScreen());
	}

	/** Même traitement que @opts|. */
	static void onCmd(String cmd) { handle(cmd); }

	// De-dup: the same command repeated within 400 ms is ignored.
	private static String lastCmd = "";
	private static long lastCmdAt = 0L;

	private static void handle(String cmd) {
		long now = System.currentTimeMillis();
		// A repeat is dropped only within 400 ms of the last accepted command. Dropped calls don't
		// move the timestamp, so a command repeated every 300 ms runs at 0, 600 and 1200 ms.
		if (cmd != null && cmd.equals(lastCmd) && now - lastCmdAt < 400L) return;
		lastCmd = cmd == null ? "" : cmd;
		lastCmdAt = now;
		// "ready" is handled before the client lookup, so readiness is recorded even without a
		// client instance.
		if ("ready".equals(cmd)) {
			ready = true;
			pushState();
			if (pendingShow) show();   // l'appli a demandé d'afficher dès que le shell est prêt
			return;
		}
		final class_310 mc = class_310.method_1551();
		if (mc == null) return;
		// Sub-screens get a fresh WebOptionsScreen as their parent. Closing them returns here, and
		// its init refocuses the browser.
		final WebOptionsScreen parent = new WebOptionsScreen();
		if (cmd.startsWith("fov|")) {
			try {
				int fov = Integer.parseInt(cmd.substring(4).trim());
				OptionScreens.setFov(mc, fov);
			} catch (Throwable ignored) {}
			// State is pushed even when parsing fails, as with "fov|abc", so the page snaps back
			// to the actual value.
			pushState(); return;
		}
		switch (cmd) {
			case "back":
				closeToPause();
				break;
			case "video": OptionScreens.openVideo(mc, parent); break;
			case "sound": OptionScreens.openSound(mc, parent); break;
			case "controls": OptionScreens.openControls(mc, parent); break;
			case "skin": OptionScreens.openSkin(mc, parent); break;
			case "chat": OptionScreens.openChat(mc, parent); break;
			case "accessibility": OptionScreens.openAccessibility(mc, parent); break;
			case "online": OptionScreens.openOnline(mc, parent); break;
			case "telemetry": OptionScreens.openTelemetry(mc, parent); break;
			case "language": OptionScreens.openLanguage(mc, parent); break;
			case "credits": OptionScreens.openCredits(mc, parent); break;
			case "packs": OptionScreens.openPacks(mc, parent); break;
			case "shaders": OptionScreens.openShaders(mc, parent); break;
			case "voice": VoiceBridge.openSettings(mc, parent); break;
			case "voice-ptt": VoiceBridge.setMode("PTT"); pushState(); break;
			case "voice-open": VoiceBridge.setMode("VOICE"); pushState(); break;
			case "voice-mute": VoiceBridge.setMuted(true); pushState(); break;
			case "voice-unmute": VoiceBridge.setMuted(false); pushState(); break;
			case "voice-toggle":
				// Inverse l'état muet actuel du chat vocal.
				try {
					// Looked up by reflection. If the classes are absent, the exception is
					// swallowed and only the state push happens.
					Object vm = Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager").getMethod("getPlayerStateManager").invoke(null);
					boolean m = Boolean.TRUE.equals(vm.getClass().getMethod("isMuted").invoke(vm));
					VoiceBridge.setMuted(!m);
				} catch (Throwable ignored) {}
				pushState(); break;
			default:
				System.err.println("[telsavel-menu] opts cmd inconnu: " + cmd);
		}
	}

	// Pousse l'état courant (fov, iris, voice, lang, voix) vers la page.
	private static void pushState() {
		final class_310 mc = class_310.method_1551();

		JsonObject o = new JsonObject();
		o.addProperty("fov", OptionScreens.getFov(mc));
		o.addProperty("iris", FabricLoader.getInstance().isModLoaded("iris"));
		o.addProperty("voice", FabricLoader.getInstance().isModLoaded("voicechat"));
		o.addProperty("lang", ClientLang.code());
		VoiceBridge.fillHud(o);
		// JsonPrimitive turns the JSON into a quoted, escaped string literal, so {"fov":70}
		// arrives as "{\"fov\":70}". The AMOPTS guard avoids a script error before the page
		// defines it.
		js("window.AMOPTS&&AMOPTS.update(" + new JsonPrimitive(o.toString()) + ")");
	}

	private static void js(final String code) {
		// Only the browser's existence is checked, not ready. Early pushes rely on the AMOPTS
		// guard in the script.
		if (browser == null) return;
		try {
			browser.executeJavaScript(code, URL, 0);
		} catch (Throwable ignored) {
			// erreur ignorée
		}
	}
}
