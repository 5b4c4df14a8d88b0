/*
 * Receives menu payloads from the server, dispatches each one by its "kind" to the matching HUD or
 * web screen, and turns J presses into menu open or close requests. Payloads are moved to the
 * client thread before open runs. Key handling runs at the end of every client tick: the Fabric
 * keybind is read first, and a raw GLFW edge on J is the fallback. GLFW_J_WAS_DOWN is shared
 * between the two paths so one press does not trigger twice. J never builds a screen directly;
 * toggleMenu sends "OPEN|0|0", and menu payloads received later are shown by open through WebGate
 * or the Java MenuScreen.
 */
package fr.telsavel.menu.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.telsavel.menu.MenuAction;
import fr.telsavel.menu.MenuPayload;
import fr.telsavel.menu.NoclipCommand;

import java.awt.Desktop;
import java.net.URI;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class MenuClient implements ClientModInitializer {

    /** GLFW_KEY_J. */
    private static final int GLFW_KEY_J = 74;

    /**
     * Null when registration failed; every use checks for null, and J then relies on GLFW polling
     * alone.
     */
    private static class_304 MENU_KEY;
    /**
     * Ensures hookClientTick registers its tick listener only once.
     */
    private static boolean KEY_HOOKED;
    /** Dernier état connu de la touche J (détection de front GLFW). */
    private static final boolean[] GLFW_J_WAS_DOWN = {false};

    @Override
    public void onInitializeClient() {
        // The payload's json is captured, then open runs through client.execute, so screen changes
        // happen on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(MenuPayload.ID, (payload, ctx) -> {
            String json = payload.json;
            ctx.client().execute(() -> open(json));
        });
        ClientReceiveMessageEvents.MODIFY_GAME.register(ChatAttention::decorate);
        WebGate.boot();

        registerMenuKey();
        hookClientTick();

        FancyMenuGuard.suppress(false);

        // A second end-of-tick listener, separate from the one hookClientTick adds; the language
        // sync only runs once a player exists.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Synchronise la langue client avec celle de Minecraft.
            if (client != null && client.field_1724 != null) ClientLang.syncMinecraftOnce();
            CineCamera.helloOnce(client);
        });

        System.err.println("[telsavel-menu] client prêt (keybind J + MCEF, FancyMenu barre off) lang=" + ClientLang.code());
    }

    /**
     * Failures are logged, not thrown, so callers such as toggleMenu need no error handling.
     */
    static void send(String cmd) {
        try {
            ClientPlayNetworking.send(new MenuAction(cmd));
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] send échoué: " + t);
        }
    }

    /**
     * Ouvre une URL via l'écran de confirmation de lien vanilla, avec repli sur
     * l'ouverture système de Minecraft puis sur Desktop.
     */
    static void openUrl(String url) {
        // A null or empty URL is replaced by a fixed default address.
        if (url == null || url.isEmpty()) url = "https://shop.example/boutique";
        final String u = url;
        final class_310 mc = class_310.method_1551();
        if (mc == null) return;
        Runnable r = () -> {
            try {
                Class<?> confirmLink = Class.forName("net.minecraft.class_407");
                class_437 current = mc.field_1755;
                // class_407.method_60866(class_437, String, boolean)
                try {
                    // The three-argument confirm method is tried first, then the two-argument one.
                    // Only a missing method moves on to the next; any other error is caught below,
                    // logged, and also falls through to direct opening.
                    confirmLink.getMethod("method_60866", class_437.class, String.class, boolean.class)
                            .invoke(null, current, u, Boolean.TRUE);
                    return;
                } catch (NoSuchMethodException nse) {
                    try {
                        confirmLink.getMethod("method_49623", class_437.class, String.class)
                                .invoke(null, current, u);
                        return;
                    } catch (NoSuchMethodException nse2) {
                        // Aucune variante disponible : repli sur l'ouverture directe.
                    }
                }
            } catch (Throwable t) {
                System.err.println("[telsavel-menu] openUrl confirm: " + t);
            }
            try {
                // Opens directly through the game's utility object, then the Java Desktop as a
                // last resort. A malformed URL makes URI.create throw here too, which reaches the
                // Desktop attempt, where it fails the same way and is logged.
                Class<?> utilC = Class.forName("net.minecraft.class_156");
                Object util = utilC.getMethod("method_668").invoke(null);
                util.getClass().getMethod("method_673", URI.class)
                    .invoke(util, URI.create(u));
            } catch (Throwable ig) {
                System.err.println("[telsavel-menu] openUrl util: " + ig);
                // Dernier recours : Desktop Java.
                try {
                    Desktop.getDesktop().browse(URI.create(u));
                } catch (Throwable t) {
                    System.err.println("[telsavel-menu] openUrl desktop: " + t);
                }
            }
        };
        // Exécution sur le thread client.
        try { mc.execute(r); } catch (Throwable t) { r.run(); }
    }

    /**
     * Limits the loading toast in warnHtmlFallback to once per session.
     */
    private static boolean warnedHtmlFallback;

    /**
     * Dispatch is a plain substring search for "kind":"value" with no space after the colon; admin
     * also accepts one space. The first match handles the payload and returns, so order matters,
     * and a payload with no known kind falls through to the menu path at the end.
     */
    private static void open(String json) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        // Noclip : état local activé ou désactivé.
        if (json != null && json.indexOf("\"kind\":\"noclip\"") >= 0) {
            try {
                JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
                // A missing "on" or a parse failure turns local noclip off.
                NoclipCommand.setClientLocalActive(jo.has("on") && jo.get("on").getAsBoolean());
            } catch (Throwable t) {
                NoclipCommand.setClientLocalActive(false);
            }
            return;
        }
        if (json != null && json.indexOf("\"kind\":\"cine\"") >= 0) {
            CineCamera.accept(json);
            return;
        }
        if (json != null && json.indexOf("\"kind\":\"starterpick\"") >= 0) {
            // The web screen's open returns false when it can't show yet; the player then gets a
            // retry toast.
            if (!WebStarter.open(json))
                ClientHud.toast("INFO", ClientLang.isEnglish() ? "Starter" : "Starter",
                        ClientLang.isEnglish() ? "Starter screen loading. Try /tuto again in 2–3 s." : "Écran starter en chargement. Réessaie /tuto dans 2–3 s.");
            return;
        }
        if (json != null && json.indexOf("\"kind\":\"tablist\"") >= 0) {
            TabHud.accept(json);
            return;
        }
        // BoostHud : synchronisation
        if (json != null && json.indexOf("\"kind\":\"boostsync\"") >= 0) {
            BoostHud.accept(json);
            return;
        }
        // Timer légendaire : sync réseau
        if (json != null && json.indexOf("\"kind\":\"legsync\"") >= 0) {
            try {
                JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
                // Only nextAt is forwarded, and acceptSync drops non-positive values.
                if (jo.has("nextAt")) LegTimerHud.acceptSync(jo.get("nextAt").getAsLong());
            } catch (Throwable ignored) {}
            return;
        }
        if (json != null && json.indexOf("\"kind\":\"legtimer_toggle\"") >= 0) {
            try {
                JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
                // The timestamp is applied before toggling, so the toast and isShowing see the
                // fresh target.
                if (jo.has("nextAt")) LegTimerHud.acceptSync(jo.get("nextAt").getAsLong());
            } catch (Throwable ignored) {}
            LegTimerHud.toggle();
            return;
        }
        if (json != null && json.indexOf("\"kind\":\"leginfo\"") >= 0) {
            if (!WebLegInfo.open(json))
                ClientHud.toast("INFO", "Légendaires", "Panneau en chargement. Réessaie /leginfo dans 2–3 s.");
            return;
        }
        // Transfert : rien à faire côté client.
        if (json != null && json.indexOf("\"kind\":\"xfer\"") >= 0) return;
        // Aide — écran web en jeu.
        if (json != null && json.indexOf("\"kind\":\"aide\"") >= 0) {
            if (!WebPause.openAide())
                ClientHud.toast("INFO", "Aide", "Aide en chargement. Réessaie /aide dans 2–3 s.");
            return;
        }
        // Tutoriel web.
        if (json != null && (json.indexOf("\"kind\":\"tuto\"") >= 0 || json.indexOf("\"kind\":\"tutorial\"") >= 0)) {
            if (!WebTuto.open(json))
                ClientHud.toast("INFO", ClientLang.isEnglish() ? "Tutorial" : "Tutoriel",
                        ClientLang.isEnglish() ? "Tutorial loading. Try /guide again in 2–3 s." : "Tutoriel en chargement. Réessaie /tuto dans 2–3 s.");
            return;
        }
        // Formulaires report / ticket — web en jeu.
        if (json != null && json.indexOf("\"kind\":\"reportform\"") >= 0) {
            if (!WebReport.open(json))
                ClientHud.toast("INFO", "Report", "Panneau report en chargement. Réessaie /report dans 2–3 s.");
            return;
        }
        if (json != null && json.indexOf("\"kind\":\"ticketform\"") >= 0) {
            if (!WebTicket.open(json))
                ClientHud.toast("INFO", "Tickets", "Tickets en chargement. Réessaie /ticket dans 2–3 s.");
            return;
        }
        // Tableau admin en jeu.
        // Résultats de recherche : mise à jour partielle.
        if (json != null && json.indexOf("\"kind\":\"admin_search\"") >= 0) {
            WebAdmin.pushPartial(json);
            return;
        }
        if (json != null && (json.indexOf("\"kind\":\"admin\"") >= 0 || json.indexOf("\"kind\": \"admin\"") >= 0)) {
            // A payload that also carries an admin_search kind, in either spacing, goes to
            // pushPartial instead of opening the panel.
            if (json.indexOf("\"kind\":\"admin_search\"") < 0 && json.indexOf("\"kind\": \"admin_search\"") < 0) {
                if (!WebAdmin.open(json))
                    ClientHud.toast("INFO", "Admin", "Panneau admin en chargement. Réessaie /admin dans 2–3 s.");
                return;
            }
            WebAdmin.pushPartial(json);
            return;
        }
        // Ferme d'abord l'écran de pause web avant d'ouvrir le menu.
        if (mc.field_1755 instanceof WebPauseScreen) {
            try { WebPause.close(); } catch (Throwable ignored) {}
        }
        // True means the HTML menu took the payload. Otherwise an open web menu ignores the
        // payload and an open Java menu is updated. With WebGate absent, a new Java menu is
        // opened; with it present but unable to open, a one-time loading toast is shown.
        if (WebGate.open(json)) return;
        if (mc.field_1755 instanceof WebMenuScreen) return;
        // Sans MCEF : menu Java (mis à jour s'il est déjà ouvert).
        if (mc.field_1755 instanceof MenuScreen m) m.update(json);
        else if (!WebGate.present()) mc.method_1507(new MenuScreen(json));
        else warnHtmlFallback(mc);
    }

    private static void warnHtmlFallback(class_310 mc) {
        if (warnedHtmlFallback) return;
        warnedHtmlFallback = true;
        ClientHud.toast("INFO", "Menu", "Menu HTML en chargement (Chromium). Réessaie J dans 2–3 s.");
    }

    /**
     * The key defaults to J and is registered through Fabric's KeyBindingHelper by reflection, so
     * a missing API leaves MENU_KEY null instead of failing init.
     */
    private static void registerMenuKey() {
        try {
            MENU_KEY = new class_304("key.telsavel.menu", GLFW_KEY_J, "key.categories.misc");
            Class<?> helper = Class.forName("net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper");
            helper.getMethod("registerKeyBinding", class_304.class).invoke(null, MENU_KEY);
            System.err.println("[telsavel-menu] keybind J enregistré");
        } catch (Throwable t) {
            MENU_KEY = null;
            System.err.println("[telsavel-menu] keybind Fabric indisponible: " + t);
        }
    }

    private static void hookClientTick() {
        if (KEY_HOOKED) return;
        KEY_HOOKED = true;
        try {
            ClientTickEvents.END_CLIENT_TICK.register(c -> onEndTick());
            System.err.println("[telsavel-menu] ClientTick END enregistré");
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] hook tick échoué: " + t);
        }
    }

    /**
     * The guard, gate and display ticks run first on every tick; J handling follows, and any error
     * is logged so the tick listener keeps running.
     */
    private static void onEndTick() {
        try {
            FancyMenuGuard.tick();
            WebGate.tick();
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            DisplayPersist.tick(mc);

            // Admin ouvert ou saisie en cours : appuis J vidés, touches du jeu relâchées.
            boolean admin = mc.field_1755 instanceof WebAdminScreen;
            boolean typing = WebGate.typing(mc.field_1755);
            if (admin || typing) {
                // Queued presses are drained so they don't open the menu once admin or typing
                // ends.
                if (MENU_KEY != null) while (MENU_KEY.method_1436()) {}
                // Recale l'état GLFW pour éviter un faux front J ensuite.
                syncGlfwJ(mc);
                unpressGameKeys();
                return;
            }

            boolean open = false;
            // 1) Keybind Fabric.
            if (MENU_KEY != null) {
                while (MENU_KEY.method_1436()) open = true;
            }
            // 2) Secours : front GLFW si le keybind n'a rien donné.
            if (!open) open = glfwJEdge(mc);
            else GLFW_J_WAS_DOWN[0] = true;
            if (!open) return;
            toggleMenu(mc);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] tick: " + t);
        }
    }

    /**
     * Stores the current GLFW state of J, read through the window handle by reflection, so a key
     * held while typing isn't seen as a new press afterwards; on failure the old value stays.
     */
    private static void syncGlfwJ(class_310 mc) {
        try {
            Object window = mc.getClass().getMethod("method_22683").invoke(mc);
            long handle = ((Number) window.getClass().getMethod("method_4490").invoke(window)).longValue();
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            int state = ((Number) glfw.getMethod("glfwGetKey", long.class, int.class)
                .invoke(null, handle, GLFW_KEY_J)).intValue();
            int press = glfw.getField("GLFW_PRESS").getInt(null);
            GLFW_J_WAS_DOWN[0] = state == press;
        } catch (Throwable ignored) {}
    }

    /** Relâche toutes les touches du jeu (nom de méthode selon le mapping). */
    private static void unpressGameKeys() {
        // Names are tried in order, stopping at the first that invokes without throwing; if none
        // works, no keys are released.
        for (String name : new String[]{ "method_1424", "method_23481", "unpressAll" }) {
            try {
                class_304.class.getMethod(name).invoke(null);
                return;
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Reports only a released-to-pressed change, so a key held over several ticks counts once.
     * Example: states up, down, down, up, down give true on the 2nd and 5th calls.
     */
    private static boolean glfwJEdge(class_310 mc) {
        try {
            // Écran non web ouvert : pas de lecture GLFW.
            if (mc.field_1755 != null && !WebGate.isWebScreen(mc.field_1755)) {
                GLFW_J_WAS_DOWN[0] = false;
                return false;
            }
            Object window = mc.getClass().getMethod("method_22683").invoke(mc);
            long handle = ((Number) window.getClass().getMethod("method_4490").invoke(window)).longValue();
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            boolean down = ((Number) glfw.getMethod("glfwGetKey", long.class, int.class).invoke(null, handle, GLFW_KEY_J)).intValue()
                == glfw.getField("GLFW_PRESS").getInt(null);
            boolean edge = down && !GLFW_J_WAS_DOWN[0];
            GLFW_J_WAS_DOWN[0] = down;
            return edge;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void toggleMenu(class_310 mc) {
        // The Java menu is matched by class name and closed by clearing the current screen.
        if (mc.field_1755 != null && mc.field_1755.getClass().getName().equals("fr.telsavel.menu.client.MenuScreen")) {
            mc.method_1507(null);
            return;
        }
        // Tableau admin ouvert : J ne ferme rien.
        if (mc.field_1755 instanceof WebAdminScreen) return;
        if (mc.field_1755 instanceof WebMenuScreen) {
            // The web menu closes through its own close method, but not while text is being typed
            // into it.
            if (!WebGate.typing(mc.field_1755)) mc.field_1755.method_25419();
            return;
        }
        // Autre écran web déjà ouvert : ne rien faire.
        if (WebGate.isWebScreen(mc.field_1755)) return;
        // Un autre écran est ouvert : ne pas empiler le menu dessus.
        if (mc.field_1755 != null) return;
        System.err.println("[telsavel-menu] J → OPEN|0|0 (HTML)");
        // With no screen open, the request goes to the server; a menu appears only when open later
        // receives a payload.
        send("OPEN|0|0");
    }

}
