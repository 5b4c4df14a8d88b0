/*
 * Turns '|'-separated command strings sent by menu clients into server actions, and answers each
 * one with a notification, a rebuilt menu page, or both. register installs a global receiver for
 * MenuAction.ID that queues each command into handle on the server. handle splits the string,
 * chooses a branch by the first field and calls the module for that feature. Results go through
 * tell, which translates them, grades them with inferKind and sends them via NotifyBridge. refresh
 * and ticketJson push fresh page data through Net.send.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

/** Traite les actions du menu, puis renvoie la nouvelle page. */
public final class Actions {
    private Actions() {}

    /**
     * Must be called before clients send menu commands, or their MenuAction payloads have no
     * receiver.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(MenuAction.ID, (payload, ctx) -> {
            class_3222 p = ctx.player();
            String cmd = payload.cmd;
            // The player and command are captured in the receiver, and handle is queued with
            // execute so that it runs on the server rather than in the receiver's own call.
            ctx.server().execute(() -> handle(p, cmd));
        });
    }

    /**
     * TUTO, CINE, STARTER, REPORT, admin and ticket commands return early; the rest fall into one
     * else-if chain. A missing field read through a[i] throws, and the final catch turns that, or
     * any other Throwable, into an 'Erreur:' notification.
     */
    public static void handle(class_3222 p, String cmd) {
        if (cmd == null || cmd.isEmpty()) return;
        // The -1 limit keeps trailing empty fields, so 'TAB|1|2|' gives four entries with a[3]
        // empty instead of three; branches that test a.length depend on that count.
        String[] a = cmd.split("\\|", -1);
        String act = a[0];
        String s = MenuMod.WORLD;
        try {
            if ("TUTO".equals(act)) { Tutorial.markDone(p); return; }
            if ("CINE".equals(act)) {
                // An absent or unknown sub ends the command without any reply.
                String sub = a.length > 1 ? a[1] : "";
                String value = a.length > 2 ? a[2] : "";
                if ("hello".equals(sub)) { Tutorial.markCineReady(p, value); return; }
                if ("done".equals(sub)) { Tutorial.onSequenceDone(p, value); return; }
                if ("skip".equals(sub)) { Tutorial.onSkip(p, value); return; }
                return;
            }
            if ("STARTER".equals(act)) {
                String sub = a.length > 1 ? a[1] : "";
                if ("pick".equals(sub)) { Tutorial.onStarterPicked(p, a.length > 2 ? a[2] : ""); return; }
                if ("later".equals(sub)) { Tutorial.onStarterLater(p); return; }
                return;
            }
            // Fields from index 2 on are rejoined with '|', so report text that itself contains
            // pipes survives the split: 'REPORT|spam|a|b' submits category 'spam' with text 'a|b'.
            if ("REPORT".equals(act)) { String cat = a.length > 1 ? a[1] : ""; StringBuilder sb = new StringBuilder(); for (int i = 2; i < a.length; i++) { if (i > 2) sb.append('|'); sb.append(a[i]); } tell(p, ChatReports.submit(p.method_5477().getString(), cat, sb.toString(), s)); return; }
            // Every action named ADMIN or starting with ADM_ is handed to AdminActions with the
            // whole split array, but only when StaffPerms allows level MODO; otherwise it is
            // dropped silently.
            if ("ADMIN".equals(act) || (act != null && act.startsWith("ADM_"))) {
                if (!fr.telsavel.menu.StaffPerms.can(p, fr.telsavel.menu.StaffPerms.Level.MODO)) return;
                AdminActions.handle(p, a);
                return;
            }
            if ("TICKET_OPEN".equals(act)) {
                String subject = a.length > 1 ? a[1] : "";
                // The category falls back to 'autre' only when the field is absent; an empty field
                // stays empty. The body rejoins pipes from index 3, as REPORT does.
                String category = a.length > 2 ? a[2] : "autre";
                StringBuilder body = new StringBuilder();
                for (int i = 3; i < a.length; i++) {
                    if (i > 3) body.append('|');
                    body.append(a[i]);
                }
                String result = Tickets.open(p, subject, category, body.toString());
                // A result beginning 'Ticket #' is not shown; tell shows other results and ignores
                // null. The ticket list is resent in every case.
                if (result == null || !result.startsWith("Ticket #")) tell(p, result);
                Net.send(p, ticketJson(p));
                return;
            }
            if ("TICKET_REPLY".equals(act)) {
                String id = a.length > 1 ? a[1] : "";
                StringBuilder body = new StringBuilder();
                for (int i = 2; i < a.length; i++) {
                    if (i > 2) body.append('|');
                    body.append(a[i]);
                }
                tell(p, Tickets.reply(p, id, body.toString(), false));
                Net.send(p, ticketJson(p));
                return;
            }
            if ("TICKET_CLOSE".equals(act)) {
                tell(p, Tickets.close(p, a.length > 1 ? a[1] : ""));
                Net.send(p, ticketJson(p));
                return;
            }
            if ("TICKET_LIST".equals(act)) {
                Net.send(p, ticketJson(p));
                return;
            }
            // The remaining branches share one shape: call the feature, show its result, then
            // refresh with a fixed screen and tab (KIT reopens screen 0 tab 3, for example).
            // Numeric fields go through pi with a default, except the AUC_SELL prices and
            // durations, whose parse errors reach the catch. GUILD_CREATE refuses trimmed names
            // outside 3 to 20 characters.
            if ("OPEN".equals(act)) { int k = a.length > 1 ? pi(a[1], 0) : 0; int t = a.length > 2 ? pi(a[2], 0) : 0; refresh(p, k, t, ""); Quests.progress(p.method_5667(), "menu", 1); }
            else if ("TAB".equals(act)) { int t = pi(a[1], 0); int tab = pi(a[2], 0); refresh(p, t, tab, a.length > 3 ? a[3] : ""); }
            else if ("GOTO".equals(act)) Zones.goServer(p, a[1], s);
            else if ("DIM".equals(act)) Zones.goDim(p, a[1], s);
            else if ("ZONE".equals(act)) { Zones.go(p, a[1], s); Quests.progress(p.method_5667(), "zone_" + a[1], 1); }
            else if ("KIT".equals(act)) { String r = Kits.claim(p, a[1]); tell(p, r); if (r.contains("reçu")) Quests.progress(p.method_5667(), "kit", 1); refresh(p, 0, 3, ""); }
            else if ("TAG".equals(act)) { Profiles.setTag(p.method_5667(), a.length > 1 ? a[1] : ""); tell(p, "Tag actif : " + Profiles.tag(p.method_5667())); refresh(p, 0, 4, ""); }
            else if ("SKILL".equals(act)) { PendingTp.runCmd(p, "competence " + (a.length > 1 ? a[1] : "portee")); refresh(p, 0, 1, ""); }
            else if ("QCLAIM".equals(act)) { tell(p, Quests.claim(p, a[1])); refresh(p, 2, 0, ""); }
            else if ("PWARP_CREATE".equals(act)) { tell(p, PWarps.create(p, a.length > 1 ? a[1] : "Warp", a.length > 2 ? a[2] : "autre", a.length > 3 ? a[3] : "", s)); refresh(p, 4, 1, ""); }
            else if ("PWARP_TP".equals(act)) { tell(p, PWarps.teleport(p, a[1], s)); }
            else if ("PWARP_LIKE".equals(act)) { PWarps.like(p.method_5667(), a[1]); refresh(p, 4, 0, ""); }
            else if ("PWARP_FAV".equals(act)) { PWarps.toggleFav(p.method_5667(), a[1]); refresh(p, 4, 2, ""); }
            else if ("PWARP_DEL".equals(act)) { tell(p, PWarps.delete(p.method_5667(), a[1])); refresh(p, 4, 1, ""); }
            else if ("PWARP_FILTER".equals(act)) { String data = (a.length > 1 ? a[1] : "tous") + ";" + (a.length > 2 ? a[2] : "") + ";" + (a.length > 3 ? a[3] : "recent"); int pg = pi(a.length > 4 ? a[4] : "0", 0); refresh(p, 4, pg, data); }
            else if ("AUC_SELL".equals(act)) { tell(p, Auction.sellHeld(p, a.length > 1 ? Long.parseLong(a[1]) : 100, a.length > 2 ? Integer.parseInt(a[2]) : 24)); refresh(p, 5, 3, ""); }
            else if ("AUC_SELL_SLOT".equals(act)) { tell(p, Auction.sellSlot(p, a.length > 1 ? pi(a[1], -1) : -1, a.length > 2 ? Long.parseLong(a[2]) : 100, a.length > 3 ? Integer.parseInt(a[3]) : 24)); refresh(p, 5, 3, ""); }
            else if ("AUC_SELL_POKE".equals(act)) { tell(p, Auction.sellPokemon(p, a.length > 1 ? a[1] : "", a.length > 2 ? Long.parseLong(a[2]) : 100, a.length > 3 ? Integer.parseInt(a[3]) : 24)); refresh(p, 5, 3, ""); }
            else if ("AUC_BUY".equals(act)) { tell(p, Auction.buy(p, a[1])); refresh(p, 5, 0, ""); }
            else if ("AUC_CANCEL".equals(act)) { tell(p, Auction.cancel(p, a[1])); refresh(p, 5, 1, ""); }
            else if ("AUC_SEARCH".equals(act)) { refresh(p, 5, 0, a.length > 1 ? a[1] : ""); }
            else if ("SHOP_BUY".equals(act)) { String r = Shop.buy(p, a[1]); if (r == null || !r.startsWith("Achat :")) tell(p, r); refresh(p, 6, 0, ""); }
            else if ("RANK_BUY".equals(act)) { String wanted = a.length > 1 ? a[1] : ""; String r = SoftRanks.buy(p, wanted); if (r != null && r.startsWith("Rang «")) NotifyBridge.send(p, "PURCHASE", "Rang", r); else tell(p, r); refresh(p, 0, 2, ""); }
            else if ("GIFT_COINS".equals(act) || "GIFT_OFFER".equals(act)) { tell(p, "Les cadeaux se font sur le site : serveur.example/boutique"); refresh(p, 6, 0, ""); }
            else if ("CRAFT".equals(act)) { tell(p, Forge.craft(p, a.length > 1 ? a[1] : "")); refresh(p, 9, a.length > 2 ? pi(a[2], 0) : 0, a.length > 3 ? a[3] : (a.length > 1 ? a[1] : "")); }
            else if ("FORGE_SEL".equals(act)) { refresh(p, 9, a.length > 1 ? pi(a[1], 0) : 0, a.length > 2 ? a[2] : ""); }
            else if ("SHOP_CRATE".equals(act)) { String r = Shop.openCrate(p, a[1]); if (r != null && !r.startsWith("Pas de clé") && !r.toLowerCase().contains("insuffisant")) NotifyBridge.send(p, "PURCHASE", "Caisse ouverte", r); else tell(p, r); refresh(p, 6, 2, ""); }
            else if ("RANK_QUEUE".equals(act)) { tell(p, Ranked.queue(p, a.length > 1 ? a[1] : "solo", s)); refresh(p, 7, 0, ""); }
            else if ("RANK_LEAVE".equals(act)) { Ranked.leaveQueue(p.method_5667()); tell(p, "File quittée."); refresh(p, 7, 0, ""); }
            else if ("PASS_CLAIM".equals(act)) { PendingTp.runCmd(p, "tf bp claim " + pi(a[1], 1) + (a.length > 2 && "1".equals(a[2]) ? " premium" : "")); refresh(p, 8, 1, ""); }
            else if ("PASS_BUY".equals(act)) { String plus = a.length > 1 ? a[1] : ""; tell(p, (plus != null && !plus.isEmpty()) ? TfBridge.buyBattlePassPlus(p.method_5667()) : TfBridge.buyBattlePassPremium(p.method_5667())); refresh(p, 8, 3, ""); }
            else if ("PASS_TIER".equals(act)) { tell(p, "Les niveaux du Battle Pass se gagnent en jouant."); refresh(p, 8, 0, ""); }
            else if ("GUILD_CMD".equals(act)) { String g = a.length > 1 ? a[1] : "access"; if ("create".equals(g)) { refresh(p, 3, 0, "create"); } else if ("list".equals(g)) { refresh(p, 3, 0, "list"); } else if ("invite".equals(g)) { refresh(p, 3, 0, "invite"); } else if ("chest".equals(g)) { PendingTp.runCmd(p, "g chest"); } else { PendingTp.runCmd(p, "g " + g); refresh(p, 3, 0, ""); } }
            else if ("GUILD_CREATE".equals(act)) { String gname = a.length > 1 ? a[1].trim() : ""; if (gname.length() < 3 || gname.length() > 20) { tell(p, "Nom de guilde : 3 à 20 caractères."); refresh(p, 3, 0, "create"); } else { PendingTp.runCmd(p, "g create " + gname); refresh(p, 3, 0, ""); } }
            else if ("GUILD_INVITE".equals(act)) { String iname = a.length > 1 ? a[1].trim() : ""; if (iname.isEmpty()) { tell(p, "Indique un pseudo à inviter."); refresh(p, 3, 0, "invite"); } else { PendingTp.runCmd(p, "g invite " + iname); refresh(p, 3, 0, ""); } }
        } catch (Throwable t) { tell(p, "Erreur: " + t.getMessage()); }
    }

