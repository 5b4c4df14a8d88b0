/*
 * Drives the HTML menu in one shared MCEF browser and keeps trying to bring MCEF up. boot hooks
 * the MCEF init callback once. forceInitIfPossible polls the Chromium download state by
 * reflection, at most once a second, and forces MCEF.initialize. recoverIfMcefReady clears failed
 * once MCEF reports that it is initialized. tick ties these steps together: it creates the
 * browser, performs deferred shows, and drops a browser that sends no "@ready" within the timeout.
 * Page queries that start with "@" are handled here, and any other query is forwarded through
 * MenuClient.send. Outgoing data goes through push, which adds a "lang" field, or through js,
 * which waits until the page is ready.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.minecraft.class_310;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/** Menu J en page HTML (MCEF). */
final class WebMenu {

    private static final String URL = "mod://telsavel-menu/html/menu.html";
    /**
     * A browser still not ready this many milliseconds after createdAt is closed by tick and
     * recreated on a later tick.
     */
    private static final long READY_TIMEOUT_MS = 60_000L;

    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    private static volatile boolean ready;

    private static volatile boolean inputFocused;

    private WebMenu() {}

    static boolean inputFocused() {
        return inputFocused;
    }

    /**
     * Set when warm fails or the Chromium download reports failure; cleared by the boot callback,
     * by recoverIfMcefReady and by a successful forced initialize.
     */
    private static boolean failed;
    private static boolean initHooked;
    private static boolean pendingShow;
    private static long createdAt;
    /**
     * Time of the last reflective poll in forceInitIfPossible, used to limit polling to once every
     * 1000 ms.
     */
    private static long lastForceAt;
    /** Anti-burst des push déclenchés par @ready. */
    private static long lastReadyPushAt;
    private static String lastJson;
    /**
     * The last held-item id sent and the time of the last poll, used by pollHeld to send only
     * changes and to poll at most every 400 ms.
     */
    private static String lastHeld = "";
    private static long heldAt;
    /**
     * Last size sent to the browser; warm zeroes it so that a new browser always receives its
     * first resize.
     */
    private static int bw;
    private static int bh;

    /** Accroche (une seule fois) un callback à la fin de l'init MCEF. */
    static void boot() {
        // The flag is set before the call, so a throwing scheduleForInit is not retried.
        if (initHooked) return;
        initHooked = true;
        try {
            MCEF.scheduleForInit(init -> {
                final class_310 mc = class_310.method_1551();
                if (mc == null) return;
                // The result is handled through mc.execute. A false init only logs, leaving tick's
                // forced init and recovery to keep retrying; a true init clears failed.
                mc.execute(() -> {
                    if (!init) {
                        System.err.println(
                            "[telsavel-menu] MCEF init reporté (retry au tick)"
                        );
                        return;
                    }
                    failed = false;
                    System.err.println("[telsavel-menu] MCEF prêt");
                });
            });
        } catch (final Throwable t) {
            System.err.println("[telsavel-menu] scheduleForInit: " + t);
        }
    }

    /** Réautorise la création du navigateur si MCEF est devenu prêt après un échec. */
    private static void recoverIfMcefReady() {
        // Nothing to do unless a failure is latched. On recovery createdAt is also reset, so no
        // stale timeout applies to the next browser.
        if (!failed) return;
        try {
            if (MCEF.isInitialized()) {
                failed = false;
                createdAt = 0L;
                System.err.println(
                    "[telsavel-menu] recovery MCEF — menu HTML reautorisé"
                );
            }
        } catch (final Throwable ignored) {
        }
    }

    /** Mémorise le payload et affiche le menu, en créant le navigateur si besoin. */
    static boolean open(final String json) {
        // Payloads of other kinds return false and leave lastJson untouched.
        if (!isMenuPayload(json)) return false;
        lastJson = json;
        // Boot, forced init and recovery run first so that warm can already create the browser
        // within this call.
        boot();
        forceInitIfPossible();
        recoverIfMcefReady();
        warm();
        // Returns false only when a failure is latched and no browser exists. Without a browser it
        // still returns true, with pendingShow set for tick to finish the job.
        if (failed && browser == null) return false;
        pendingShow = true;
        if (browser != null) {
            // This push may run before the page has loaded; the window.AM&& guard keeps the script
            // harmless, and "@ready" re-pushes lastJson later.
            push(json);
            showScreen();
            return true;
        }
        return true;
    }

