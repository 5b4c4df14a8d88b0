/*
 * Hosts the admin page in an MCEF browser and connects it to the game. Page commands come back
 * through a CEF message router under the prefix "@admin|", and data goes to the page through
 * JavaScript calls to ADMIN.load. warm() creates the browser lazily once MCEF is initialized,
 * called from tick() or open(). Until the page sends "ready", an open request is remembered in
 * pendingShow and its data in pendingJson, and both are flushed on ready. The remaining methods
 * forward mouse and keyboard input from the screen to the browser.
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

/**
 * Menu Admin : navigateur MCEF autonome sur {@code html/admin.html}.
 */
final class WebAdmin {

    /**
     * Resolved by the AssetScheme factory that warm() registers for the "mod" scheme.
     */
    private static final String URL = "mod://telsavel-menu/html/admin.html";

    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    private static volatile boolean ready;
    private static volatile boolean inputFocused;
    /**
     * Once set by a failed warm(), tick does nothing and open returns false.
     */
    private static boolean failed;
    private static boolean pendingShow;
    /**
     * Last full payload, replayed to the page by push(). The default applies when the page becomes
     * ready before any open call.
     */
    private static String pendingJson = "{\"kind\":\"admin\",\"tab\":\"report\",\"reports\":[]}";
    private static long createdAt;
    /**
     * Last size sent to the browser; resize skips repeated identical sizes.
     */
    private static int bw;
    private static int bh;

    private WebAdmin() {}

    static void tick() {
        // Polled each tick: it builds the browser once MCEF is initialized and shows the screen
        // once the page is ready and an open is pending. Exceptions are swallowed.
        if (failed || !WebGate.present()) {
            return;
        }
        try {
            if (browser == null && MCEF.isInitialized()) {
                warm();
            }
            if (pendingShow && browser != null && ready) {
                show();
            }
        } catch (Throwable t) {
        }
    }

