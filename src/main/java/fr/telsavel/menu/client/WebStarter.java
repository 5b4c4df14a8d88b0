/*
 * Owns one shared off-screen browser for the starter page and the message channel between that
 * page and the game. tick() and open() create the browser through warm() once MCEF is initialised;
 * a request to show is kept in showWhenReady and served when the page reports ready. Page messages
 * prefixed with PREFIX are answered at once and then handled on the game thread, where "ready"
 * pushes pendingData into the page and "pick:" or "later" are sent on through MenuClient before
 * closing. Any failure in warm() sets failed, after which tick(), open() and warm() do nothing.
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

final class WebStarter {

    private static final String URL = "mod://telsavel-menu/html/starter.html";
    private static final String PREFIX = "@starter|";

    /**
     * Null until warm() succeeds, and reset to null if warm() throws; every forwarding method
     * checks it.
     */
    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    /**
     * Set on the game thread by handle() and read from tick().
     */
    private static volatile boolean ready;
    private static boolean failed;
    private static boolean showWhenReady;

    /**
     * Default payload with an empty list; open() replaces it only with non-empty data, and push()
     * sends it on each ready and open.
     */
    private static String pendingData = "{\"kind\":\"starterpick\",\"lang\":\"fr\",\"list\":[]}";

    /**
     * Last size sent to the browser; both start at 0, so the first valid resize always goes
     * through.
     */
    private static int bw, bh;

    private WebStarter() {}

    static void tick() {
        if (failed || !WebGate.present()) return;
        try {
            // Browser creation is retried each tick until MCEF is initialised; exceptions are
            // swallowed so a tick never throws.
            if (browser == null && MCEF.isInitialized()) warm();
            if (showWhenReady && browser != null && ready) show();
        } catch (Throwable ignored) {}
    }

    /** Ouvre les starters. On arme tant que le navigateur n'est pas vivant. */
    static boolean open(String data) {
        if (data != null && !data.isEmpty()) pendingData = data;
        if (failed) return false;
        try {
            if (!MCEF.isInitialized()) {
                // The browser cannot exist yet; warm() returns at once here, and tick() later
                // creates it and shows the screen once the page is ready.
                showWhenReady = true;
                warm();
                return true;  // consomme quand même le paquet
            }
            warm();
            if (browser == null) { showWhenReady = true; return true; }
            // The screen opens even before the page is ready; push() then does nothing and the
            // data reaches the page when "ready" arrives.
            show();
            push();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] starter open: " + t);
            return false;
        }
    }

    /** Ferme SANS envoyer « later ». */
    static void close() {
        // Disarming first keeps tick() from reopening the screen.
        showWhenReady = false;
        hide();
        class_310 mc = class_310.method_1551();
        // Clears the current screen only when it is the starter screen, so another screen opened
        // meanwhile stays.
        if (mc != null && mc.field_1755 instanceof WebStarterScreen) mc.method_1507(null);
    }

    /**
     * 0 means no browser; the screen treats any value of 0 or less as not loaded.
     */
    static int texture() { return browser == null ? 0 : browser.getRenderer().getTextureID(); }

    static void resize(int w, int h) {
        if (browser == null || w <= 0 || h <= 0) return;
        // Screens call this every frame, so the browser is resized only on a change; 1280x720 from
        // warm() followed by a 640x360 GUI at scale 2 sends nothing.
        if (w != bw || h != bh) { bw = w; bh = h; browser.resize(w, h); }
    }

    static void focus() { if (browser != null) browser.setFocus(true); }
    static void hide()  { if (browser != null) browser.setFocus(false); }
    static void mouseMove(int x, int y) { if (browser != null) browser.sendMouseMove(x, y); }
    static void mousePress(int x, int y, int b) { if (browser != null) browser.sendMousePress(x, y, b); }
    static void mouseRelease(int x, int y, int b) { if (browser != null) browser.sendMouseRelease(x, y, b); }
    static void wheel(int x, int y, double dy) {
        if (browser != null) {
            // Inverted and scaled by 3, then truncated: dy = 1 sends -3, dy = -0.5 sends 1.
            try { browser.sendMouseWheel(x, y, (int) (-dy * 3), 0); } catch (Throwable ignored) {}
        }
    }
    static void keyPress(int key, int scan, int mods) {
        if (browser != null) browser.sendKeyPress(key, scan, mods);
    }
    static void keyRelease(int key, int scan, int mods) {
        if (browser != null) browser.sendKeyRelease(key, scan, mods);
    }
    static void keyTyped(char c, int mods) {
        if (browser != null) browser.sendKeyTyped(c, mods);
    }

    private static void warm() {
        if (browser != null || failed) return;
        try {
            if (!MCEF.isInitialized()) return;
            if (router == null) {
                router = CefMessageRouter.create();
                router.addHandler(new CefMessageRouterHandlerAdapter() {
                    @Override public boolean onQuery(CefBrowser b, CefFrame fr,
                                                     long id, String q, boolean inc,
                                                     CefQueryCallback cb) {
                        // Returning false leaves other queries to other handlers; a matching query
                        // is answered with an empty success before the message is handled.
                        if (q == null || !q.startsWith(PREFIX)) return false;
                        cb.success("");
                        class_310 mc = class_310.method_1551();
                        if (mc != null) {
                            String msg = q.substring(PREFIX.length());
                            // handle() runs on the game thread through execute, so ready,
                            // pendingData and screen changes are only touched there.
                            mc.execute(() -> handle(msg));
                        }
                        return true;
                    }
                }, true);
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            MCEF.getApp().getHandle().registerSchemeHandlerFactory(
                "mod", "",
                (b, fr, scheme, req) -> new AssetScheme(req.getURL()));
            browser = MCEF.createBrowser(URL, true);
            // Initial size until a screen syncs the real one.
            resize(1280, 720);
        } catch (Throwable t) {
            // failed is never cleared, so a single error disables the starter for the rest of the
            // run.
            failed = true; browser = null;
            System.err.println("[telsavel-menu] starter warm: " + t);
        }
    }

    private static void show() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        showWhenReady = false;
        // Skips creating a second screen when the starter screen is already shown.
        if (!(mc.field_1755 instanceof WebStarterScreen)) mc.method_1507(new WebStarterScreen());
    }

    private static void handle(String msg) {
        if ("ready".equals(msg)) { ready = true; push(); if (showWhenReady) show(); return; }
        // Drops the five-character "pick:" prefix: "pick:3" is sent as "STARTER|pick|3". Messages
        // other than ready, pick and later are ignored.
        if (msg != null && msg.startsWith("pick:")) {
            MenuClient.send("STARTER|pick|" + msg.substring(5));
            close();
            return;
        }
        if ("later".equals(msg)) { MenuClient.send("STARTER|later"); close(); }
    }

    private static void push() {
        if (!ready) return;
        // JsonPrimitive turns the data into a quoted, escaped JSON string, so the page gets it as
        // one string argument; the window.AMSTARTER&& guard skips the call when the page object is
        // missing.
        js("window.AMSTARTER&&AMSTARTER.load(" + new JsonPrimitive(pendingData) + ")");
    }

    private static void js(String script) {
        if (browser == null) return;
        try { browser.executeJavaScript(script, URL, 0); } catch (Throwable ignored) {}
    }
}
