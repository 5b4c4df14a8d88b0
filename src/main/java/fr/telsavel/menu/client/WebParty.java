package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonPrimitive;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * HUD Web « Party » (équipe) — panneau dessiné par CEF en haut à gauche de
 * l'écran. Les données arrivent en JSON via render() et sont poussées à la
 * page party.html.
 */
public final class WebParty {
	private static final String URL = "mod://telsavel-menu/html/party.html";
	private static final int GL_ONE = 1;
	private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
	/** Taille du panneau en pixels GUI. */
	private static final int PANEL_W = 360, PANEL_H = 720;
	/** Délai après la création du navigateur avant de considérer la page prête. */
	private static final long READY_AFTER_MS = 600L;
	/**
	 * A size within 2 px of the last one is ignored: 720 to 722 is skipped, while 720 to 723
	 * resizes.
	 */
	private static final int RESIZE_EPS = 2;

	private static MCEFBrowser browser;
	private static boolean ready = false;
	private static boolean failed = false;
	/** Empêche deux créations de navigateur simultanées. */
	private static boolean warming = false;
	/** Au moins un dessin réussi depuis la création du navigateur. */
	private static boolean everDrawn = false;
	private static long createdAt = 0L;

	private static String lastJson = "";

	/** Bord droit du dernier panneau dessiné (pixels GUI). */
	private static volatile int lastRightEdge = 0;
	/** Instant du dernier dessin Party (0 si Party absent). */
	private static volatile long lastShownMs = 0L;

	private WebParty() {}

