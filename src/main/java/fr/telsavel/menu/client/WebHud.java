package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonObject;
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

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

/** HUD web : barre en haut de l'écran rendue par un navigateur MCEF. */
public final class WebHud {
    private static final String URL = "mod://telsavel-menu/html/hud.html";
    private static final int GL_ONE = 1;                 // GL_ONE / GL_ONE_MINUS_SRC_ALPHA
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    /**
     * Fixed in page pixels and divided by the GUI scale on screen. At scale 2, the bar is 31 GUI
     * units tall.
     */
    private static final int BAR_H_PX = 62;              // hauteur de la texture en pixels
    private static final long READY_AFTER_MS = 700L;     // délai après création avant de dessiner la texture

    private static MCEFBrowser browser;
    /**
     * failed is sticky: after one failed creation, nothing is retried for the session. warming
     * blocks re-entry while the browser is being created.
     */
    private static boolean ready, failed, warming;
    private static long createdAt;      // millis de création du navigateur
    private static int bw, bh;
    private static String lastJson = "";
    /** Le HUD web peut être masqué. volatile : basculé et lu depuis des threads différents. */
    private static volatile boolean hidden;

    private WebHud() { }

    public static void toggleHidden() { hidden = !hidden; }

    public static boolean isHidden() { return hidden; }

    /** Dessine la barre HUD en haut de l'écran ; false si rien n'a été dessiné. */
    public static boolean render(class_332 graphics, String mode, long pd, long co, long afk, long sk) {
        try {
            // Returns false, not true, when hidden. WebGate checks the hidden flag before calling
            // here.
            if (hidden || failed) return false;
            warm();
            if (browser == null) return false;
            if (!ready) {
                // Page encore trop récente : on ne dessine pas encore la texture.
                if (createdAt <= 0L || System.currentTimeMillis() - createdAt < READY_AFTER_MS) return false;
                ready = true;
                System.err.println("[telsavel-menu] HUD HTML prêt");
            }
            // Sent only once ready, because js() drops code before that.
            push(mode, pd, co, afk, sk);
            int tex = browser.getRenderer().getTextureID();
            if (tex <= 0) return false;
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_22683() == null) return false;
            int sw = graphics.method_51421();                      // largeur du GUI
            double gs = mc.method_22683().method_4495();
            // Width follows the GUI in window pixels, with a minimum of 64. For example, 480 GUI
            // units at scale 2 give 960.
            resize(Math.max(64, (int) Math.ceil(sw * gs)), BAR_H_PX);
            float w = sw, h = (float) (BAR_H_PX / gs);
            float x0 = 0f, y0 = 0f;                                 // quad pleine largeur EN HAUT (barre)
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            GlStateManager._blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, tex);
            class_287 bb = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            bb.method_22912(x0, y0 + h, 0f).method_22913(0f, 1f).method_1336(255, 255, 255, 255);
            bb.method_22912(x0 + w, y0 + h, 0f).method_22913(1f, 1f).method_1336(255, 255, 255, 255);
            bb.method_22912(x0 + w, y0, 0f).method_22913(1f, 0f).method_1336(255, 255, 255, 255);
            bb.method_22912(x0, y0, 0f).method_22913(0f, 0f).method_1336(255, 255, 255, 255);
            class_286.method_43433(bb.method_60794());
            RenderSystem.setShaderTexture(0, 0);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] WebHud render: " + t);
            return false;   // la barre vanilla reprend
        }
    }

    /** Vrai quand la page est prête à être dessinée. */
    public static boolean isReady() { return ready && browser != null && !failed; }

    /** Crée le navigateur en avance, pour que la page soit chargée au premier rendu. */
    static void tick() { if (!failed && browser == null) warm(); }

    /**
     * Creates the browser once. While MCEF is not initialised, it returns without marking failure,
     * so later calls retry.
     */
    private static void warm() {
        if (browser != null || failed || warming) return;
        try {
            if (!MCEF.isInitialized()) return;
            warming = true;
            MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "",
                    (CefBrowser br, CefFrame fr, String s, CefRequest req) -> new AssetScheme(req.getURL()));
            browser = MCEF.createBrowser(URL, true); // transparent
            createdAt = System.currentTimeMillis();
            // Starts at 1920 wide until the first render resizes it to the real GUI width.
            resize(1920, BAR_H_PX);
            System.err.println("[telsavel-menu] HUD navigateur → " + URL);
        } catch (Throwable t) {
            failed = true;
            browser = null; // neutralise le navigateur à moitié créé
            System.err.println("[telsavel-menu] HUD warm échoué: " + t);
        } finally {
            warming = false;
        }
    }

    /** Pousse l'état seulement s'il a changé (pas d'update JS inutile par frame). Le JSON est passé en
     *  littéral de chaîne échappé (JsonPrimitive) → update(str) le parse. */
    private static void push(String mode, long pd, long co, long afk, long sk) {
        JsonObject o = new JsonObject();
        o.addProperty("srv", mode == null ? "" : mode);
        o.addProperty("pd", pd);
        o.addProperty("co", co);
        o.addProperty("afk", afk);
        o.addProperty("sk", sk);
        o.addProperty("lang", ClientLang.code());
        VoiceBridge.fillHud(o);
        String json = o.toString();
        if (json.equals(lastJson)) return;
        // Not recorded while the page is still loading, so the state is sent again until it applies.
        if (!browser.isLoading()) lastJson = json;
        // The guard on window.AMHUD makes the call do nothing until the page defines it.
        js("window.AMHUD&&AMHUD.update(" + String.valueOf(new JsonPrimitive(json)) + ")");
    }

    private static void js(String code) {
        // Code sent before ready is silently dropped.
        if (browser != null && ready) browser.executeJavaScript(code, URL, 0);
    }

    private static void resize(int w, int h) {
        // Non-positive and unchanged sizes are ignored, so calling this every frame only resizes
        // the browser on a real change.
        if (browser == null || w <= 0 || h <= 0 || (w == bw && h == bh)) return;
        bw = w; bh = h; browser.resize(w, h);
    }
}
