/*
 * Runs an MCEF browser page that stands in for the title and multiplayer menus, covers world
 * loading with a full-screen overlay, and shows the server's reason after a disconnect. All state
 * is static. tick, ensureLoadingOverlay and tryRedirect look at the current screen's class name
 * and move between three modes: a menu view, a join-session loading overlay, and a blocking
 * disconnect overlay. The page sends "@front|" queries that are routed to handle on the client
 * thread. Scripts only go out after the page has sent "ready"; until then, requests wait in
 * pendingView and pendingShow and are replayed later.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/**
 *   Écran de secours / overlay de chargement dessiné via MCEF (Chromium).
 *   Utilise la route mod:// existante :
 *     - mod://telsavel-menu/html/front.html      (écran d'accueil, chargement, déconnexion)
 *   Le callback @front| permet au JS d'appeler join / solo / options / quit.
 */
public final class WebFront {
    /**
     * Used both to load the page in warm and as the source URL passed with every script in js.
     */
    private static final String URL = "mod://telsavel-menu/html/front.html";
    private static final String HOST = "play.isle-haven.example";
    /** Version par défaut si .pack-version et telsavel-pack.json sont absents ou illisibles. */
    private static final String PACK_FALLBACK = "1.5.304";

    /**
     * Stays null until warm succeeds, and is set back to null only when warm fails. Every input
     * forwarder checks it before use.
     */
    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    /**
     * Set only by the page's "ready" command and never cleared in this class. js drops every
     * script while it is false.
     */
    private static volatile boolean ready;
    /**
     * Once set by a failed warm, it stays set. Nothing here resets it, so tryRedirect,
     * drawLoadingFullscreen, ensureLoadingOverlay, tick and warm return early for the rest of the
     * run.
     */
    private static boolean failed;
    /**
     * Records a show request made before the browser existed or was ready. showScreen clears it,
     * and tick or the "ready" handshake calls showScreen.
     */
    private static boolean pendingShow;
    /**
     * Names the page view that pushView sends: "title", "multi", "loading" or "disconnect". A null
     * value is sent as "title".
     */
    private static String pendingView = "title";
    private static long createdAt;
    /**
     * Last size passed to browser.resize. It lets resize skip repeated calls, and warm reads a
     * zero here as "no size known yet".
     */
    private static int bw, bh;
    /** true tant qu’on est en chargement monde (LoadingScreen). */
    private static boolean overlayMode;
    /**
     * Goes true when a join starts. worldReady, tryRedirect, a non-loading screen, or entering
     * disconnect mode sets it back to false.
     */
    private static boolean joinSession;
    /**
     * Last phase sent to the page, used so the same phase is not sent again every frame. It is
     * cleared to null whenever the session ends so the next join sends its first phase.
     */
    private static String lastLoadingPhase;

    /** Session déconnectée : overlay bloquant avec motif du serveur. */
    private static boolean disconnectMode;
    /**
     * Never null. It is reset to "" when a session ends and set to a non-blank text in
     * enterDisconnectState.
     */
    private static String disconnectReason = "";

    /**
     * A private constructor with no other constructor, so the class is never instantiated and only
     * its static members are used.
     */
    private WebFront() {
    }

    /** Appelé à la sortie du menu vers le jeu : suit le chargement jusqu’au monde. */
    public static void markJoinSession() {
        // The flags are set before warm so that if warm creates the browser now, the later "ready"
        // handshake sees overlayMode and shows the loading view.
        joinSession = true;
        overlayMode = true;
        pendingView = "loading";
        warm();
        // Only when the page is already up. Otherwise the "ready" branch of handle shows the
        // loading view instead.
        if (browser != null && ready) {
            js("window.AMFRONT&&AMFRONT.show('loading')");
            pushPackChip();
            pushLoadingPhase(class_310.method_1551() != null ? class_310.method_1551().field_1755 : null);
        }
    }

    /**
     * Picks the English or French string from ClientLang.isEnglish. Every phase label goes through
     * it.
     */
    private static String ui(String fr, String en) {
        return ClientLang.isEnglish() ? en : fr;
    }