	public static boolean render(class_332 ctx, String json) {
		try {
			if (failed) return false;

			long nowMs = System.currentTimeMillis();
			// Avec un écran ouvert, on ne dessine que pour les écrans exemptés,
			// le chat ou l'écran de combat.
			class_310 gc = class_310.method_1551();
			// With a screen open, only exempt screens and the two screens matched by class name
			// let the panel draw.
			if (gc != null && gc.field_1755 != null) {
				net.minecraft.class_437 screen = gc.field_1755;
				if (!WebGate.isPauseHudExempt(screen)) {
					String cn = screen.getClass().getName();
					boolean inBattleScreen =
						"net.minecraft.class_408".equals(cn)
						|| cn.endsWith(".gui.battle.BattleGUI");
					if (!inBattleScreen) return false;
				}
			}

			warm();
			if (browser == null) return false;
			if (!ready) {
				// Tant que READY_AFTER_MS n'est pas écoulé depuis la création, on ne dessine pas.
				if (createdAt > 0 && nowMs - createdAt >= READY_AFTER_MS) {
					ready = true;
					System.err.println("[telsavel-menu] Party HTML prêt");
				} else return false;
			}

			if (json == null || json.isEmpty()) return true;   // on a la main : rien à dessiner

			// Le panneau n'est masqué que si le HUD l'est aussi.
			if (!WebHud.isHidden() && json.contains("\"hide\":true"))
				json = json.replace("\"hide\":true", "\"hide\":false");

			// This is only reached once ready, because js() drops any code sent earlier.
			push(json);

			int tex = 0;
			try { tex = browser.getRenderer().getTextureID(); } catch (Throwable ignored) {}
			if (tex > 0) lastTex = tex; else tex = lastTex;   // texture 0 : on rejoue la dernière valide
			if (tex <= 0) return true;   // page prête mais pas encore de texture

			net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
			if (mc == null || mc.method_22683() == null) return true;
			int pw = PANEL_W, ph = PANEL_H;
			double sc = mc.method_22683().method_4495();
			// Browser pixels follow the GUI scale: at scale 2 the panel is 720x1440. Each side is
			// never below 64.
			resize(Math.max(64, (int)Math.ceil(pw * sc)), Math.max(64, (int)Math.ceil(ph * sc)));

			float w = pw, h = ph;   // Party draws its own HUD top-left with a transparent CSS panel.
			com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
			com.mojang.blaze3d.systems.RenderSystem.enableBlend();
			com.mojang.blaze3d.platform.GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
			com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.class_757::method_34543);
			com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, tex);
			net.minecraft.class_287 buf = net.minecraft.class_289.method_1348()
				.method_60827(net.minecraft.class_293.class_5596.field_27382, net.minecraft.class_290.field_1575);
			buf.method_22912(0, h, 0).method_22913(0, 1).method_1336(255, 255, 255, 255);
			buf.method_22912(w, h, 0).method_22913(1, 1).method_1336(255, 255, 255, 255);
			buf.method_22912(w, 0, 0).method_22913(1, 0).method_1336(255, 255, 255, 255);
			buf.method_22912(0, 0, 0).method_22913(0, 0).method_1336(255, 255, 255, 255);
			net.minecraft.class_286.method_43433(buf.method_60794());
			com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, 0);
			com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
			com.mojang.blaze3d.systems.RenderSystem.disableBlend();
			com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
			lastRightEdge = 368;   // 360 + 8 de marge
			lastShownMs = nowMs;
			everDrawn = true;
			return true;
		} catch (Throwable e) {
			System.err.println("[telsavel-menu] WebParty render: " + e);
			// A failure after readiness or after a first draw still returns true, so one bad frame
			// does not drop HUD ownership.
			return ready || everDrawn;
		}
	}

	/** Bord droit du panneau, ou 0 s'il n'a pas été dessiné depuis plus d'une seconde. */
	public static int rightEdge() {
		// For example, if the panel was last drawn at 0 ms, a query at 1001 ms returns 0.
		if (System.currentTimeMillis() - lastShownMs > 1000L) return 0;
		return lastRightEdge;
	}

	/** La page est considérée prête et le navigateur existe. */
	public static boolean isReady() { return ready && browser != null && !failed; }

	/** Le panneau possède le HUD : page prête ou au moins un dessin réussi. */
	public static boolean ownsHud() { return (ready || everDrawn) && browser != null && !failed; }

	/** Appelée à chaque tick client : crée le navigateur Party s'il manque. */
	static void tick() {
		if (failed) return;
		if (browser == null) warm();
	}

	private static void warm() {
		// warming blocks re-entry while creation is in progress. The finally block clears it even
		// when creation fails.
		if (browser != null || failed || warming) return;
		try {
			if (!MCEF.isInitialized()) return;
			warming = true;
			// Sert les assets du jar sous mod://telsavel-menu/…
			MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "", (b, f, s, r) -> new AssetScheme(r.getURL()));
			browser = MCEF.createBrowser(URL, true);
			createdAt = System.currentTimeMillis();
			everDrawn = false;   // navigateur neuf : pas de propriété de barre avant un dessin frais
			lastTex = 0; bw = 0; bh = 0;    // oublie la texture et la taille de l'ancien navigateur
			// This is the size a 360x720 panel has at GUI scale 2.
			resize(720, 1440);
			System.err.println("[telsavel-menu] Party navigateur → " + URL);
		} catch (Throwable e) {
			failed = true;
			browser = null;
			System.err.println("[telsavel-menu] Party warm échoué: " + e);
		} finally {
			warming = false;
		}
	}

	private static void push(String json) {
		if (json == null || json.isEmpty()) return;
		String lang = ClientLang.code();
		// lang is added only when it is missing and the JSON starts with "{": {"a":1} becomes
		// {"lang":"<code>","a":1}.
		if (!json.contains("\"lang\"") && json.startsWith("{"))
			json = "{\"lang\":\"" + lang + "\"" + (json.substring(1).trim().startsWith("}") ? "" : ",") + json.substring(1);
		// The comparison runs after lang is injected, so a language change alone triggers a push.
		if (json.equals(lastJson)) return;   // pas de re-rendu inutile tant que rien ne change
		// Not recorded while the page is still loading, so the state is sent again until it applies.
		if (!browser.isLoading()) lastJson = json;
		// The JSON reaches the page as a quoted JavaScript string literal, the same way as in
		// WebOptions.
		js("window.AMPARTY&&AMPARTY.update(" + new JsonPrimitive(json) + ")");
	}

	private static void js(String code) {
		if (browser == null || !ready) return;   // pas de JS tant que la page n'est pas prête
		browser.executeJavaScript(code, URL, 0);
	}

	private static int bw, bh;
	/** Dernière texture valide : rejouée quand le renderer renvoie 0. */
	private static int lastTex = 0;
	private static void resize(int w, int h) {
		if (browser == null || w <= 0 || h <= 0) return;
		// Ignore les variations de RESIZE_EPS pixels au plus.
		if (bw > 0 && bh > 0) {
			int dw = Math.abs(w - bw);
			int dh = Math.abs(h - bh);
			if (dw <= RESIZE_EPS && dh <= RESIZE_EPS) return;
		}
		bw = w; bh = h;
		browser.resize(w, h);
	}
}
