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
 * Holds one static MCEF browser for the ticket page. It is created once MCEF is ready and kept
 * between openings.
 */
final class WebTicket {

    private static final String URL = "mod://telsavel-menu/html/ticket.html";

    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    private static volatile boolean ready;
    private static boolean failed;
    /** Demande d'ouverture armée tant que le navigateur n'est pas vivant ;
     *  on affiche dès ready. */
    private static boolean showWhenReady;

    /** JSON prêt à pousser au prochain ready (écran ouvert). */
    private static String pendingJson = "{\"kind\":\"ticketform\",\"tickets\":[]}";

    private WebTicket() {}

    /** Appelé chaque tick : crée le navigateur dès que MCEF est prêt, puis
     *  affiche l'écran armé une fois la page prête. */
    static void tick() {
        // failed is permanent. After a warm-up error nothing is retried.
        if (failed) return;
        if (!WebGate.present()) return;
        try {
            if (browser == null && MCEF.isInitialized()) warm();
            if (showWhenReady && browser != null && ready) show();
        } catch (Throwable ignored) {}
    }

    /** Ouvre les tickets. `json` = dernier payload connu. On arme l'affichage
     *  tant que le navigateur n'est pas vivant ; il s'affiche dès `ready`. */
    static boolean open(String json) {
        // Null or empty json keeps the previous payload. It is stored before any early return.
        if (json != null && !json.isEmpty()) pendingJson = json;
        if (failed) return false;
        try {
            if (!MCEF.isInitialized()) {
                showWhenReady = true;     // montrera quand tick() verra MCEF+ready
                // Returns false while deferring, unlike WebStarter.open. The screen still appears
                // later through tick().
                return false;
            }
            warm();                       // crée le navigateur UNE fois (idempotent)
            if (browser == null) { showWhenReady = true; return false; }
            show();
            push();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] ticket open: " + t);
            return false;
        }
    }

    /** Ferme l'écran et cache le navigateur (le navigateur reste prêt). */
    static void close() {
        showWhenReady = false;
        hide();
        class_310 mc = class_310.method_1551();
        // Only clears the current screen if it is the ticket screen.
        if (mc != null && mc.field_1755 instanceof WebTicketScreen) mc.method_1507(null);
    }

    static int texture() { return browser == null ? 0 : browser.getRenderer().getTextureID(); }

    private static int bw, bh;
    /** Redimensionne le navigateur (px) — viewport = écran de jeu. Appelé chaque
     *  frame ; on ne resize QUE si la taille a changé. */
    static void resize(int w, int h) {
        if (browser == null || w <= 0 || h <= 0) return;
        if (w == bw && h == bh) return;
        bw = w; bh = h;
        browser.resize(w, h);
    }
    static void focus() { if (browser != null) browser.setFocus(true); }
    static void hide()  { if (browser != null) browser.setFocus(false); }

    static void mouseMove(int x, int y) { if (browser != null) browser.sendMouseMove(x, y); }
    static void mousePress(int x, int y, int b) { if (browser != null) browser.sendMousePress(x, y, b); }
    static void mouseRelease(int x, int y, int b) { if (browser != null) browser.sendMouseRelease(x, y, b); }
    static void wheel(int x, int y, double dy) {
        if (browser != null) {
            // The wheel delta is inverted and scaled by 3: dy = 1.0 sends -3.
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

    /**
     * Goes through the same de-duplication and dispatch as page queries.
     */
    static void onCmd(String cmd) {
        handle(cmd);
    }

    private static void warm() {
        if (browser != null || failed) return;
        try {
            if (!MCEF.isInitialized()) return; // attendre que MCEF soit initialisé
            if (router == null) {
                router = CefMessageRouter.create();
                // onQuery arrive hors du thread MC : on repasse sur le thread MC
                // avant de toucher au jeu.
                router.addHandler(new CefMessageRouterHandlerAdapter() {
                    @Override public boolean onQuery(CefBrowser b, CefFrame f,
                                                     long qid, String q, boolean pers,
                                                     CefQueryCallback cb) {
                        // Queries without the "@ticket|" prefix return false and are left to other
                        // handlers.
                        if (q == null || !q.startsWith("@ticket|")) return false;
                        cb.success("");
                        class_310 mc = class_310.method_1551();
                        if (mc != null) { final String msg = q.substring("@ticket|".length());
                            mc.execute(() -> handle(msg)); }
                        return true;
                    }
                }, true);
                MCEF.getClient().getHandle().addMessageRouter(router);
            }
            // Registered on every warm-up that reaches this point, not only when the router is
            // created.
            MCEF.getApp().getHandle().registerSchemeHandlerFactory(
                "mod", "",
                (b, f, scheme, req) -> new AssetScheme(req.getURL()));
            browser = MCEF.createBrowser(URL, true);
            createdAt = System.currentTimeMillis();
            resize(1280, 720); // taille initiale — resize() la recale chaque frame sur l'écran
        } catch (Throwable t) {
            // Any error disables tickets for the rest of the session.
            failed = true; browser = null;
            System.err.println("[telsavel-menu] admin warm: " + t);
        }
    }

    private static long createdAt;

    private static void show() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // Cleared first so tick() does not open the screen twice.
        showWhenReady = false;
        if (!(mc.field_1755 instanceof WebTicketScreen)) mc.method_1507(new WebTicketScreen());
    }

    // Dédoublonnage : une commande identique reçue en moins de 400 ms est ignorée.
    private static String lastCmd = "";
    private static long lastCmdAt;

    private static void handle(String msg) {
        long now = System.currentTimeMillis();
        // Applies to every message, including "ready". With the same command at 1000, 1300 and
        // 1450 ms, only the first and last are handled.
        if (msg != null && msg.equals(lastCmd) && now - lastCmdAt < 400) return;
        // Only handled messages update lastCmd and lastCmdAt, so the 400 ms window runs from the
        // last handled one.
        lastCmd = msg == null ? "" : msg; lastCmdAt = now;
        // Data is pushed on every ready, so a reloaded page receives it again.
        if ("ready".equals(msg)) { ready = true; push(); if (showWhenReady) show(); return; }
        if ("close".equals(msg)) { close(); return; }
        // Each substring length equals its prefix: 5 for "open|", 6 for "reply|", 12 for
        // "closeTicket|".
        if (msg.startsWith("open|")) { MenuClient.send("TICKET_OPEN|" + msg.substring(5)); return; }
        if (msg.startsWith("reply|")) { MenuClient.send("TICKET_REPLY|" + msg.substring(6)); return; }
        if (msg.startsWith("closeTicket|")) { MenuClient.send("TICKET_CLOSE|" + msg.substring(12)); return; }
        // Unknown messages are dropped silently.
        if ("list".equals(msg)) { MenuClient.send("TICKET_LIST"); return; }
    }

    private static void push() {
        if (!ready) return;
        // The payload is passed as a JSON string literal with its quotes escaped, so the page
        // receives a string.
        js("window.TICKET&&TICKET.load(" + new JsonPrimitive(pendingJson) + ")");
    }

    private static void js(String script) {
        if (browser == null) return;
        try { browser.executeJavaScript(script, URL, 0); } catch (Throwable ignored) {}
    }
}