    private static void pushLoadingPhase(class_437 loading) {
        // A null or unrecognized screen keeps these defaults, so the page gets the "connect" phase
        // at 12 percent.
        String phase = "connect";
        String text = ui("Connexion au serveur…", "Connecting to server…");
        int pct = 12;
        if (loading != null) {
            String cn = loading.getClass().getName();
            if ("net.minecraft.class_412".equals(cn)) {
                phase = "connect";
                text = ui("Connexion au serveur…", "Connecting to server…");
                pct = 18;
            } else if ("net.minecraft.class_435".equals(cn)) {
                phase = "auth";
                text = ui("Authentification…", "Authenticating…");
                pct = 38;
            } else if ("net.minecraft.class_434".equals(cn)) {
                phase = "terrain";
                text = ui("Téléchargement du terrain…", "Downloading terrain…");
                pct = 65;
            } else if ("net.minecraft.class_3928".equals(cn)) {
                phase = "world";
                text = ui("Chargement du monde…", "Loading world…");
                pct = 88;
            } else {
                // Fallback for names that match none of the exact class names. Substrings are
                // tested in order, so a name containing both "progress" and "terrain" maps to
                // "auth" at 38. A name such as "ReceivingLevelScreen" maps to "terrain" at 65.
                String low = cn.toLowerCase();
                if (low.contains("progress")) {
                    phase = "auth";
                    text = ui("Authentification…", "Authenticating…");
                    pct = 38;
                } else if (low.contains("receiving") || low.contains("terrain") || low.contains("dirt")) {
                    phase = "terrain";
                    text = ui("Téléchargement du terrain…", "Downloading terrain…");
                    pct = 65;
                } else if (low.contains("levelloading")) {
                    phase = "world";
                    text = ui("Chargement du monde…", "Loading world…");
                    pct = 88;
                }
            }
        }
        // drawLoadingFullscreen calls this every frame, so this check limits page calls to one per
        // phase change.
        if (phase.equals(lastLoadingPhase)) {
            return;
        }
        lastLoadingPhase = phase;
        // The label goes inside a single-quoted JS string literal, so its single quotes are
        // escaped. phase and pct come only from the fixed values above.
        js("window.AMFRONT&&AMFRONT.setPhase&&AMFRONT.setPhase('" + phase + "'," + pct
                + ",'" + text.replace("'", "\\'") + "')");
    }

    public static boolean isJoinSession() {
        return joinSession;
    }

    public static boolean isDisconnectedScreen(class_437 screen) {
        if (screen == null) {
            return false;
        }
        String cn = screen.getClass().getName();
        // Besides the exact class_419 name, any class name that contains "disconnected" in lower
        // case counts as a disconnect screen.
        if ("net.minecraft.class_419".equals(cn)) {
            return true;
        }
        String low = cn.toLowerCase();
        return low.contains("disconnectedscreen") || low.contains("disconnected");
    }

    /**
     * Un écran autre que le chargement remplace LoadingScreen → stopper la session de chargement.
     */
    public static boolean shouldAbortLoadingOverlay(class_437 screen) {
        // A missing screen does not end the session, so the moment between two screens keeps the
        // overlay.
        if (screen == null) {
            return false;
        }
        // Loading screens keep the session running, and nothing aborts it while disconnect mode is
        // active.
        if (isLoadingScreen(screen) || disconnectMode) {
            return false;
        }
        // The web screen is what hosts the overlay, so showing it must not end the session.
        if (screen instanceof WebFrontScreen) {
            return false;
        }
        return true;
    }

    /**
     * Clears the join, overlay and disconnect state together. pendingView is left alone, so
     * callers that switch views set it themselves.
     */
    public static void endJoinSession() {
        joinSession = false;
        overlayMode = false;
        disconnectMode = false;
        lastLoadingPhase = null;
        disconnectReason = "";
    }

    public static boolean isDisconnectMode() {
        return disconnectMode;
    }