    /**
     * Rebuilds a whole page for the screen and tab with UiBuilder and sends it. data carries
     * search text, warp filters, or a sub-view such as the guild screen's 'create'.
     */
    public static void refresh(class_3222 p, int screen, int tab, String data) {
        Net.send(p, UiBuilder.build(p, screen, tab, MenuMod.WORLD, data));
    }

    /**
     * Calls method_7334 on p, then calls method_14569 by reflection, looked up by the profile's
     * runtime class, on the object from method_3760. It returns true only for Boolean.TRUE; any
     * lookup or invocation failure gives false.
     */
    private static boolean isOp(class_3222 p) {
        try {
            Object profile = p.getClass().getMethod("method_7334").invoke(p);
            class_3324 pm = p.field_13995.method_3760();
            Object r = pm.getClass().getMethod("method_14569", profile.getClass()).invoke(pm, profile);
            return Boolean.TRUE.equals(r);
        } catch (Throwable t) { return false; }
    }
    /**
     * Parses a decimal int or falls back to d: pi("7", 0) gives 7 and pi("x", -1) gives -1. A null
     * string also gives d, because parseInt throws on it.
     */
    private static int pi(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }
    private static void tell(class_3222 p, String m) {
        if (m == null || m.isEmpty()) return;
        // Traduction selon la langue du joueur
        String translated = fr.telsavel.menu.SrvLang.auto(p, m);
        // The translated text is what gets graded, so inferKind's English keywords apply when the
        // translation is English.
        String kind = inferKind(translated);
        String title = fr.telsavel.menu.SrvLang.t(p, "Menu", "Menu");
        fr.telsavel.menu.NotifyBridge.send(p, kind, title, translated);
    }