    /** Transmet une mise à jour partielle à la page. */
    static void pushPartial(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        // Updates that arrive before the page is ready are dropped, not queued.
        if (browser == null || !ready) {
            return;
        }
        try {
            // JsonPrimitive turns the JSON into a JavaScript string literal, so the page receives
            // it as a string.
            js("window.ADMIN&&ADMIN.load(" + new JsonPrimitive(json) + ")");
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] admin pushPartial: " + t);
        }
    }

    static boolean open(String json) {
        // Payloads of kind admin_search are not stored, so pendingJson keeps the last full
        // payload, and open re-pushes that payload.
        if (json != null && !json.isEmpty() && json.indexOf("\"kind\":\"admin_search\"") < 0) {
            pendingJson = json;
        }
        if (failed) {
            return false;
        }
        try {
            if (!MCEF.isInitialized()) {
                pendingShow = true;
                return false;
            }
            warm();
            if (browser == null) {
                pendingShow = true;
                return false;
            }
            // push() does nothing until ready. If the page is not ready yet, the "ready" command
            // pushes pendingJson later.
            show();
            push();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] admin open: " + t);
            return false;
        }
    }

    static void close() {
        pendingShow = false;
        hide();
        class_310 mc = class_310.method_1551();
        // Clears the screen only if the admin screen is current, so a different screen opened
        // meanwhile stays open.
        if (mc != null && mc.field_1755 instanceof WebAdminScreen) {
            mc.method_1507(null);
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

    static boolean inputFocused() {
        return inputFocused;
    }

    static void focus() {
        if (browser != null) {
            browser.setFocus(true);
        }
    }

    static void hide() {
        inputFocused = false;
        if (browser != null) {
            browser.setFocus(false);
        }
    }

    static void mouseMove(int x, int y) {
        if (browser != null) {
            browser.sendMouseMove(x, y);
        }
    }

    static void mousePress(int x, int y, int b) {
        if (browser != null) {
            browser.sendMousePress(x, y, b);
        }
    }

    static void mouseRelease(int x, int y, int b) {
        if (browser != null) {
            browser.sendMouseRelease(x, y, b);
        }
    }

    static void wheel(int x, int y, double amt) {
        // Wheel input goes through the page's JavaScript with the amount negated, not as a native
        // browser event.
        js("window.ADMIN&&ADMIN.wheel(" + x + "," + y + "," + (-amt) + ")");
    }

    static void keyPress(int k, int s, int m) {
        if (browser != null) {
            browser.sendKeyPress(k, s, m);
        }
    }

    static void keyRelease(int k, int s, int m) {
        if (browser != null) {
            browser.sendKeyRelease(k, s, m);
        }
    }

    static void keyTyped(char c, int m) {
        if (browser != null) {
            browser.sendKeyTyped(c, m);
        }
    }

    static void onCmd(String cmd) {
        handle(cmd);
    }

    private static void warm() {
        if (browser != null || failed) {
            return;
        }
        try {
            if (!MCEF.isInitialized()) {
                return;
            }
            if (router == null) {
                router = CefMessageRouter.create();
                router.addHandler(new CefMessageRouterHandlerAdapter() {
                    @Override
                    public boolean onQuery(CefBrowser br, CefFrame fr, long id, String q,
                            boolean persistent, CefQueryCallback cb) {
                        // "@admin|" is 7 characters, hence substring(7). The query is answered at
                        // once, and the command runs later on the client thread through execute.
                        // Other queries return false and are left to other handlers.
                        if (q != null && q.startsWith("@admin|")) {
                            cb.success("");
                            class_310 mc = class_310.method_1551();
                            if (mc != null) {
                                String cmd = q.substring(7);
                                mc.execute(() -> WebAdmin.handle(cmd));
                            }
                            return true;
                        }
                        return false;
                    }
                }, true);
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            // Registered before the browser is created, so its first load of URL can be resolved.
            MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "",
                    (br, fr, scheme, request) -> new AssetScheme(request.getURL()));
            browser = MCEF.createBrowser(URL, true);
            createdAt = System.currentTimeMillis();
            // Starting size until the screen calls resize with its real dimensions.
            resize(1280, 720);
        } catch (Throwable t) {
            // Any creation error disables the admin browser for the rest of the session.
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] admin warm: " + t);
        }
    }

    private static void show() {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        pendingShow = false;
        if (!(mc.field_1755 instanceof WebAdminScreen)) {
            mc.method_1507(new WebAdminScreen());
        }
        inputFocused = false;
    }

    private static String lastCmd = "";
    private static long lastCmdAt;

    /**
     * "focus|" messages skip deduplication; a value ending in "1" marks a page input as focused.
     * Other repeats are dropped when they arrive within 400 ms, or within 120 ms for
     * ADM_TAB|/ADMIN| commands. For example, "close" twice 300 ms apart is handled once, while
     * "ADM_TAB|x" twice 300 ms apart is sent twice.
     */
    private static void handle(String cmd) {
        if (cmd != null && cmd.startsWith("focus|")) {
            inputFocused = cmd.endsWith("1");
            if (inputFocused) {
                focus();
            }
            return;
        }
        long now = System.currentTimeMillis();
        boolean admCmd = cmd != null && (cmd.startsWith("ADM_TAB|") || cmd.startsWith("ADMIN|"));
        if (!admCmd && cmd != null && cmd.equals(lastCmd) && now - lastCmdAt < 400) {
            return;
        }
        if (admCmd && cmd != null && cmd.equals(lastCmd) && now - lastCmdAt < 120) {
            return;
        }
        lastCmd = cmd == null ? "" : cmd;
        lastCmdAt = now;
        if ("ready".equals(cmd)) {
            ready = true;
            push();
            if (pendingShow) {
                show();
            }
            return;
        }
        if ("close".equals(cmd)) {
            inputFocused = false;
            close();
            return;
        }
        if ("refresh".equals(cmd)) {
            MenuClient.send("ADM_TAB|overview|0");
            return;
        }
        // Only commands starting with ADM_ or ADMIN go to the server; any other command is
        // ignored.
        if (cmd != null && (cmd.startsWith("ADM_") || cmd.startsWith("ADMIN"))) {
            MenuClient.send(cmd);
        }
    }

    private static void push() {
        if (!ready) {
            return;
        }
        js("window.ADMIN&&ADMIN.load(" + new JsonPrimitive(pendingJson) + ")");
    }

    /**
     * Does nothing without a browser, and errors while executing the script are ignored.
     */
    private static void js(String script) {
        if (browser == null) {
            return;
        }
        try {
            browser.executeJavaScript(script, URL, 0);
        } catch (Throwable ignored) {
        }
    }
}
