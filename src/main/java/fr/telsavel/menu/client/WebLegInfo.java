/*
 * Shows the "leginfo" HTML page in a single shared MCEF browser and hosts it in a
 * WebLegInfoScreen. warm builds the browser once, together with a message router that claims
 * "@leginfo|" queries and a "mod" scheme handler that serves the page's assets through
 * AssetScheme. open stores the JSON payload and either shows the screen at once or sets
 * pendingShow so that tick can show it later. Data only reaches the page after it sends "ready":
 * push does nothing before then, and handle pushes pendingJson when that message arrives. The
 * screen forwards its size, focus and input events to the static helpers here.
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

/** Écran « LegInfo » en page HTML (MCEF). */
final class WebLegInfo {

    /**
     * Loaded through the "mod" scheme registered in warm, and also passed as the script URL to
     * executeJavaScript in push.
     */
    private static final String URL = "mod://telsavel-menu/html/leginfo.html";

    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    /**
     * Set only by handle on the page's "ready" message, and never reset in this class; push checks
     * it before running any script.
     */
    private static volatile boolean ready;
    /**
     * Latched by any exception in warm; nothing in this class clears it, so after a failure open
     * returns false and tick does nothing.
     */
    private static boolean failed;
    /**
     * Set when open cannot show the screen yet; cleared by show and close, so close also cancels a
     * deferred show.
     */
    private static boolean pendingShow;
    /**
     * Default payload with an empty list, pushed if the page reports "ready" before any open call
     * has supplied data.
     */
    private static String pendingJson = "{\"kind\":\"leginfo\",\"list\":[]}";
    /**
     * Last size sent to the browser; resize compares against it so that the screen's per-draw size
     * sync reaches the browser only on change.
     */
    private static int bw;
    private static int bh;

    private WebLegInfo() {}

    /**
     * Meant to be called repeatedly: it creates the browser once MCEF is initialized and shows a
     * deferred screen once the page is ready. It returns at once when WebGate.present() is false,
     * and it swallows every exception.
     */
    static void tick() {
        if (failed || !WebGate.present()) return;
        try {
            if (browser == null && MCEF.isInitialized()) warm();
            if (pendingShow && browser != null && ready) show();
        } catch (final Throwable t) {
        }
    }

    /**
     * A null or empty json keeps the previous payload. Returns true only when the browser exists
     * and the screen was shown; in every other case the show is deferred through pendingShow or
     * abandoned after a failure.
     */
    static boolean open(final String json) {
        if (json != null && !json.isEmpty()) pendingJson = json;
        if (failed) return false;
        try {
            if (!MCEF.isInitialized()) {
                pendingShow = true;
                return false;
            }
            // Does nothing when a browser already exists, so repeated opens reuse the same page.
            warm();
            if (browser == null) {
                pendingShow = true;
                return false;
            }
            show();
            // Does nothing until the page is ready; in that case the "ready" handler pushes
            // pendingJson, so the stored data still arrives.
            push();
            return true;
        } catch (final Throwable t) {
            System.err.println("[telsavel-menu] leginfo open: " + t);
            return false;
        }
    }

