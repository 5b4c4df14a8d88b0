/*
 * Shows HTML toast notifications in an offscreen browser and draws its texture as a quad against
 * the right edge of the screen, below the minimap. Both tick and render call warm, which registers
 * the mod scheme handler and creates the browser once the browser library is initialized. render
 * then waits READY_AFTER_MS before marking the page ready, pushes the JSON through JavaScript,
 * sizes the browser to the toast stack and blits the texture with premultiplied-alpha blending.
 * All state is static and shared, and once warm fails, failed stays set and both entry points do
 * nothing.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_757;

/**
 * Toasts HTML alignés sur le bord droit, sous la minimap (Xaero si disponible,
 * sinon une taille estimée).
 */
public final class WebNotify {
    private static final String URL = "mod://telsavel-notify/html/notify.html?v=110";
    /**
     * Height of one toast in GUI pixels; together with STACK_GAP it gives the height of the
     * stacked area.
     */
    private static final int TOAST_H = 110;
    private static final int STACK_GAP = 6;
    private static final int RIGHT_PAD = 5;
    private static final int COORDS_H = 14;
    private static final int GAP_UNDER_COORDS = 10;
    /**
     * Readiness is not reported by the page; it is assumed once this many milliseconds have passed
     * since the browser was created.
     */
    private static final long READY_AFTER_MS = 600L;

    private static MCEFBrowser browser;
    private static boolean ready;
    private static boolean failed;
    /**
     * Set while warm runs so that a nested call cannot create a second browser.
     */
    private static boolean warming;
    private static long createdAt;
    /**
     * Last size sent to the browser, so that resize only calls browser.resize when the size
     * actually changes.
     */
    private static int browserWidth;
    private static int browserHeight;
    /**
     * Signature of the last JSON pushed, with leftMs values zeroed; push compares against it to
     * skip unchanged updates.
     */
    private static String lastJson = "";

    private WebNotify() { }

    /** Dimensions de la minimap et position des toasts. */
    static final class MapMetrics {
        /** Taille de la minimap en pixels GUI. */
        final int size;
        /** Y du haut du premier toast. */
        final int toastTop;
        /** Distance au bord droit en pixels GUI. */
        final int rightPad;

        MapMetrics(int size, int toastTop, int rightPad) {
            this.size = size; this.toastTop = toastTop; this.rightPad = rightPad;
        }
    }

    /** Métriques de Xaero si disponibles, sinon 20 % de l'écran borné entre 72 et 128. */
    static MapMetrics minimapMetrics(int gw, int gh) {
        MapMetrics xaero = probeXaero(gw, gh);
        if (xaero != null) return xaero;
        // Worked example on a 480x270 GUI: min(480, 270) * 20 / 100 = 54, raised to 72, so the
        // first toast sits at 72 + 14 + 10 = 96.
        int side = Math.min(128, Math.max(72, Math.min(Math.max(120, gw), Math.max(90, gh)) * 20 / 100));
        return new MapMetrics(side, side + COORDS_H + GAP_UNDER_COORDS, RIGHT_PAD);
    }

    /** Y du haut du premier toast. */
    static int topUnderMinimap(int gw, int gh) {
        return minimapMetrics(gw, gh).toastTop;
    }

