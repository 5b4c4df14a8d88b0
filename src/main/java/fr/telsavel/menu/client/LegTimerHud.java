/*
 * Shows a countdown to a server-sent timestamp as an HTML page rendered off-screen by an MCEF
 * browser, then drawn as a textured quad near the bottom of the screen. The shown/hidden flag is
 * read from a one-line config file on first use and written back on each toggle. The browser is
 * created by warm, called from tick or render. It only receives JavaScript once render has seen it
 * exist for at least READY_AFTER_MS. On each frame render computes the time left, pushes it to the
 * page when its whole-second value or language changes, resizes the browser to the drawn size in
 * real pixels and blits its texture.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_757;

/** Timer légendaire (HTML via MCEF), affiché à droite de la barre d'inventaire. */
public final class LegTimerHud {

    /**
     * Page loaded by the browser, also passed as the script URL to executeJavaScript; the mod
     * scheme is served by the AssetScheme handler registered in warm.
     */
    private static final String URL = "mod://telsavel-menu/html/legtimer.html?v=2";
    /**
     * Blend factors for render: the source counts fully and the destination is scaled by one minus
     * source alpha, so the page texture is blended as premultiplied alpha.
     */
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    /** Délai après la création du navigateur avant le premier rendu. */
    private static final long READY_AFTER_MS = 500L;
    /**
     * Size of the drawn quad in GUI units; render multiplies it by the window scale to size the
     * browser in real pixels.
     */
    private static final int DRAW_W = 92;
    private static final int DRAW_H = 32;

    /**
     * Written by toggle, ensureLoaded and acceptSync and read every frame; volatile so a write
     * from one thread is seen by the others.
     */
    private static volatile boolean visible;
    private static volatile long nextAt;

    /**
     * Set once ensureLoaded has run, so the config file is read at most once, even when that read
     * failed.
     */
    private static boolean loaded;
    private static MCEFBrowser browser;
    /**
     * Becomes true on the first render at least READY_AFTER_MS after createdAt; js sends nothing
     * before that.
     */
    private static boolean ready;
    /**
     * Set when browser creation throws; from then on tick, render and warm do nothing for the rest
     * of the session.
     */
    private static boolean failed;
    /**
     * Guards warm against re-entry while a browser is being created.
     */
    private static boolean warming;
    private static long createdAt;
    /**
     * Last size passed to browser.resize, so resize only calls the browser when the size really
     * changes.
     */
    private static int bw;
    private static int bh;

    /**
     * True only when the timer is enabled and nextAt lies in the future; before any sync nextAt is
     * 0, so the result is false.
     */
    public static boolean isShowing() {
        ensureLoaded();
        return visible && nextAt > System.currentTimeMillis();
    }

    private LegTimerHud() {}

    /**
     * Non-positive timestamps are ignored, so a missing or zero value keeps the last known target.
     */
    public static void acceptSync(long epochMs) {
        if (epochMs > 0) nextAt = epochMs;
    }

    /**
     * Flips and saves visibility, then shows a localised toast; showing also starts browser
     * creation early through warm.
     */
    public static void toggle() {
        ensureLoaded();
        visible = !visible;
        save();
        boolean en = ClientLang.isEnglish();
        if (visible) {
            warm();
            ClientHud.toast("SUCCESS", en ? "Leg timer" : "Timer légendaire",
                    en ? "Shown right of the hotbar." : "Affiché à droite de la barre d'inventaire.");
        } else {
            ClientHud.toast("INFO", en ? "Leg timer" : "Timer légendaire",
                    en ? "Hidden." : "Masqué.");
        }
    }

    /**
     * While visible, keeps calling warm until a browser exists, which covers the ticks before MCEF
     * is initialised.
     */
    static void tick() {
        if (!visible || failed) return;
        if (browser == null) warm();
    }