    /**
     * pendingShow is cleared first so that a later "ready" message cannot reopen the screen.
     * method_1507(null) runs only while a WebLegInfoScreen is current, so another screen is never
     * replaced.
     */
    static void close() {
        pendingShow = false;
        hide();
        final class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1755 instanceof WebLegInfoScreen) mc.method_1507(null);
    }

    /**
     * Returns 0 when no browser exists; WebLegInfoScreen treats any value of 0 or below as still
     * loading.
     */
    static int texture() {
        return browser == null ? 0 : browser.getRenderer().getTextureID();
    }

    /**
     * The screen calls this on every draw. For example, 1281×720 sent twice reaches browser.resize
     * only once; zero or negative sizes are ignored.
     */
    static void resize(final int width, final int height) {
        if (browser == null || width <= 0 || height <= 0) return;
        if (width == bw && height == bh) return;
        bw = width;
        bh = height;
        browser.resize(width, height);
    }

    static void focus() {
        if (browser != null) browser.setFocus(true);
    }

    static void hide() {
        if (browser != null) browser.setFocus(false);
    }

    static void mouseMove(final int x, final int y) {
        if (browser != null) browser.sendMouseMove(x, y);
    }

    static void mousePress(final int x, final int y, final int button) {
        if (browser != null) browser.sendMousePress(x, y, button);
    }

    static void mouseRelease(final int x, final int y, final int button) {
        if (browser != null) browser.sendMouseRelease(x, y, button);
    }

    /**
     * The delta is negated, multiplied by 3 and truncated toward zero: 1.0 becomes -3, and 0.2
     * becomes -0.6, which truncates to 0.
     */
    static void wheel(final int x, final int y, final double delta) {
        if (browser != null) {
            try {
                browser.sendMouseWheel(x, y, (int) (-delta * 3), 0);
            } catch (final Throwable ignored) {
            }
        }
    }

    static void keyPress(final int keyCode, final int scanCode, final int modifiers) {
        if (browser != null) browser.sendKeyPress(keyCode, scanCode, modifiers);
    }

    static void keyRelease(final int keyCode, final int scanCode, final int modifiers) {
        if (browser != null) browser.sendKeyRelease(keyCode, scanCode, modifiers);
    }

    static void keyTyped(final char c, final int modifiers) {
        if (browser != null) browser.sendKeyTyped(c, modifiers);
    }

    /**
     * Creates the router, scheme handler and browser. A throw at any step latches failed and
     * leaves browser null.
     */
    private static void warm() {
        if (browser != null || failed) return;
        try {
            if (!MCEF.isInitialized()) return;
            // The router is built and registered with the MCEF client only once, even if warm runs
            // again.
            if (router == null) {
                router = CefMessageRouter.create();
                router.addHandler(
                    new CefMessageRouterHandlerAdapter() {
                        @Override
                        public boolean onQuery(
                            final CefBrowser b,
                            final CefFrame f,
                            final long id,
                            final String r,
                            final boolean p,
                            final CefQueryCallback cb
                        ) {
                            // Returning false for other prefixes leaves those queries to other
                            // routers on the same client, such as the one WebMenu registers.
                            if (r == null || !r.startsWith("@leginfo|")) return false;
                            // The query is acknowledged with an empty success before the command
                            // runs.
                            cb.success("");
                            final class_310 mc = class_310.method_1551();
                            if (mc != null) {
                                // Drops the 9-character prefix, so "@leginfo|ready" becomes
                                // "ready".
                                final String cmd = r.substring(9);
                                // Handled through mc.execute rather than inside the query
                                // callback, so the changes to ready and the screen happen where
                                // the client runs its queued tasks.
                                mc.execute(() -> handle(cmd));
                            }
                            return true;
                        }
                    },
                    true
                );
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            // Every "mod" scheme request is answered by an AssetScheme built from the request's
            // URL.
            MCEF
                .getApp()
                .getHandle()
                .registerSchemeHandlerFactory(
                    "mod",
                    "",
                    (b, f, s, req) -> new AssetScheme(req.getURL())
                );
            browser = MCEF.createBrowser(URL, true);
            // Gives the new browser a default 1280×720 size until WebLegInfoScreen syncs its own
            // size.
            resize(1280, 720);
        } catch (final Throwable t) {
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] leginfo warm: " + t);
        }
    }

    /**
     * Opens a new WebLegInfoScreen only when one is not already current, so repeated calls do not
     * rebuild the screen. If no client instance exists, pendingShow stays set.
     */
    private static void show() {
        final class_310 mc = class_310.method_1551();
        if (mc == null) return;
        pendingShow = false;
        if (!(mc.field_1755 instanceof WebLegInfoScreen)) mc.method_1507(new WebLegInfoScreen());
    }

    /**
     * Only "ready" and "close" are acted on; any other command after the prefix is ignored.
     */
    private static void handle(final String cmd) {
        if ("ready".equals(cmd)) {
            ready = true;
            // The data is pushed before the screen is shown, so the first drawn texture can
            // already reflect pendingJson.
            push();
            if (pendingShow) show();
            return;
        }
        if ("close".equals(cmd)) close();
    }

    /**
     * new JsonPrimitive(pendingJson) serialises the payload as a quoted JS string literal, so the
     * page receives text rather than an object: {"list":[]} is sent as "{\"list\":[]}". The
     * window.AMLEG&& guard skips the call when the page has not defined AMLEG. Script errors from
     * the browser call are swallowed.
     */
    private static void push() {
        if (!ready || browser == null) return;
        try {
            browser.executeJavaScript(
                "window.AMLEG&&AMLEG.update(" + new JsonPrimitive(pendingJson) + ")",
                URL,
                0
            );
        } catch (final Throwable ignored) {
        }
    }
}