    /** Évite d'élire comme menu un payload legtimer / tuto par erreur. */
    private static boolean isMenuPayload(final String json) {
        // A null or empty payload counts as a menu payload.
        if (json == null || json.isEmpty()) return true;
        // These are plain substring checks on the raw text, so they depend on exact spacing:
        // {"kind": "tuto"} with a space is still accepted. The "legtimer and "admin patterns have
        // no closing quote, so any kind beginning with those words is rejected, such as
        // "legtimer2".
        return (
            json.indexOf("\"kind\":\"tuto\"") < 0 &&
            json.indexOf("\"kind\":\"tutorial\"") < 0 &&
            json.indexOf("\"kind\":\"aide\"") < 0 &&
            json.indexOf("\"kind\":\"leginfo\"") < 0 &&
            json.indexOf("\"kind\":\"legsync\"") < 0 &&
            json.indexOf("\"kind\":\"legtimer") < 0 &&
            json.indexOf("\"kind\":\"reportform\"") < 0 &&
            json.indexOf("\"kind\":\"ticketform\"") < 0 &&
            json.indexOf("\"kind\":\"admin") < 0 &&
            json.indexOf("\"kind\":\"tablist\"") < 0 &&
            json.indexOf("\"kind\":\"xfer\"") < 0 &&
            json.indexOf("\"kind\":\"noclip\"") < 0
        );
    }

    static void tick() {
        final class_310 mc = class_310.method_1551();
        if (mc == null) return;
        boot();
        forceInitIfPossible();
        recoverIfMcefReady();
        if (browser == null && !failed) warm();
        // showScreen clears pendingShow, so this re-push and show happen at most once per pending
        // request.
        if (pendingShow && browser != null && !failed) {
            if (lastJson != null) push(lastJson);
            showScreen();
        }
        // The timeout only runs while createdAt is above 0, that is, between creation and the
        // first "@ready".
        if (browser != null && !ready && !failed && createdAt > 0L) {
            // The browser is closed and its reference and ready state are dropped. The next tick's
            // warm creates a new browser.
            if (System.currentTimeMillis() - createdAt > READY_TIMEOUT_MS) {
                try {
                    browser.close(true);
                } catch (final Throwable ignored) {
                }
                browser = null;
                ready = false;
                createdAt = 0L;
                System.err.println(
                    "[telsavel-menu] page HTML lente — nouvel essai au prochain J"
                );
            }
        }
    }

    /**
     * Interroge l'état réel du téléchargement de Chromium (au plus une fois
     * par seconde) et initialise MCEF manuellement s'il est terminé.
     */
    private static void forceInitIfPossible() {
        // Reads the download state of an MCEF internal class by reflection; any throw, such as the
        // class or a member being absent, is swallowed and leaves the state unchanged.
        try {
            if (MCEF.isInitialized()) return;
            final long now = System.currentTimeMillis();
            if (now - lastForceAt < 1000L) return;
            lastForceAt = now;
            final Class<?> listenerClass = Class.forName(
                "com.cinemamod.mcef.internal.MCEFDownloadListener"
            );
            final Object downloader = listenerClass.getField("INSTANCE").get(null);
            final boolean done = Boolean.TRUE.equals(
                listenerClass.getMethod("isDone").invoke(downloader)
            );
            // A failed download latches failed, which stops warm until MCEF later reports that it
            // is initialized.
            if (Boolean.TRUE.equals(listenerClass.getMethod("isFailed").invoke(downloader))) {
                failed = true;
                System.err.println("[telsavel-menu] téléchargement Chromium échoué");
                return;
            }
            if (!done) return;
            System.err.println("[telsavel-menu] force MCEF.initialize()");
            // A false result is only logged; the next call after 1000 ms tries again.
            if (!MCEF.initialize()) {
                System.err.println("[telsavel-menu] MCEF.initialize() = false (retry)");
            } else {
                failed = false;
            }
        } catch (final Throwable ignored) {
        }
    }