    public static String extractDisconnectReason(class_437 screen) {
        // With no screen, it returns the default French "connection lost" text that is also used
        // by every other failure path below.
        if (screen == null) {
            return "Connexion perdue.";
        }
        try {
            Object info = null;
            // Each name is tried in order until one gives a non-null value. getDeclaredField only
            // sees fields declared on the screen's own class, not on its superclasses.
            for (String fn : new String[] { "field_52131", "info", "field_2457", "reason" }) {
                try {
                    Field f = screen.getClass().getDeclaredField(fn);
                    f.setAccessible(true);
                    info = f.get(screen);
                    if (info != null) {
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (info != null) {
                Object reason = null;
                // Accessors are tried in order on the object found. getMethod only finds public
                // methods, but it does include inherited ones.
                for (String m : new String[] { "comp_2853", "reason", "method_10851", "a" }) {
                    try {
                        reason = info.getClass().getMethod(m).invoke(info);
                        if (reason != null) {
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // If no accessor worked, the object itself is turned into text, since it may
                // already be the reason.
                if (reason == null) {
                    reason = info;
                }
                String text = textToString(reason);
                if (text != null && !text.isBlank()) {
                    return text;
                }
            }
            try {
                // The second source is the screen's method_25440 result, used when the field path
                // gives nothing or only blank text.
                Object title = screen.getClass().getMethod("method_25440").invoke(screen);
                String text = textToString(title);
                if (text != null && !text.isBlank()) {
                    return text;
                }
            } catch (Throwable ignored) {
            }
            return "Connexion perdue.";
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] extractDisconnectReason: " + t);
            return "Connexion perdue.";
        }
    }

    /** Extrait le texte lisible d'un Component Minecraft (pas toString() objet). */
    private static String textToString(Object o) {
        // Candidate methods are tried in order. A result is skipped if it is blank or looks like a
        // class name, because that is a default object description rather than readable text.
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String) o;
        }
        for (String m : new String[] { "getString", "method_9450", "getContent", "toString" }) {
            try {
                Object r = o.getClass().getMethod(m).invoke(o);
                if (r == null) {
                    continue;
                }
                String s = String.valueOf(r);
                if (s.isBlank() || s.startsWith("net.minecraft") || s.startsWith("class ")) {
                    continue;
                }
                return s;
            } catch (Throwable ignored) {
            }
        }
        // Last resort. For example, an object without those methods whose default toString starts
        // with "net.minecraft" returns null, so the caller falls back to the title or the default
        // text.
        String fb = String.valueOf(o);
        return fb.startsWith("net.minecraft") ? null : fb;
    }

    public static void enterDisconnectState(String reason) {
        // Disconnect mode replaces any join session, so the join flags are cleared here and the
        // loading overlay stops.
        disconnectMode = true;
        joinSession = false;
        overlayMode = false;
        lastLoadingPhase = null;
        disconnectReason = reason != null && !reason.isBlank() ? reason : "Connexion perdue.";
        pendingView = "disconnect";
        warm();
        // Without a client, only the flags change. tick shows the screen later once a client
        // exists.
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        resizeToFramebuffer(client);
        // tick calls this path on every tick, so the screen is only swapped when it is not already
        // the web screen.
        if (!(client.field_1755 instanceof WebFrontScreen)) {
            client.method_1507(new WebFrontScreen());
        }
        // Does nothing until the page is ready. The "ready" branch of handle pushes the reason
        // again.
        pushDisconnect();
    }

    private static void pushDisconnect() {
        // Backslashes are escaped first so the escapes added next are not doubled. Newlines become
        // \n and carriage returns are dropped so the text fits in one single-quoted literal. For
        // example, a'b followed by CRLF becomes a\'b\n.
        String text = disconnectReason.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "");
        js("window.AMFRONT&&AMFRONT.showDisconnect&&AMFRONT.showDisconnect('" + text + "')");
    }

    /** Remplace les écrans vanilla menu → écran web. Retourne true si géré. */
    public static boolean tryRedirect(class_437 screen) {
        // Returning false lets the vanilla screen open normally. That is the result whenever the
        // page cannot be used.
        if (screen == null || !WebGate.present() || failed) {
            return false;
        }
        // The mod's own screens pass through so a redirect cannot loop back into itself.
        if (screen instanceof WebFrontScreen || screen instanceof WebPauseScreen
                || screen instanceof WebMenuScreen
                || screen instanceof WebOptionsScreen || screen instanceof WebAdminScreen
                || screen instanceof WebReportScreen || screen instanceof WebTicketScreen) {
            return false;
        }
        String name = screen.getClass().getName();
        // Pause menus are never replaced, whether they match by exact class or by name.
        if ("net.minecraft.class_433".equals(name)) {
            return false;
        }
        String low = name.toLowerCase();
        if (low.contains("pausescreen") || low.contains("gamemenuscreen")) {
            return false;
        }
        if ("net.minecraft.class_442".equals(name) || low.contains("titlescreen")) {
            endJoinSession();
            pendingView = "title";
            // open may only defer through pendingShow when MCEF is not ready. The call still
            // reports the screen as handled, and tick shows the page once it can.
            open();
            return true;
        }
        // Only the server list itself is replaced. Names containing "direct", "add" or "edit" keep
        // their vanilla screens.
        if ("net.minecraft.class_500".equals(name)
                || (low.contains("multiplayerscreen") && !low.contains("direct")
                && !low.contains("add") && !low.contains("edit"))) {
            endJoinSession();
            pendingView = "multi";
            open();
            return true;
        }
        return false;
    }

    public static boolean isLoadingScreen(class_437 screen) {
        if (screen == null) {
            return false;
        }
        String name = screen.getClass().getName();
        // The exact names are the same four that pushLoadingPhase maps to phases. The substring
        // tests below catch loading screens under other names.
        if ("net.minecraft.class_412".equals(name) || "net.minecraft.class_434".equals(name)
                || "net.minecraft.class_435".equals(name) || "net.minecraft.class_3928".equals(name)) {
            return true;
        }
        String low = name.toLowerCase();
        return low.contains("connectscreen") || low.contains("progressscreen")
                || low.contains("levelloadingscreen") || low.contains("downloadingterrain")
                || low.contains("receivinglevel") || low.contains("dirtmessage");
    }

    /** Monde chargé : retirer le fond noir du chargement. */
    private static boolean worldReady(class_310 client) {
        try {
            // field_1687 is read through reflection with getField, so only a public field of that
            // name counts. If the lookup fails, control goes to the catch branch.
            Object level = client.getClass().getField("field_1687").get(client);
            // Both field_1687 and field_1724 must be set before the world counts as ready.
            if (level == null || client.field_1724 == null) {
                return false;
            }
            class_437 screen = client.field_1755;
            // No screen at all, with both fields set, means the world is shown.
            if (screen == null) {
                return true;
            }
            if (isLoadingScreen(screen)) {
                return false;
            }
            // While the overlay is active, the web screen stands in for the loading screen, so the
            // world does not count as ready yet.
            if (screen instanceof WebFrontScreen && overlayMode) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            // Used when reflection fails: the world counts as ready if field_1724 is set and the
            // current screen is not a loading screen.
            return client.field_1724 != null && !isLoadingScreen(client.field_1755);
        }
    }

    /**
     * Dessine un fond opaque, le panneau natif puis la texture web en plein écran.
     * Retourne true si le chargement a été dessiné.
     */
    public static boolean drawLoadingFullscreen(class_332 g) {
        // Returning false tells the caller nothing was drawn, so it can render its own screen.
        if (!WebGate.present() || failed) {
            return false;
        }
        // Because this runs every frame, any loading screen drawn through here forces the join
        // session on. It also re-sends the phase, which the lastLoadingPhase check limits to
        // changes.
        markJoinSession();
        try {
            class_310 client = class_310.method_1551();
            // Disconnect mode must not be covered by the loading view, so the phase and show calls
            // are skipped.
            if (client != null && ready && !disconnectMode) {
                pushLoadingPhase(client.field_1755);
                js("window.AMFRONT&&AMFRONT.show('loading')");
            }
            int w = g.method_51421();
            int h = g.method_51443();
            // The opaque backdrop and the text panel are drawn first, so something readable is on
            // screen even when the texture is missing or empty.
            Draw.fill(g, 0, 0, w, h, 0xFF050A12);
            drawNativeLoadingFallback(g, w, h);
            resizeToFramebuffer(class_310.method_1551());
            int tex = texture();
            // Still returns true because the fallback panel has already been drawn.
            if (tex <= 0 || !ready) {
                return true;
            }
            // The quad covers the full GUI size, while the browser is sized in framebuffer pixels,
            // so the texture is scaled to fit.
            float dw = w;
            float dh = h;
            RenderSystem.disableDepthTest();
            RenderSystem.enableBlend();
            // GL_ONE / GL_ONE_MINUS_SRC_ALPHA : alpha prémultiplié
            GlStateManager._blendFuncSeparate(
                    1,
                    771,
                    1,
                    771);
            RenderSystem.setShader(class_757::method_34543);
            RenderSystem.setShaderTexture(0, tex);
            // The four vertices carry texture coordinates. v is 1 at the bottom edge y=dh and 0 at
            // y=0, so the page's top row lands at the top of the screen.
            class_287 buf = class_289.method_1348()
                    .method_60827(class_293.class_5596.field_27382, class_290.field_1575);
            buf.method_22912(0.0F, dh, 0.0F).method_22913(0.0F, 1.0F).method_1336(255, 255, 255, 255);
            buf.method_22912(dw, dh, 0.0F).method_22913(1.0F, 1.0F).method_1336(255, 255, 255, 255);
            buf.method_22912(dw, 0.0F, 0.0F).method_22913(1.0F, 0.0F).method_1336(255, 255, 255, 255);
            buf.method_22912(0.0F, 0.0F, 0.0F).method_22913(0.0F, 0.0F).method_1336(255, 255, 255, 255);
            class_286.method_43433(buf.method_60794());
            // Unbinds the texture and restores the default blend, blend and depth state so later
            // rendering is not affected by this draw.
            RenderSystem.setShaderTexture(0, 0);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] drawLoading: " + t);
            return false;
        }
    }

    /** Panneau natif (texte) sous la texture web, visible si MCEF ne rend rien. */
    static void drawNativeLoadingFallback(class_332 g, int w, int h) {
        try {
            // The panel is at least 72 pixels tall, or one fifth of the height if that is larger.
            // For example, h=480 gives 96 and h=300 gives 72.
            int panelH = Math.max(72, h / 5);
            Draw.fill(g, 0, h - panelH, w, h, 0xE6060A12);
            class_310 client = class_310.method_1551();
            // Text needs the font in field_1772. Without it, only the dark panel is drawn.
            if (client == null || client.field_1772 == null) {
                return;
            }
            String title = disconnectMode ? "DECONNECTE" : "ISLE-HAVEN";
            String sub = disconnectMode
                    ? (disconnectReason.isEmpty() ? "Connexion perdue." : disconnectReason)
                    : "Connexion en cours…";
            // Long reasons are cut to 57 characters plus an ellipsis. For example, a 75-character
            // reason is shown as 58 characters.
            if (sub.length() > 60) {
                sub = sub.substring(0, 57) + "…";
            }
            g.method_51433(client.field_1772, title, w / 2 - 40, h - panelH + 16, 0xFF2DE2E6, true);
            // Centering assumes about 6 pixels per character, clamped to 12 on the left. For
            // example, w=400 with a 20-character line starts at x=140.
            g.method_51433(client.field_1772, sub, Math.max(12, w / 2 - sub.length() * 3), h - panelH + 36,
                    0xFFE8EEF8, true);
        } catch (Throwable ignored) {
        }
    }

    /** Si un LoadingScreen est actif mais sans session, initialise l’overlay. */
    public static void ensureLoadingOverlay(class_437 screen) {
        // Same gate as tryRedirect: nothing happens when the page is unavailable or has failed.
        if (!WebGate.present() || failed) {
            return;
        }
        class_310 client = class_310.method_1551();
        // The world being ready ends the session before any other check runs, so the overlay drops
        // on the first call after loading.
        if (client != null && joinSession && worldReady(client)) {
            endJoinSession();
            return;
        }
        // Disconnect mode stays on here. Only endJoinSession or the join, reconnect and direct
        // commands clear it.
        if (disconnectMode) {
            return;
        }
        if (isDisconnectedScreen(screen)) {
            enterDisconnectState(extractDisconnectReason(screen));
            return;
        }
        if (shouldAbortLoadingOverlay(screen)) {
            endJoinSession();
            return;
        }
        // Any other screen, including none, leaves the state unchanged.
        if (!isLoadingScreen(screen)) {
            return;
        }
        overlayMode = true;
        joinSession = true;
        pendingView = "loading";
        warm();
        resizeToFramebuffer(client);
        // If the page is not ready, pendingShow is set. showScreen then shows the loading view,
        // because overlayMode is already set.
        if (browser != null && ready) {
            js("window.AMFRONT&&AMFRONT.show('loading')");
            pushLoadingPhase(screen);
        } else {
            pendingShow = true;
        }
    }

    static void tick() {
        // Called periodically, so every branch below has to be cheap to repeat.
        if (failed || !WebGate.present()) {
            return;
        }
        try {
            // Keeps retrying browser creation until MCEF reports that it is initialized.
            if (browser == null && MCEF.isInitialized()) {
                warm();
            }
            class_310 client = class_310.method_1551();
            if (client != null) {
                // While disconnected, this reopens the web screen if something replaced it and
                // re-sends the reason on every tick.
                if (disconnectMode) {
                    if (!(client.field_1755 instanceof WebFrontScreen)) {
                        client.method_1507(new WebFrontScreen());
                    }
                    pushDisconnect();
                } else if (joinSession && worldReady(client)) {
                    endJoinSession();
                } else if (client.field_1755 != null) {
                    if (isDisconnectedScreen(client.field_1755)) {
                        enterDisconnectState(extractDisconnectReason(client.field_1755));
                    } else if (shouldAbortLoadingOverlay(client.field_1755)) {
                        endJoinSession();
                    } else {
                        ensureLoadingOverlay(client.field_1755);
                    }
                } else if (joinSession) {
                    overlayMode = true;
                    warm();
                    resizeToFramebuffer(client);
                }
            }
            // Replays a deferred show once the page has said it is ready.
            if (pendingShow && browser != null && ready) {
                showScreen();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ouvre l'UI plein écran (menu principal remplacé par WebFront).
     */
    static boolean open() {
        // Returns false and defers through pendingShow when MCEF is not initialized or browser
        // creation did not give a browser.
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
            showScreen();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] front open: " + t);
            return false;
        }
    }

    private static void showScreen() {
        // The flag is cleared first, so a request is replayed at most once.
        pendingShow = false;
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        // Order of priority: disconnect first, then the loading overlay, then the menu view.
        if (disconnectMode) {
            pushDisconnect();
            if (!(client.field_1755 instanceof WebFrontScreen)) {
                client.method_1507(new WebFrontScreen());
            }
            return;
        }
        // The overlay only switches the page view. drawLoadingFullscreen draws it over the loading
        // screen, so no screen is opened here.
        if (overlayMode) {
            js("window.AMFRONT&&AMFRONT.show('loading')");
            return;
        }
        if (!(client.field_1755 instanceof WebFrontScreen)) {
            client.method_1507(new WebFrontScreen());
        }
        pushView();
    }

    static void onCmd(String q) {
        // Entry point for commands from outside this class. It goes through the same handler as
        // the browser router.
        handle(q);
    }

    private static void handle(String q) {
        // The page's handshake. It marks the page ready and then replays whichever mode is
        // current, because every script before this was dropped by js.
        if ("ready".equals(q)) {
            ready = true;
            if (disconnectMode) {
                pushDisconnect();
            } else if (overlayMode || "loading".equals(pendingView)) {
                js("window.AMFRONT&&AMFRONT.show('loading')");
            } else {
                pushView();
            }
            if (pendingShow) {
                showScreen();
            }
            return;
        }
        // Every command after "ready" needs a client, so commands with no client are ignored.
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        switch (q) {
            // Joining clears any disconnect state and shows the loading view before the connection
            // is attempted.
            case "join", "reconnect" -> {
                disconnectMode = false;
                disconnectReason = "";
                overlayMode = true;
                joinSession = true;
                pendingView = "loading";
                js("window.AMFRONT&&AMFRONT.show('loading')");
                joinServer(client, HOST);
            }
            case "direct" -> {
                // Leaves disconnect mode before opening the direct-connect screen.
                disconnectMode = false;
                openDirectConnect(client);
            }
            case "solo" -> {
                endJoinSession();
                openSolo(client);
            }
            case "multi" -> {
                endJoinSession();
                pendingView = "multi";
                if (!(client.field_1755 instanceof WebFrontScreen)) {
                    client.method_1507(new WebFrontScreen());
                }
                pushView();
            }
            case "title" -> {
                endJoinSession();
                pendingView = "title";
                if (!(client.field_1755 instanceof WebFrontScreen)) {
                    client.method_1507(new WebFrontScreen());
                }
                pushView();
            }
            case "options" -> {
                endJoinSession();
                openOptions(client);
            }
            case "quit" -> {
                try {
                    // The names are tried in order. The first one that exists is invoked and ends
                    // the loop, and a missing name moves on to the next.
                    for (String m : new String[] { "method_1592", "scheduleStop", "close" }) {
                        try {
                            client.getClass().getMethod(m).invoke(client);
                            break;
                        } catch (NoSuchMethodException ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // Unknown commands are only logged, so a page sending a new command has no effect
            // here.
            default -> System.err.println("[telsavel-menu] front cmd inconnu: " + q);
        }
    }

    /** Version du pack : .pack-version, sinon telsavel-pack.json. */
    private static String readPackVersion() {
        // Reread on every call. The order is a non-empty trimmed .pack-version, then
        // telsavel-pack.json in the game dir or its parent, then PACK_FALLBACK.
        try {
            Path g = FabricLoader.getInstance().getGameDir();
            Path vf = g.resolve(".pack-version");
            if (Files.isRegularFile(vf)) {
                String s = Files.readString(vf, StandardCharsets.UTF_8).trim();
                if (!s.isEmpty()) {
                    return s;
                }
            }
            Path mf = g.resolve("telsavel-pack.json");
            if (!Files.isRegularFile(mf) && g.getParent() != null) {
                mf = g.getParent().resolve("telsavel-pack.json");
            }
            if (!Files.isRegularFile(mf)) {
                return PACK_FALLBACK;
            }
            String j = Files.readString(mf, StandardCharsets.UTF_8);
            // Plain text search instead of a JSON parser, so only the first occurrence of the key
            // counts.
            int i = j.indexOf("\"version\"");
            if (i < 0) {
                return PACK_FALLBACK;
            }
            // Takes the first quoted string after the colon that follows the key. For example,
            // {"version": "abc"} gives abc.
            int q1 = j.indexOf('"', j.indexOf(':', i) + 1);
            int q2 = j.indexOf('"', q1 + 1);
            // No quoted value after the key gives the fallback instead of an exception.
            if (q1 < 0 || q2 <= q1) {
                return PACK_FALLBACK;
            }
            return j.substring(q1 + 1, q2);
        } catch (Throwable ignored) {
            return PACK_FALLBACK;
        }
    }

    private static void pushPackChip() {
        // Double quotes are removed from the version so it fits the hand-built JSON. JsonPrimitive
        // then turns the whole JSON text into a JS string literal, so update receives a string.
        js("window.AMFRONT&&AMFRONT.update(" + new JsonPrimitive(
                "{\"pack\":\"" + readPackVersion().replace("\"", "") + "\"}") + ")");
    }

    private static void pushView() {
        JsonObject st = new JsonObject();
        // Sends the view, the language code and the pack version as JSON text. Gson escapes it
        // inside a JS string, as in pushPackChip.
        st.addProperty("view", pendingView == null ? "title" : pendingView);
        st.addProperty("lang", ClientLang.code());
        st.addProperty("pack", readPackVersion());
        js("window.AMFRONT&&AMFRONT.update(" + new JsonPrimitive(st.toString()) + ")");
    }

    private static void joinServer(class_310 client, String address) {
        // The session starts before any attempt, so a failure below has to undo it through
        // endJoinSession.
        markJoinSession();
        try {
            // The first attempt uses an optional external JoinServerAction class through
            // reflection. If it is missing or throws, the code falls through to the vanilla path.
            Class<?> actionClass = Class.forName(
                    "de.keksuccino.fancymenu.customization.action.actions.level.JoinServerAction");
            Object action = actionClass.getConstructor().newInstance();
            actionClass.getMethod("execute", String.class).invoke(action, address);
            js("window.AMFRONT&&AMFRONT.show('loading')");
            return;
        } catch (Throwable ignored) {
        }
        try {
            Class<?> saClass = Class.forName("net.minecraft.class_639");
            Object sa = null;
            // Parses the address with the first parse method that exists. sa stays null if neither
            // name is found.
            for (String m : new String[] { "method_2950", "parse" }) {
                try {
                    sa = saClass.getMethod(m, String.class).invoke(null, address);
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            }
            Class<?> siClass = Class.forName("net.minecraft.class_642");
            Object si;
            try {
                // Tries the three-argument constructor with the first enum constant, and falls
                // back to the two-argument form.
                Class<?> typeClass = Class.forName("net.minecraft.class_642$class_8678");
                Object type = typeClass.getEnumConstants()[0];
                si = siClass.getConstructor(String.class, String.class, typeClass)
                        .newInstance("Isle-Haven", address, type);
            } catch (Throwable ignored) {
                si = siClass.getConstructor(String.class, String.class)
                        .newInstance("Isle-Haven", address);
            }
            Class<?> connectScreen = Class.forName("net.minecraft.class_412");
            // The web screen cannot be the parent, so a fresh class_442 from newTitle is used
            // instead. Otherwise the current screen is the parent.
            class_437 parent = client.field_1755 instanceof WebFrontScreen ? newTitle() : client.field_1755;
            boolean done = false;
            // Scans public methods by name and picks the call by parameter count: 6 adds a
            // trailing null and 5 does not.
            for (Method m : connectScreen.getMethods()) {
                if (!"method_36877".equals(m.getName()) && !"connect".equals(m.getName())) {
                    continue;
                }
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 6) {
                    m.invoke(null, parent, client, sa, si, false, null);
                    done = true;
                    break;
                }
                if (p.length == 5) {
                    m.invoke(null, parent, client, sa, si, false);
                    done = true;
                    break;
                }
            }
            if (done) {
                js("window.AMFRONT&&AMFRONT.show('loading')");
                return;
            }
            // Throwing here sends the no-method case down the same recovery path as any other
            // error.
            throw new IllegalStateException("ConnectScreen.connect introuvable");
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] join: " + t);
            endJoinSession();
            pendingView = "title";
            pushView();
            ClientHud.toast("WARN", "Connexion",
                    "Impossible de rejoindre " + address);
        }
    }

    private static class_437 newTitle() {
        // Returns null if the class cannot be created. Callers pass that null on as the parent
        // screen.
        try {
            return (class_437) Class.forName("net.minecraft.class_442").getConstructor().newInstance();
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void openSolo(class_310 client) {
        try {
            // Opens class_526 with a fresh class_442 as its parent.
            Class<?> cls = Class.forName("net.minecraft.class_526");
            class_437 parent = newTitle();
            client.method_1507((class_437) cls.getConstructor(class_437.class).newInstance(parent));
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] solo: " + t);
        }
    }

    private static void openOptions(class_310 client) {
        try {
            Class<?> os = Class.forName("net.minecraft.class_429");
            Class<?> optsClass = Class.forName("net.minecraft.class_315");
            Object opts = null;
            // Options come from the first field name that exists. opts stays null if neither is
            // found.
            for (String f : new String[] { "field_1690", "options" }) {
                try {
                    opts = client.getClass().getField(f).get(client);
                    break;
                } catch (Throwable ignored) {
                }
            }
            class_437 parent = newTitle();
            client.method_1507((class_437) os.getConstructor(class_437.class, optsClass)
                    .newInstance(parent, opts));
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] options: " + t);
        }
    }

    private static void openDirectConnect(class_310 client) {
        try {
            // The parent is a new web screen. If construction fails, the code joins the default
            // host instead.
            Class<?> cls = Class.forName("net.minecraft.class_424");
            client.method_1507((class_437) cls.getConstructor(class_437.class).newInstance(new WebFrontScreen()));
        } catch (Throwable t) {
            joinServer(client, HOST);
        }
    }

    public static int texture() {
        // Returns 0 when there is no browser. Callers treat 0 or less as "nothing to draw".
        return browser == null ? 0 : browser.getRenderer().getTextureID();
    }

    public static boolean hasTexture() {
        return ready && browser != null && texture() > 0;
    }

    public static boolean isOverlay() {
        return overlayMode;
    }

    /** Redimensionne le navigateur aux pixels réels du framebuffer (minimum 640×360). */
    public static void resizeToFramebuffer(class_310 client) {
        // Uses the framebuffer pixel size when it is positive. Otherwise it uses the GUI size
        // times the scale, rounded up: 640×360 at scale 2.0 gives 1280×720.
        if (client == null || client.method_22683() == null) {
            return;
        }
        try {
            int fbw = client.method_22683().method_4489();
            int fbh = client.method_22683().method_4506();
            if (fbw <= 0 || fbh <= 0) {
                int gw = client.method_22683().method_4486();
                int gh = client.method_22683().method_4502();
                double scale = client.method_22683().method_4495();
                fbw = (int) Math.ceil(gw * scale);
                fbh = (int) Math.ceil(gh * scale);
            }
            // Clamped to at least 640×360. The fallback in the catch block below skips this
            // minimum.
            resize(Math.max(640, fbw), Math.max(360, fbh));
        } catch (Throwable t) {
            try {
                int gw = client.method_22683().method_4486();
                int gh = client.method_22683().method_4502();
                double scale = client.method_22683().method_4495();
                resize((int) Math.ceil(gw * scale), (int) Math.ceil(gh * scale));
            } catch (Throwable ignored) {
            }
        }
    }

    public static void resize(int w, int h) {
        // Non-positive sizes are ignored, and unchanged sizes are skipped using bw and bh.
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

    static void focus() {
        if (browser != null) {
            browser.setFocus(true);
        }
    }

    static void hide() {
        if (browser != null) {
            browser.setFocus(false);
        }
    }

    static void mouseMove(int x, int y) {
        if (browser != null) {
            browser.sendMouseMove(x, y);
        }
    }

    static void mousePress(int x, int y, int button) {
        if (browser != null) {
            browser.sendMousePress(x, y, button);
        }
    }

    static void mouseRelease(int x, int y, int button) {
        if (browser != null) {
            browser.sendMouseRelease(x, y, button);
        }
    }

    static void wheel(int x, int y, double dy) {
        if (browser != null) {
            try {
                // The wheel delta is negated, scaled by 3 and truncated, so dy=1.0 sends -3 and
                // dy=0.2 sends 0.
                browser.sendMouseWheel(x, y, (int) (-dy * 3), 0);
            } catch (Throwable ignored) {
            }
        }
    }

    static void keyPress(int vk, int scan, int mods) {
        if (browser != null) {
            browser.sendKeyPress(vk, scan, mods);
        }
    }

    static void keyRelease(int vk, int scan, int mods) {
        if (browser != null) {
            browser.sendKeyRelease(vk, scan, mods);
        }
    }

    static void keyTyped(char c, int mods) {
        if (browser != null) {
            browser.sendKeyTyped(c, mods);
        }
    }

    private static void warm() {
        // Idempotent: the browser is created at most once, and never again after a failure.
        if (browser != null || failed) {
            return;
        }
        try {
            if (!MCEF.isInitialized()) {
                return;
            }
            // Every "mod" URL is served by AssetScheme. The factory is registered before the page
            // is loaded, so the first request can be handled.
            MCEF.getApp().getHandle().registerSchemeHandlerFactory("mod", "",
                    (b, f, scheme, req) -> new AssetScheme(req.getURL()));
            browser = MCEF.createBrowser(URL, true);
            createdAt = System.currentTimeMillis();
            // Sizes the browser to the framebuffer, then uses 1920×1080 if no size could be found.
            resizeToFramebuffer(class_310.method_1551());
            if (bw <= 0 || bh <= 0) {
                resize(1920, 1080);
            }
            if (router == null) {
                router = CefMessageRouter.create(
                        new CefMessageRouterHandlerAdapter() {
                            @Override
                            public boolean onQuery(CefBrowser b, CefFrame f, long id,
                                                   String request, boolean persistent,
                                                   CefQueryCallback cb) {
                                // Returning false for other requests leaves them to any other
                                // router attached to the client.
                                if (request == null || !request.startsWith("@front|")) {
                                    return false;
                                }
                                String cmd = request.substring("@front|".length());
                                class_310 client = class_310.method_1551();
                                if (client != null) {
                                    // The command is moved to the client thread with execute, and
                                    // the query is acknowledged right away, before the command
                                    // runs. With no client, the command is dropped but still
                                    // acknowledged.
                                    client.execute(() -> handle(cmd));
                                }
                                cb.success("");
                                return true;
                            }
                        });
                browser.getClient().addMessageRouter(router);
            }
            System.err.println("[telsavel-menu] front → " + URL);
        } catch (Throwable t) {
            // Any error during creation disables the page for good and clears the browser.
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] front warm: " + t);
        }
    }

    private static void js(String script) {
        // Scripts sent before the "ready" handshake are dropped, not queued. Callers rely on the
        // handshake to replay state.
        if (browser == null || !ready) {
            return;
        }
        browser.executeJavaScript(script, URL, 0);
    }
}
