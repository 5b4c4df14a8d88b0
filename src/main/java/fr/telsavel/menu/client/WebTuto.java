/*
 * Owns one MCEF browser for the tutorial page, along with three pieces of state: whether creation
 * failed, whether the page reported ready, and whether a show is waiting. open() stores the state
 * JSON and either shows the screen at once or marks it pending. tick() and the page's "ready"
 * message finish pending work once the browser exists and the page has loaded. The page talks back
 * through "@tuto|" queries that end in handle(). Closing only removes focus, so the same browser
 * is reused by later opens.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonPrimitive;

import net.minecraft.class_310;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.network.CefRequest;

/**
 * Tutoriel du menu : browser MCEF affiche dans WebTutoScreen.
 */
final class WebTuto {

    private static final String URL = "mod://telsavel-menu/html/tuto.html";
    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    private static volatile boolean ready;
    /**
     * Once true, tick, open and warm all give up; there is no retry.
     */
    private static boolean failed;
    private static boolean pendingShow;
    /**
     * Last state given to open(), kept across opens and sent by push().
     */
    private static String pendingJson = "{\"kind\":\"tuto\",\"lang\":\"fr\",\"auto\":false,\"step\":0}";
    /**
     * Last size sent to browser.resize; together with bh, it lets resize skip repeated equal
     * sizes.
     */
    private static int bw;
    private static int bh;

    private WebTuto() { }

    static void tick() {
        // Does nothing until WebGate.present() is true. Any throwable is swallowed here.
        if (failed || !WebGate.present()) return;
        try {
            if (browser == null && MCEF.isInitialized()) warm();
            if (pendingShow && browser != null && ready) show();
        } catch (Throwable ignored) { }
    }

    static boolean open(String stateJson) {
        // A null or empty argument keeps the previous state.
        if (stateJson != null && !stateJson.isEmpty()) pendingJson = stateJson;
        if (failed) return false;
        try {
            // MCEF not initialised yet: warm() returns at once, and tick() later creates the
            // browser and shows it.
            if (!MCEF.isInitialized()) {
                pendingShow = true;
                warm();
                return true;
            }
            warm();
            if (browser == null) {
                pendingShow = true;
                return true;
            }
            // The screen opens even before the page is ready; push() then sends nothing, and the
            // ready message sends the state later.
            show();
            push();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] tuto open: " + t);
            return false;
        }
    }

    static void close() {
        pendingShow = false;
        hide();
        var mc = class_310.method_1551();
        // The screen is cleared only when it is the tutorial one, so another screen opened
        // meanwhile is left alone.
        if (mc != null && mc.field_1755 instanceof WebTutoScreen) mc.method_1507(null);
    }

    static int texture() { return browser == null ? 0 : browser.getRenderer().getTextureID(); }

    static void resize(int width, int height) {
        if (browser == null || width <= 0 || height <= 0 || (width == bw && height == bh)) return;
        bw = width;
        bh = height;
        browser.resize(width, height);
    }

    static void focus() { if (browser != null) browser.setFocus(true); }

    static void hide() { if (browser != null) browser.setFocus(false); }

    static void mouseMove(int x, int y) { if (browser != null) browser.sendMouseMove(x, y); }

    static void mousePress(int x, int y, int button) { if (browser != null) browser.sendMousePress(x, y, button); }

    static void mouseRelease(int x, int y, int button) { if (browser != null) browser.sendMouseRelease(x, y, button); }

    static void wheel(int x, int y, double amount) {
        if (browser == null) return;
        // The amount is scaled by -3 and truncated: 1.0 sends -3, and 0.2 sends 0.
        try { browser.sendMouseWheel(x, y, (int) (-amount * 3), 0); } catch (Throwable ignored) { }
    }

    static void keyPress(int keyCode, int scanCode, int modifiers) {
        if (browser != null) browser.sendKeyPress(keyCode, scanCode, modifiers);
    }

    static void keyRelease(int keyCode, int scanCode, int modifiers) {
        if (browser != null) browser.sendKeyRelease(keyCode, scanCode, modifiers);
    }

    static void keyTyped(char codePoint, int modifiers) {
        if (browser != null) browser.sendKeyTyped(codePoint, modifiers);
    }

    static void onCmd(String command) { handle(command); }

    private static void warm() {
        if (browser != null || failed) return;
        try {
            if (!MCEF.isInitialized()) return;
            // The router is created and added to the MCEF client only once, even if warm() runs
            // again.
            if (router == null) {
                router = CefMessageRouter.create();
                router.addHandler(new CefMessageRouterHandlerAdapter() {
                    @Override
                    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId,
                                           String request, boolean persistent, CefQueryCallback callback) {
                        // Returning false leaves other queries to other handlers. Matching queries
                        // get an empty success before their command runs.
                        if (request == null || !request.startsWith("@tuto|")) return false;
                        callback.success("");
                        var mc = class_310.method_1551();
                        if (mc != null) {
                            String payload = request.substring("@tuto|".length());
                            // handle() is queued on the client executor rather than run inside the
                            // CEF callback.
                            mc.execute(() -> handle(payload));
                        }
                        return true;
                    }
                }, true);
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "",
                    (CefBrowser browser, CefFrame frame, String scheme, CefRequest request) -> new AssetScheme(request.getURL()));
            browser = MCEF.createBrowser(URL, true);
            // Starting size until a screen syncs the real one.
            resize(1280, 720);
        } catch (Throwable t) {
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] tuto warm: " + t);
        }
    }

    private static void show() {
        var mc = class_310.method_1551();
        if (mc == null) return;
        // The flag is cleared first so tick() does not open the screen again, and an existing
        // tutorial screen is not replaced.
        pendingShow = false;
        if (!(mc.field_1755 instanceof WebTutoScreen)) mc.method_1507(new WebTutoScreen());
    }

    private static void handle(String command) {
        if ("ready".equals(command)) {
            ready = true;
            push();
            if (pendingShow) show();
            return;
        }
        if ("close".equals(command) || "skip".equals(command) || "done".equals(command)) {
            // All three commands send TUTO|done and close. open_menu below does the same and then
            // sends OPEN|0|0, in that order.
            MenuClient.send("TUTO|done");
            close();
            return;
        }
        if ("open_menu".equals(command)) {
            // Apres le tuto, ouvrir le menu.
            MenuClient.send("TUTO|done");
            close();
            MenuClient.send("OPEN|0|0");
        }
    }

    private static void push() {
        if (!ready) return;
        // JsonPrimitive turns the JSON text into a quoted, escaped JS string, so AMTUTO.load
        // receives a string, not an object. The && skips the call when the page has no AMTUTO.
        js("window.AMTUTO&&AMTUTO.load("
                + String.valueOf(new JsonPrimitive(pendingJson))
                + ")");
    }

    private static void js(String source) {
        if (browser == null) return;
        try {
            browser.executeJavaScript(source, URL, 0);
        } catch (Throwable ignored) { }
    }
}