    private static void warm() {
        // Creates the router, scheme handler and browser once MCEF is initialized; any throw
        // latches failed and prints the stack trace.
        if (browser != null || failed) return;
        try {
            if (!MCEF.isInitialized()) return;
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
                            // Queries that isMenuQuery rejects return false, leaving them to other
                            // routers on the same client.
                            if (!isMenuQuery(r)) return false;
                            cb.success("");
                            final class_310 mc = class_310.method_1551();
                            // handle receives the full query string, including any leading "@",
                            // and runs through mc.execute rather than inside the callback.
                            if (mc != null && r != null) mc.execute(() -> handle(r));
                            return true;
                        }
                    },
                    true
                );
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            // The scheme registration result is only logged; creation goes on either way.
            final boolean registered = MCEF
                .getApp()
                .getHandle()
                .registerSchemeHandlerFactory(
                    "mod",
                    "",
                    (b, f, s, req) -> new AssetScheme(req.getURL())
                );
            System.err.println(
                "[telsavel-menu] chargeur mod:// telsavel enregistré=" +
                registered
            );
            browser = MCEF.createBrowser(URL, true);
            // Starts the ready timeout checked in tick.
            createdAt = System.currentTimeMillis();
            bw = 0;
            bh = 0;
            resize(1280, 720);
            System.err.println(
                "[telsavel-menu] navigateur créé → " + URL
            );
        } catch (final Throwable t) {
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] warm échoué: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Replaces the current screen with a new WebMenuScreen unless one is already current;
     * pendingShow stays set if no client instance exists.
     */
    private static void showScreen() {
        final class_310 mc = class_310.method_1551();
        if (mc == null) return;
        pendingShow = false;
        if (!(mc.field_1755 instanceof WebMenuScreen)) mc.method_1507(new WebMenuScreen());
    }

    private static boolean isMenuQuery(final String r) {
        if (r == null || r.isEmpty()) return false;
        if (r.startsWith("@")) {
            return (
                "@ready".equals(r) ||
                "@close".equals(r) ||
                r.startsWith("@focus|") ||
                r.startsWith("@url|") ||
                r.startsWith("@skinbox|")
            );
        }
        return true;
    }

    private static void handle(final String cmd) {
        if ("@ready".equals(cmd)) {
            // Repeated "@ready" messages push at most once per 120 ms after the first: with the
            // first at t=1000, one at t=1080 is skipped and one at t=1130 pushes.
            final boolean firstReady = !ready;
            ready = true;
            createdAt = 0L;
            final long now = System.currentTimeMillis();
            if (firstReady || now - lastReadyPushAt >= 120L) {
                lastReadyPushAt = now;
                if (firstReady) {
                    System.err.println("[telsavel-menu] page HTML @ready");
                }
                if (lastJson != null) push(lastJson);
            }
            final class_310 mc = class_310.method_1551();
            // A current MenuScreen is replaced by a WebMenuScreen, and the screen is also opened
            // when pendingShow is set. When a WebMenuScreen is already current, only pendingShow
            // is cleared.
            if (mc != null && (pendingShow
                || mc.field_1755 instanceof MenuScreen
                || mc.field_1755 instanceof WebMenuScreen)) {
                showScreen();
            }
            return;
        }
        if ("@close".equals(cmd)) {
            final class_310 mc = class_310.method_1551();
            // Only a current WebMenuScreen is closed; any other screen is left alone.
            if (mc != null && mc.field_1755 instanceof WebMenuScreen) mc.method_1507(null);
            return;
        }
        // Only the last character counts: "@focus|1" sets true, while "@focus|0" or any other
        // ending sets false.
        if (cmd.startsWith("@focus|")) {
            /* La page signale qu'un champ de saisie a (ou perd) le focus. */
            inputFocused = cmd.endsWith("1");
            return;
        }
        // substring(5) drops the 5-character "@url|" prefix.
        if (cmd.startsWith("@url|")) {
            /* Lien ouvert depuis la page. */
            MenuClient.openUrl(cmd.substring(5));
            return;
        }
        // substring(9) drops the 9-character "@skinbox|" prefix.
        if (cmd.startsWith("@skinbox|")) {
            /* Cadre du skin 3D publié par la page. */
            parseSkinBox(cmd.substring(9));
            return;
        }
        // Other "@" commands are ignored; page queries of that shape are already refused by
        // isMenuQuery, so only onCmd can supply them.
        if (cmd.startsWith("@")) return;
        MenuClient.send(cmd);
    }

    /** Traite une commande comme si elle venait de la page. */
    static void onCmd(final String cmd) {
        // The guard keeps null away from handle, which calls cmd.startsWith.
        if (cmd == null || cmd.isEmpty()) return;
        handle(cmd);
    }

    /**
     * Written by parseSkinBox and read by skinBox as fractions of the window; skinOk marks them as
     * valid.
     */
    private static volatile float skinFx;
    private static volatile float skinFy;
    private static volatile float skinFw;
    private static volatile float skinFh;
    private static volatile boolean skinOk;

    /** Boîte du skin 3D (fractions de la fenêtre). */
    private static void parseSkinBox(final String s) {
        // Needs at least four "|"-separated numbers and ignores any extras; a width or height
        // fraction below 0.02, or a parse error, marks the box invalid. "0.1|0.2|0.3|0.5" is
        // accepted.
        try {
            final String[] p = s.split("\\|");
            if (p.length < 4) {
                skinOk = false;
                return;
            }
            final float fx = Float.parseFloat(p[0]);
            final float fy = Float.parseFloat(p[1]);
            final float fw = Float.parseFloat(p[2]);
            final float fh = Float.parseFloat(p[3]);
            if (fw < 0.02f || fh < 0.02f) {
                skinOk = false;
                return;
            }
            skinFx = fx;
            skinFy = fy;
            skinFw = fw;
            skinFh = fh;
            skinOk = true;
        } catch (final Throwable t) {
            skinOk = false;
        }
    }

    /** {x,y,w,h} en px écran si la page a publié un cadre, sinon null. */
    static int[] skinBox(final int ww, final int wh) {
        // With ww=1920 and wh=1080, the fractions 0.1, 0.2, 0.3 and 0.5 give {192, 216, 576, 540}.
        // Width and height are at least 8, while x and y are not clamped.
        if (!skinOk || skinFw < 0.02f) return null;
        return new int[] {
            Math.round(skinFx * ww),
            Math.round(skinFy * wh),
            Math.max(8, Math.round(skinFw * ww)),
            Math.max(8, Math.round(skinFh * wh)),
        };
    }

    /** Masque la page et réinitialise l'état de saisie et de cadre. */
    static void hide() {
        // Clearing ready turns js into a no-op, and the next "@ready" counts as a first ready, so
        // it always pushes. The page is told to hide through AM.hide, and focus is dropped.
        inputFocused = false;
        skinOk = false;
        ready = false;
        lastReadyPushAt = 0L;
        if (browser != null) {
            try {
                browser.executeJavaScript(
                    "window.AM&&AM.hide()",
                    URL,
                    0
                );
            } catch (final Throwable ignored) {
            }
            browser.setFocus(false);
        }
    }

    static void push(String json) {
        // A parsed JSON object gets a "lang" field set to ClientLang.code(). Other valid JSON is
        // only re-serialised. Unparsable text is stored in lastJson as it is, but never sent.
        boolean parsed = false;
        if (json != null && !json.isEmpty()) {
            try {
                final JsonElement e = JsonParser.parseString(json);
                if (e.isJsonObject()) {
                    final JsonObject o = e.getAsJsonObject();
                    o.addProperty("lang", ClientLang.code());
                }
                json = e.toString();
                parsed = true;
            } catch (final Throwable ignored) {
            }
        }
        lastJson = json;
        // Unlike js, this does not wait for ready; it only needs a browser and parsed text.
        if (browser == null || json == null || json.isEmpty() || !parsed) return;
        // The JSON is inserted as a JS object literal, not a quoted string; parsing succeeded, so
        // the text is valid JSON.
        final String script = "window.AM&&AM.update(" + json + ")";
        try {
            browser.executeJavaScript(script, URL, 0);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * A null item id is treated as "". lastHeld is updated even when js drops the call before
     * ready, so an unchanged item is not re-sent once the page is ready.
     */
    static void pollHeld() {
        final long now = System.currentTimeMillis();
        if (now - heldAt < 400L) return;
        heldAt = now;
        final String id = Icons.heldItem();
        final String held = id == null ? "" : id;
        if (held.equals(lastHeld)) return;
        lastHeld = held;
        js("window.AM&&AM.held(" + new JsonPrimitive(held) + ")");
    }

    private static void js(final String code) {
        if (browser == null || !ready) return;
        browser.executeJavaScript(code, URL, 0);
    }

    static void resize(final int width, final int height) {
        if (browser == null || width <= 0 || height <= 0) return;
        if (width == bw && height == bh) return;
        bw = width;
        bh = height;
        browser.resize(width, height);
    }

    static int texture() {
        return browser == null ? 0 : browser.getRenderer().getTextureID();
    }

    static void focus() {
        if (browser != null) browser.setFocus(true);
    }

    static void mouseMove(final int x, final int y) {
        if (browser != null) browser.sendMouseMove(x, y);
    }

    /**
     * Focus is also given back to the browser on each press.
     */
    static void mousePress(final int x, final int y, final int button) {
        if (browser != null) {
            browser.sendMousePress(x, y, button);
            browser.setFocus(true);
        }
    }

    static void mouseRelease(final int x, final int y, final int button) {
        if (browser != null) browser.sendMouseRelease(x, y, button);
    }

    /**
     * The wheel goes to the page as an AM.wheel call with the delta negated, so 1.0 is sent as
     * -1.0. Like all js calls, it is dropped before ready.
     */
    static void wheel(final int x, final int y, final double delta) {
        js(
            "window.AM&&AM.wheel(" + x + "," + y + "," + -delta + ")"
        );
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
}
