/*
 * Runs a second embedded-browser page for reports, built like WebPause but with its own browser,
 * its own "@report|" router and a JSON payload. open stores the payload in pendingJson and shows
 * WebReportScreen once the browser exists. tick keeps warming and shows the screen when
 * pendingShow is set and the page is ready. handle accepts "ready", "close" and "submit|…", and
 * ignores a repeated command within 400 ms.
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

final class WebReport {
    private WebReport() {
    }

    private static final String URL = "mod://telsavel-menu/html/report.html";
    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    private static volatile boolean ready;
    private static boolean failed;
    private static boolean pendingShow;
    /**
     * Default payload used until open receives a non-empty json. It is kept after close, and push
     * sends it again on every ready.
     */
    private static String pendingJson = "{\"kind\":\"admin\",\"tab\":\"report\",\"reports\":[]}";
    private static long createdAt;

    private static int bw;
    private static int bh;

    static void tick() {
        if (failed || !WebGate.present())
            return;
        try {
            if (browser == null && MCEF.isInitialized())
                warm();
            // Shows a screen that open deferred, once the browser has loaded and reported ready.
            if (pendingShow && browser != null && ready)
                show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores json even when it returns false, so the ready handler can push it later. Returns true
     * only when the screen was shown at once.
     */
    static boolean open(String json) {
        if (json != null && !json.isEmpty())
            pendingJson = json;
        if (failed)
            return false;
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
            show();
            push();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] admin open: " + t);
            return false;
        }
    }

    /**
     * Clears pendingShow first so tick won't reopen the screen, and replaces the screen only when
     * a WebReportScreen is current.
     */
    static void close() {
        pendingShow = false;
        hide();
        class_310 c = class_310.method_1551();
        if (c != null && c.field_1755 instanceof WebReportScreen)
            c.method_1507(null);
    }

    static int texture() {
        return browser == null ? 0 : browser.getRenderer().getTextureID();
    }

    static void resize(int w, int h) {
        if (browser == null || w <= 0 || h <= 0)
            return;
        if (w == bw && h == bh)
            return;
        bw = w;
        bh = h;
        browser.resize(w, h);
    }

    static void focus() {
        if (browser != null)
            browser.setFocus(true);
    }

    static void hide() {
        if (browser != null)
            browser.setFocus(false);
    }

    static void mouseMove(int x, int y) {
        if (browser != null)
            browser.sendMouseMove(x, y);
    }

    static void mousePress(int x, int y, int b) {
        if (browser != null)
            browser.sendMousePress(x, y, b);
    }

    static void mouseRelease(int x, int y, int b) {
        if (browser != null)
            browser.sendMouseRelease(x, y, b);
    }

    static void wheel(int x, int y, double amount) {
        if (browser == null)
            return;
        try {
            // Sent as a browser wheel event, negated and scaled by 3. For example, 1.0 gives -3,
            // and 0.2 gives (int) -0.6 = 0.
            browser.sendMouseWheel(x, y, (int) (-amount * 3.0), 0);
        } catch (Throwable ignored) {
        }
    }

    static void keyPress(int key, int scan, int mods) {
        if (browser != null)
            browser.sendKeyPress(key, scan, mods);
    }

    static void keyRelease(int key, int scan, int mods) {
        if (browser != null)
            browser.sendKeyRelease(key, scan, mods);
    }

    static void keyTyped(char c, int mods) {
        if (browser != null)
            browser.sendKeyTyped(c, mods);
    }

    static void onCmd(String cmd) {
        handle(cmd);
    }

    private static void warm() {
        if (browser != null || failed)
            return;
        try {
            if (!MCEF.isInitialized())
                return;
            if (router == null) {
                router = CefMessageRouter.create();
                router.addHandler(new CefMessageRouterHandlerAdapter() {
                    @Override
                    public boolean onQuery(CefBrowser b, CefFrame f, long q,
                            String req, boolean p, CefQueryCallback cb) {
                        // Same handler shape as WebPause, but it claims "@report|" queries and
                        // does not log them.
                        if (req != null && req.startsWith("@report|")) {
                            cb.success("");
                            class_310 c = class_310.method_1551();
                            if (c != null) {
                                String cmd = req.substring("@report|".length());
                                c.execute(() -> handle(cmd));
                            }
                            return true;
                        }
                        return false;
                    }
                }, true);
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "",
                    (b, f, sch, req) -> new AssetScheme(req.getURL()));
            browser = MCEF.createBrowser(URL, true);
            createdAt = System.currentTimeMillis();
            resize(1280, 720);
        } catch (Throwable t) {
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] admin warm: " + t);
        }
    }

    private static void show() {
        class_310 c = class_310.method_1551();
        if (c == null)
            return;
        pendingShow = false;
        if (!(c.field_1755 instanceof WebReportScreen)) {
            c.method_1507(new WebReportScreen());
        }
    }

    /**
     * lastCmd and lastCmdAt hold debounce state for handle.
     */
    private static String lastCmd = "";
    private static long lastCmdAt;

    /**
     * Runs on the class_310 instance through execute. The debounce applies to all commands,
     * "ready" included.
     */
    private static void handle(String cmd) {
        long now = System.currentTimeMillis();
        // Ignore the same command repeated within 400 ms.
        if (cmd != null && cmd.equals(lastCmd) && now - lastCmdAt < 400)
            return;
        lastCmd = cmd == null ? "" : cmd;
        lastCmdAt = now;
        if ("ready".equals(cmd)) {
            ready = true;
            push();
            if (pendingShow)
                show();
            return;
        }
        if ("close".equals(cmd)) {
            close();
            return;
        }
        // For example, "submit|abc" sends "REPORT|abc" and then closes.
        if (cmd.startsWith("submit|")) {
            MenuClient.send("REPORT|" + cmd.substring("submit|".length()));
            close();
            return;
        }
    }

    /**
     * pendingJson is encoded again as a JSON string literal and passed to ADMIN.load.
     */
    private static void push() {
        if (!ready)
            return;
        js("window.ADMIN&&ADMIN.load(" + new JsonPrimitive(pendingJson) + ")");
    }

    /**
     * Unlike WebPause.js, this does not check ready, since push checks it itself; script errors
     * are swallowed.
     */
    private static void js(String code) {
        if (browser == null)
            return;
        try {
            browser.executeJavaScript(code, URL, 0);
        } catch (Throwable ignored) {
        }
    }
}
