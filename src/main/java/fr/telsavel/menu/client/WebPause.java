/*
 * Runs a web-page pause menu in an embedded MCEF browser and puts it in place of any screen that
 * isPauseScreen matches. tick and tryRedirect detect such a screen, open and warm create the
 * browser lazily once MCEF is initialized, and show installs a WebPauseScreen, which sends input
 * back through the static input methods and draws texture. The page talks back through "@pause|"
 * queries that handle runs on the client via execute. Java reaches the page only through js, which
 * drops every script until the page has sent "ready". All state is static, so one browser serves
 * all WebPauseScreen instances.
 */
package fr.telsavel.menu.client;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public final class WebPause {
    private WebPause() {
    }

    /**
     * Served by AssetScheme through the "mod" scheme factory registered in warm, and also passed
     * as the script URL in js.
     */
    private static final String URL = "mod://telsavel-menu/html/pause.html";
    private static final String DISCORD = "https://discord.gg/example";
    private static final String SUPPORT = "https://discord.gg/example";
    private static final String SHOP = "https://nordvale.example/boutique";

    /**
     * Created once by warm and kept from then on; it stays null until MCEF is initialized, and it
     * is reset to null when warm throws.
     */
    private static MCEFBrowser browser;
    private static CefMessageRouter router;
    /**
     * Set by the page's "ready" command. Until then js drops every script, so state pushes and
     * toasts sent earlier are lost, and handle pushes state again on ready.
     */
    private static volatile boolean ready;
    /**
     * Latched when warm throws. From then on tick, tryRedirect, open and warm return early, and
     * nothing in this class resets it.
     */
    private static boolean failed;
    /**
     * Cleared by show. handle reads it on "ready" and calls show again if it is still set.
     */
    private static boolean pendingShow;
    /**
     * Asks for the help panel. pushState also sends it as openAide, and showAidePanel clears it.
     */
    private static boolean pendingAide;
    /**
     * Guards tryRedirect against nested calls while it is switching screens.
     */
    private static boolean redirecting;
    private static long createdAt;
    /**
     * bw and bh hold the last size sent to the browser, so resize skips repeated calls with the
     * same size.
     */
    private static int bw;
    private static int bh;

    /**
     * True when field_1755 of class_310.method_1551() is a WebPauseScreen.
     */
    static boolean isOpen() {
        class_310 c = class_310.method_1551();
        return c != null && c.field_1755 instanceof WebPauseScreen;
    }

    /**
     * Warms the browser as soon as MCEF is ready, then replaces a pause screen that got past
     * tryRedirect. The chain of returns skips null, the web screens, MenuScreen and
     * WebOptionsScreen, so only isPauseScreen matches reach open. All errors are swallowed.
     */
    static void tick() {
        if (failed || !WebGate.present())
            return;
        try {
            if (browser == null && MCEF.isInitialized())
                warm();
            class_310 c = class_310.method_1551();
            if (c == null)
                return;
            class_437 s = c.field_1755;
            if (s instanceof WebPauseScreen)
                return;
            if (s == null)
                return;
            if (WebGate.isWebScreen(s))
                return;
            if (s instanceof MenuScreen)
                return;
            if (s instanceof WebOptionsScreen)
                return;
            if (isPauseScreen(s))
                open();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true when s has been replaced by the web pause screen and false to let s through. If
     * MCEF isn't ready, warm is skipped and WebPauseScreen still appears, drawing its loading fill
     * until a texture exists.
     */
    public static boolean tryRedirect(class_437 s) {
        if (redirecting || failed || s == null)
            return false;
        if (s instanceof WebPauseScreen)
            return false;
        if (!WebGate.present())
            return false;
        if (!isPauseScreen(s))
            return false;
        // Set before show so that nested calls made during the screen switch return false; the
        // finally block clears it even on error.
        redirecting = true;
        try {
            FancyMenuGuard.suppress(true);
            try {
                if (MCEF.isInitialized())
                    warm();
                else
                    pendingShow = true;
            } catch (Throwable ignored) {
                pendingShow = true;
            }
            show();
            // This does nothing until the page is ready; the ready handler pushes state again.
            pushState();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] pause redirect: " + t);
            return false;
        } finally {
            redirecting = false;
        }
    }

    /**
     * Shows WebPauseScreen whether or not the browser exists, and returns false only when failed
     * is set or an exception is thrown. Before MCEF init, warm and pushState are skipped.
     */
    static boolean open() {
        if (failed)
            return false;
        try {
            FancyMenuGuard.suppress(true);
            if (!MCEF.isInitialized()) {
                pendingShow = true;
                show();
                return true;
            }
            warm();
            if (browser == null) {
                pendingShow = true;
            }
            show();
            pushState();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] pause open: " + t);
            return false;
        }
    }

    /**
     * Passes null to method_1507, the same call that WebPauseScreen.method_25419 makes.
     */
    static void close() {
        class_310 c = class_310.method_1551();
        if (c != null)
            c.method_1507(null);
    }

    /**
     * Returns 0 while there is no browser; WebPauseScreen draws its loading fill for any value of
     * 0 or less.
     */
    static int texture() {
        return browser == null ? 0 : browser.getRenderer().getTextureID();
    }

    /**
     * Takes pixel sizes from WebPauseScreen.syncSize. Non-positive sizes are ignored and an
     * unchanged size skips the browser call, so 1920x1080 sent every frame reaches browser.resize
     * only once.
     */
    static void resize(int w, int h) {
        if (browser == null || w <= 0 || h <= 0)
            return;
        if (w == bw && h == bh)
            return;
        bw = w;
        bh = h;
        browser.resize(w, h);
    }

    /**
     * Paired with hide: the screen focuses the browser on init and on click, and unfocuses it on
     * close or removal.
     */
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

    /**
     * Scroll goes to the page script rather than to a browser wheel event, with the sign flipped.
     * Like every js call, it is lost before "ready". Example: vy = 1.0 at (100, 200) runs
     * AMPAUSE.wheel(100,200,-1.0).
     */
    static void wheel(int x, int y, double amount) {
        js("window.AMPAUSE&&AMPAUSE.wheel(" + x + "," + y + "," + (-amount) + ")");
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

    // Vanilla pause screen, or a pause screen replaced by another mod (e.g. FancyMenu).
    private static boolean isPauseScreen(class_437 s) {
        // Matches on the runtime class name. For example, a class whose lowercased name contains
        // "pausescreen" matches, while a name that holds only "pause" must also contain
        // "fancymenu".
        String n = s.getClass().getName();
        if ("net.minecraft.class_433".equals(n))
            return true;
        String lower = n.toLowerCase();
        if (lower.contains("gamemenuscreen") || lower.contains("pausescreen") ||
                lower.contains("pause_screen") || lower.contains("game_menu_screen"))
            return true;
        return lower.contains("fancymenu") &&
                (lower.contains("pause") || lower.contains("gamemenu") || lower.contains("game_menu"));
    }

    /**
     * Creates the router, the scheme handler and the browser only once. Any exception latches
     * failed, so it is not tried again.
     */
    private static void warm() {
        if (browser != null || failed)
            return;
        try {
            if (!MCEF.isInitialized())
                return;
            // The router is built only once and added to the MCEF client. Its handler claims only
            // "@pause|" queries and returns false for all others, so other handlers such as
            // WebReport's can take them.
            if (router == null) {
                router = CefMessageRouter.create();
                router.addHandler(new CefMessageRouterHandlerAdapter() {
                    @Override
                    public boolean onQuery(CefBrowser b, CefFrame f, long q,
                            String req, boolean p, CefQueryCallback cb) {
                        if (req != null && req.startsWith("@pause|")) {
                            // The query is answered at once with an empty result. The command
                            // itself runs later on the class_310 instance through execute, not on
                            // the thread that delivered the query.
                            cb.success("");
                            class_310 c = class_310.method_1551();
                            if (c != null) {
                                // For example, "@pause|resume" yields cmd "resume".
                                String cmd = req.substring("@pause|".length());
                                System.err.println("[telsavel-menu] pause ← " + cmd);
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
            // Sets a starting size and bw and bh; the first WebPauseScreen frame resizes the
            // browser to the real screen size.
            resize(1280, 720);
            System.err.println("[telsavel-menu] pause browser → " + URL);
        } catch (Throwable t) {
            failed = true;
            browser = null;
            System.err.println("[telsavel-menu] pause warm: " + t);
        }
    }

    /**
     * Clears pendingShow and installs a new WebPauseScreen only when one isn't already current, so
     * repeated calls keep the existing screen.
     */
    private static void show() {
        class_310 c = class_310.method_1551();
        if (c == null)
            return;
        pendingShow = false;
        if (!(c.field_1755 instanceof WebPauseScreen)) {
            c.method_1507(new WebPauseScreen());
        }
    }

    static void onCmd(String cmd) {
        handle(cmd);
    }

    /**
     * Sets pendingAide before open so that the flag also goes out in pushState. If the page is
     * already ready the panel opens at once; otherwise handle shows it on "ready".
     */
    public static boolean openAide() {
        pendingAide = true;
        boolean ok = open();
        if (ready)
            showAidePanel();
        return ok;
    }

    private static void showAidePanel() {
        pendingAide = false;
        js("window.AMPAUSE&&AMPAUSE.showAide&&AMPAUSE.showAide()");
    }

    /**
     * "ready" marks the page usable, pushes state, then replays a pending show or help panel.
     * Every other command needs a class_310 instance.
     */
    private static void handle(String cmd) {
        if ("ready".equals(cmd)) {
            ready = true;
            pushState();
            if (pendingShow)
                show();
            if (pendingAide)
                showAidePanel();
            return;
        }
        class_310 c = class_310.method_1551();
        if (c == null)
            return;
        switch (cmd) {
            case "resume" -> close();
            case "options" -> openOptions(c);
            case "voice" -> VoiceBridge.openSettings(c, new WebPauseScreen());
            case "aide" -> showAidePanel();
            // Toggles the HUD and calls WebGate.forcePartyVisible when it becomes visible. It then
            // pushes state again so the page's hudHidden matches before the toast.
            case "hud" -> {
                WebHud.toggleHidden();
                if (!WebHud.isHidden())
                    WebGate.forcePartyVisible();
                pushState();
                toast(WebHud.isHidden() ? "HUD masqué" : "HUD affiché");
            }
            // support, shop and discord each close the pause menu first, then send a MenuClient
            // message or open the link.
            case "support" -> {
                close();
                MenuClient.send("TICKET_LIST");
            }
            case "shop" -> {
                close();
                MenuClient.send("OPEN|6|0");
            }
            case "discord" -> {
                close();
                MenuClient.openUrl(DISCORD);
            }
            case "disconnect" -> disconnect(c);
            case "packs" -> openPacks(c);
            case "shaders" -> openShaders(c);
            case "mods" -> {
            }
            // Unknown commands are only logged.
            default -> System.err.println("[telsavel-menu] pause cmd inconnu: " + cmd);
        }
    }

    private static void openOptions(class_310 c) {
        if (!WebOptions.open())
            toast("Paramètres HTML pas prêts");
    }

    private static void openPacks(class_310 c) {
        OptionScreens.openPacks(c, new WebPauseScreen());
    }

    private static void openShaders(class_310 c) {
        OptionScreens.openShaders(c, new WebPauseScreen());
    }

    /**
     * Disconnects the world, calls the disconnect method found by reflection, then opens the title
     * screen. If anything throws, it falls back to disconnecting the world and opening the title
     * screen.
     */
    private static void disconnect(class_310 c) {
        try {
            c.method_1507(null);
            Object w = c.field_1687;
            // If field_1687 is null, only method_18099 and the title screen run.
            if (w != null)
                w.getClass().getMethod("method_8525").invoke(w);
            // Looked up by name on the runtime class, so a missing method throws and sends control
            // to the fallback.
            java.lang.reflect.Method m = c.getClass().getMethod("method_18099");
            m.invoke(c);
            Class<?> title = Class.forName("net.minecraft.class_442");
            c.method_1507((class_437) title.getConstructor().newInstance());
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] disconnect primary: " + t);
            // Fallback: disconnect the world directly, then go back to the title screen.
            try {
                // Reads the field through reflection; a failure here is ignored and the title
                // screen is still tried.
                Object world = c.getClass().getField("field_1687").get(c);
                if (world != null)
                    world.getClass().getMethod("method_8525").invoke(world);
            } catch (Throwable ignored) {
            }
            try {
                Class<?> title = Class.forName("net.minecraft.class_442");
                c.method_1507((class_437) title.getConstructor().newInstance());
            } catch (Throwable t2) {
                System.err.println("[telsavel-menu] disconnect: " + t2);
            }
        }
    }

    /**
     * Sends one JSON snapshot to AMPAUSE.update and does nothing before ready. The name comes from
     * method_5477().getString(), then method_7334().getName(), then "Joueur".
     */
    private static void pushState() {
        class_310 c = class_310.method_1551();
        JsonObject o = new JsonObject();
        String name = "Joueur";
        try {
            if (c != null && c.field_1724 != null) {
                try {
                    Object t = c.field_1724.getClass().getMethod("method_5477").invoke(c.field_1724);
                    name = String.valueOf(t.getClass().getMethod("getString").invoke(t));
                } catch (Throwable inner) {
                    Object gp = c.field_1724.getClass().getMethod("method_7334").invoke(c.field_1724);
                    name = String.valueOf(gp.getClass().getMethod("getName").invoke(gp));
                }
            }
        } catch (Throwable ignored) {
        }
        // "null" is also replaced because String.valueOf turns a null result into that text.
        if (name == null || name.isEmpty() || "null".equals(name))
            name = "Joueur";
        o.addProperty("name", name);
        o.addProperty("hudHidden", WebHud.isHidden());
        o.addProperty("iris", hasIris());
        o.addProperty("lang", ClientLang.code());
        if (pendingAide)
            o.addProperty("openAide", true);
        JsonArray mods = new JsonArray();
        try {
            // Lists mods as "name version", skipping ids that start with "fabric-" and the java,
            // minecraft, fabricloader and mixinextras entries.
            FabricLoader.getInstance().getAllMods().forEach(m -> {
                String id = m.getMetadata().getId();
                if (id.startsWith("fabric-") || "java".equals(id) || "minecraft".equals(id) ||
                        "fabricloader".equals(id) || "mixinextras".equals(id))
                    return;
                mods.add(m.getMetadata().getName() + " " + m.getMetadata().getVersion().getFriendlyString());
            });
        } catch (Throwable ignored) {
        }
        o.add("mods", mods);
        // The JSON is wrapped again as a JSON string literal so it arrives as one escaped
        // argument; {"name":"Joueur"} becomes "{\"name\":\"Joueur\"}".
        js("window.AMPAUSE&&AMPAUSE.update(" + new JsonPrimitive(o.toString()) + ")");
    }

    /**
     * Any error from the loader counts as false.
     */
    private static boolean hasIris() {
        try {
            return FabricLoader.getInstance().isModLoaded("iris");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * JsonPrimitive quotes and escapes the message so it can serve as a script string.
     */
    private static void toast(String m) {
        js("window.AMPAUSE&&AMPAUSE.toast(" + new JsonPrimitive(m) + ")");
    }

    /**
     * The single gate for all page calls: scripts are dropped, not queued, while the browser is
     * null or not ready.
     */
    private static void js(String code) {
        if (browser == null || !ready)
            return;
        browser.executeJavaScript(code, URL, 0);
    }
}