    /** Lit la minimap Xaero par réflexion ; null si absente ou valeurs incohérentes. */
    private static MapMetrics probeXaero(int gw, int gh) {
        try {
            Object sess = Class.forName("xaero.common.XaeroMinimapSession")
                    .getMethod("getLastSession").invoke(null);
            if (sess == null) return null;
            Object ints = sess.getClass().getMethod("getInterfaces").invoke(sess);
            if (ints == null) return null;
            Object mini = ints.getClass().getMethod("getMinimapInterface").invoke(ints);
            if (mini == null) return null;
            // getH is the only required getter; if it fails, the outer catch returns null and the
            // estimated metrics are used.
            int h = ((Number) mini.getClass().getMethod("getH").invoke(mini)).intValue();
            int w = h;
            try { w = ((Number) mini.getClass().getMethod("getW").invoke(mini)).intValue(); } catch (Throwable ignore) { }
            int y = 0, x = RIGHT_PAD;
            try { y = ((Number) mini.getClass().getMethod("getY").invoke(mini)).intValue(); } catch (Throwable ignore) { }
            try {
                int ox = ((Number) mini.getClass().getMethod("getX").invoke(mini)).intValue();
                // The minimap X offset is used as the right padding only when it lies in the left
                // half of the screen; otherwise RIGHT_PAD is kept.
                if (ox >= 0 && ox < gw / 2) x = ox;
            } catch (Throwable ignore) { }
            int side = Math.max(48, Math.min(w, h));
            if (side < 48 || side > gw / 2) return null;
            // For example, y = 0 and a 100x100 map give top = 124; a top within 40 pixels of
            // either screen edge rejects the probe.
            int top = y + Math.max(w, h) + COORDS_H + GAP_UNDER_COORDS;
            if (top < 40 || top > gh - 40) return null;
            return new MapMetrics(side, top, Math.max(0, x));
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** Nombre de toasts (objets) dans le JSON, borné entre 1 et 6 ; 0 si la liste est vide. */
    private static int toastCount(String json) {
        try {
            // A null string is parsed as an empty object, which yields 0.
            JsonObject vm = JsonParser.parseString(json == null ? "{}" : json).getAsJsonObject();
            JsonArray toasts = (vm.has("toasts") && vm.get("toasts").isJsonArray())
                    ? vm.getAsJsonArray("toasts") : null;
            if (toasts == null || toasts.isEmpty()) return 0;
            int n = 0;
            for (JsonElement je : toasts) if (je != null && je.isJsonObject()) n++;
            // Only object entries count, and the result is clamped: 8 objects give 6, and an array
            // holding no objects still gives 1; a parse failure also gives 1.
            return Math.min(6, Math.max(1, n));
        } catch (Throwable ignore) {
            return 1;
        }
    }

    public static boolean render(class_332 g, String json) {
        try {
            if (failed) return false;
            // Cheap string checks run before any parsing; JSON without a toasts key draws nothing.
            if (json == null || json.isEmpty() || !json.contains("\"toasts\"")) return false;
            // An empty list is recognised only in this compact spelling; it clears the page if it
            // is loaded, and render reports that nothing was drawn.
            if (json.contains("\"toasts\":[]")) {
                if (browser != null && ready) push("{\"toasts\":[]}");
                return false;
            }
            warm();
            if (browser == null) return false;
            if (!ready) {
                // For example, 400 ms after creation render still returns false; at 600 ms or
                // later the page is marked ready.
                if (createdAt <= 0 || System.currentTimeMillis() - createdAt < READY_AFTER_MS) return false;
                ready = true;
                System.err.println("[telsavel-menu] Notify HTML prêt");
            }
            // The update is pushed before the texture check, so the page gets the new toasts even
            // on frames where nothing can be drawn yet.
            push(json);
            int tid = browser.getRenderer().getTextureID();
            if (tid <= 0) return false;
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_22683() == null) return false;

            int gw = g.method_51421();
            int gh = g.method_51443();
            MapMetrics m = minimapMetrics(gw, gh);
            int n = toastCount(json);
            int w = m.size;
            // Hauteur de la pile de toasts, bornée par l'espace restant sous la minimap.
            int h = Math.max(TOAST_H, Math.min(gh - m.toastTop - 8,
                    n * TOAST_H + (n - 1) * STACK_GAP + 4));
            double s = mc.method_22683().method_4495();
            // The browser works in physical pixels: at scale 2, a 72-wide strip becomes 144; each
            // side is at least 64.
            resize(Math.max(64, (int) Math.ceil(w * s)), Math.max(64, (int) Math.ceil(h * s)));
            float x = gw - w - m.rightPad, y = m.toastTop, fw = w, fh = h;
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            // Premultiplied-alpha blending, the same as the full-screen menu, applied to the alpha
            // channel as well.
            GlStateManager._blendFuncSeparate(GL_ONE_LITERAL, GL_ONE_MINUS_SRC_ALPHA_LITERAL, GL_ONE_LITERAL, GL_ONE_MINUS_SRC_ALPHA_LITERAL);
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, tid);
            class_287 bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            // Corners in bottom-left, bottom-right, top-right, top-left order, with texture v = 1
            // at the bottom so the page is not drawn upside down.
            bb.method_22912(x, y + fh, 0).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
            bb.method_22912(x + fw, y + fh, 0).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
            bb.method_22912(x + fw, y, 0).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
            bb.method_22912(x, y, 0).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
            class_286.method_43433(bb.method_60794());
            // Restores the texture, blend and depth state so that later HUD drawing is unaffected.
            RenderSystem.setShaderTexture(0, 0);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            return true;
        } catch (Throwable t) {
            // Render errors are only logged; unlike a failure in warm, they do not stop later
            // attempts.
            System.err.println("[telsavel-menu] WebNotify render: " + t);
            return false;
        }
    }

    /** Crée le navigateur dès que possible. */
    static void tick() {
        if (failed) return;
        if (browser == null) warm();
    }

    private static final int GL_ONE_LITERAL = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA_LITERAL = 771;

    private static void warm() {
        if (browser != null || failed || warming) return;
        try {
            if (!MCEF.isInitialized()) return;
            warming = true;
            // The mod scheme has to be registered before the browser is created so that URL can be
            // served by AssetScheme.
            MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "",
                    (b, frame, scheme, request) -> new AssetScheme(request.getURL()));
            browser = MCEF.createBrowser(URL, true);
            createdAt = System.currentTimeMillis();
            // Initial size until render resizes the browser to the real toast area.
            resize(200, 220);
            System.err.println("[telsavel-menu] Notify navigateur → " + URL);
        } catch (Throwable t) {
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] Notify warm échoué: " + t);
        } finally {
            warming = false;
        }
    }

    private static void push(String json) {
        // leftMs est ignoré dans la comparaison : seul un changement des toasts eux-mêmes est renvoyé.
        String sig = json == null ? "" : json.replaceAll("\"leftMs\"\\s*:\\s*\\d+", "\"leftMs\":0");
        if (sig.equals(lastJson)) return;
        // Not recorded while the page is still loading, so the toasts are sent again until they apply.
        if (!browser.isLoading()) lastJson = sig;
        // JsonPrimitive turns the JSON into a quoted, escaped string literal, and the call runs
        // only if the page has defined AMNOTIFY.
        js("window.AMNOTIFY&&AMNOTIFY.update(" + new JsonPrimitive(json) + ")");
    }

    private static void js(String code) {
        // Scripts are dropped until the browser exists and the ready delay has passed.
        if (browser != null && ready) browser.executeJavaScript(code, URL, 0);
    }

    private static void resize(int w, int h) {
        // Non-positive sizes are ignored, as are calls made before the browser exists.
        if (browser == null || w <= 0 || h <= 0) return;
        if (w != browserWidth || h != browserHeight) {
            browserWidth = w; browserHeight = h;
            browser.resize(w, h);
        }
    }
}