    public static void render(class_332 g) {
        ensureLoaded();
        if (!visible || g == null || failed) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        try {
            // Reads an options object and one of its fields by reflection; when that field is
            // Boolean TRUE nothing is drawn, and any reflection failure is ignored so drawing goes
            // on.
            Object opts = mc.getClass().getField("field_1690").get(mc);
            if (opts != null) {
                Object hud = opts.getClass().getField("field_1842").get(opts);
                if (Boolean.TRUE.equals(hud)) return;
            }
        } catch (Throwable ignored) {}
        // Any open screen hides the timer unless WebGate exempts it.
        if (mc.field_1755 != null && !WebGate.isPauseHudExempt(mc.field_1755)) return;

        warm();
        if (browser == null) return;
        // Example: a browser created at t gives an early return for a render at t+300 ms; the
        // first render at t+500 ms or later marks it ready and logs once.
        if (!ready) {
            if (createdAt <= 0 || System.currentTimeMillis() - createdAt < READY_AFTER_MS) return;
            ready = true;
            System.err.println("[telsavel-menu] LegTimer HTML prêt");
        }

        long now = System.currentTimeMillis();
        // Clamped at 0, so a target already passed shows zero rather than a negative count.
        long left = Math.max(0, nextAt - now);
        boolean en = ClientLang.isEnglish();
        push(left, en);

        int tex = browser.getRenderer().getTextureID();
        // A non-positive id means the browser has no texture yet, so the frame is skipped,
        // although the push above already happened.
        if (tex <= 0) return;

        int sw = g.method_51421();
        int sh = g.method_51443();
        int dw = DRAW_W;
        int dh = DRAW_H;
        // Example: width 427 gives x = 213 + 91 + 6 = 310, and 310 + 92 fits within 423. Width 320
        // gives 257, and 257 + 92 exceeds 316, so x becomes max(4, 224) = 224, keeping a 4-unit
        // right margin.
        int x = sw / 2 + 91 + 6;
        int y = sh - dh - 6;
        if (x + dw > sw - 4) x = Math.max(4, sw - dw - 4);

        // Browser size is the GUI size times the window scale, rounded up, with a minimum of
        // 64x32: scale 2 gives 184x64, and scale 0.5 gives 64x32.
        double gs = mc.method_22683() != null ? mc.method_22683().method_4495() : 1.0;
        int px = Math.max(64, (int) Math.ceil(dw * gs));
        int py = Math.max(32, (int) Math.ceil(dh * gs));
        resize(px, py);

        float fx = x, fy = y, fw = dw, fh = dh;
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, tex);
            class_287 buf = class_289.method_1348().method_60827(
                class_293.class_5596.field_27382, class_290.field_1575);
            // Vertices go bottom-left, bottom-right, top-right, top-left with V=1 at the bottom,
            // so the page's top row lands at the top of the quad.
            buf.method_22912(fx, fy + fh, 0.0f).method_22913(0.0f, 1.0f).method_1336(255, 255, 255, 255);
            buf.method_22912(fx + fw, fy + fh, 0.0f).method_22913(1.0f, 1.0f).method_1336(255, 255, 255, 255);
            buf.method_22912(fx + fw, fy, 0.0f).method_22913(1.0f, 0.0f).method_1336(255, 255, 255, 255);
            buf.method_22912(fx, fy, 0.0f).method_22913(0.0f, 0.0f).method_1336(255, 255, 255, 255);
            class_286.method_43433(buf.method_60794());
            // Unbinds the texture and restores default blending and the depth test for HUD drawing
            // that follows.
            RenderSystem.setShaderTexture(0, 0);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] LegTimer render: " + t);
        }
    }

    /**
     * Last second and language pushed; starts empty, so the first push always goes through.
     */
    private static String lastKey = "";

    private static void push(long left, boolean en) {
        // The key is whole seconds plus language, so the page updates about once per second: 12345
        // ms and 12001 ms both give "12|en", and only the first is sent.
        String key = (left / 1000) + "|" + (en ? "en" : "fr");
        if (key.equals(lastKey)) return;
        lastKey = key;
        String json = "{\"leftMs\":" + left + ",\"lang\":\"" + (en ? "en" : "fr") + "\"}";
        // JsonPrimitive quotes and escapes the JSON text, so the page's update function receives
        // it as a JavaScript string; the AMLEGTIMER check avoids a script error if the page has
        // not defined it yet.
        js("window.AMLEGTIMER&&AMLEGTIMER.update(" + new JsonPrimitive(json) + ")");
    }

    private static void js(String code) {
        if (browser == null || !ready) return;
        browser.executeJavaScript(code, URL, 0);
    }

    private static void warm() {
        // Returns without setting failed while MCEF is not initialised, so later calls retry.
        if (browser != null || failed) return;
        if (warming) return;
        try {
            if (!MCEF.isInitialized()) return;
            warming = true;
            // The mod scheme handler is registered before the browser is created, so the page URL
            // can be resolved.
            MCEF.getApp().getHandle().registerSchemeHandlerFactory(
                "mod", "", (b, f, s, r) -> new AssetScheme(r.getURL()));
            browser = MCEF.createBrowser(URL, true);
            createdAt = System.currentTimeMillis();
            // Initial size only; render replaces it with the scaled draw size on the first drawn
            // frame.
            resize(180, 64);
            System.err.println("[telsavel-menu] LegTimer navigateur → " + URL);
        } catch (Throwable t) {
            // Any failure here disables the timer for this session.
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] LegTimer warm échoué: " + t);
        } finally {
            warming = false;
        }
    }

    private static void resize(int w, int h) {
        if (browser == null || w <= 0 || h <= 0) return;
        if (w == bw && h == bh) return;
        bw = w;
        bh = h;
        browser.resize(w, h);
    }

    /**
     * One-time lazy load: a missing file or a read error leaves visible false; the content counts
     * as enabled only when it trims to "1", "true" or "on", the last two in any case.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        try {
            Path p = configPath();
            if (p == null || !Files.isRegularFile(p)) return;
            String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
            visible = "1".equals(s) || "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s);
        } catch (Throwable ignored) {}
    }

    /**
     * Creates the config directory if needed and writes "1" or "0"; errors are dropped, so the
     * setting simply doesn't persist.
     */
    private static void save() {
        try {
            Path p = configPath();
            if (p == null) return;
            Files.createDirectories(p.getParent());
            Files.write(p, (visible ? "1" : "0").getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }

    /**
     * Resolves the file under the game directory's config folder, or under a path relative to the
     * working directory if the loader call throws.
     */
    private static Path configPath() {
        try {
            return FabricLoader.getInstance().getGameDir()
                .resolve("config").resolve("telsavel-legtimer.txt");
        } catch (Throwable t) {
            return Path.of("config", "telsavel-legtimer.txt");
        }
    }
}