    /**
     * Warning words are checked first, so 'Achat impossible' is WARN even though it starts with
     * 'achat'. Success words come next, and anything else is INFO. 'pas de' and 'no key' count
     * only at the start of the text.
     */
    static String inferKind(String m) {
        String low = m.toLowerCase();
        if (low.contains("insuffisant") || low.contains("refus") || low.contains("introuvable") || low.contains("invalide")
            || low.contains("erreur") || low.contains("échou") || low.startsWith("pas de") || low.contains("impossible")
            || low.contains("requis") || low.contains("hors-ligne") || low.contains("expiré")
            // anglais
            || low.contains("not enough") || low.contains("not found") || low.contains("invalid") || low.contains("failed")
            || low.contains("missing") || low.contains("locked") || low.contains("required") || low.contains("expired")
            || low.contains("unavailable") || low.startsWith("no key") || low.contains("error:")) return "WARN";
        if (low.startsWith("achat") || low.contains("livré") || low.contains("reçu") || low.contains("offert")
            || low.contains("confirm") || low.contains("ouvert") || low.contains("créé") || low.contains("soigné") || low.contains("activé")
            // anglais
            || low.startsWith("purchased") || low.contains("delivered") || low.contains("forged") || low.contains("created")
            || low.contains("claimed") || low.contains("gifted")) return "SUCCESS";
        return "INFO";
    }


    /**
     * Builds {"kind":"ticketform","tickets":[...]} from Tickets.listFor in that list's order, and
     * stops once 30 tickets are added; an empty list yields an empty array.
     */
    static String ticketJson(class_3222 p) {
        JsonObject root = new JsonObject();
        root.addProperty("kind", "ticketform");
        JsonArray items = new JsonArray();
        for (JsonObject ticket : Tickets.listFor(p.method_5667())) {
            items.add(ticket);
            if (items.size() >= 30) break;
        }
        root.add("tickets", items);
        return root.toString();
    }

}
