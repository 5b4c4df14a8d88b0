/*
 * Holds the staff operations behind the ops screen, each returning a short status string for
 * display. Server-wide switches (maintenance flag, kick message, MOTD, calendar of scheduled
 * events) live in admin-ops.json. Each change goes through JsonStore.update, while root() and the
 * readers fill in defaults only on what they return. tickCalendar runs due calendar entries
 * through fireCalendarEntry, which routes them to AdminEvents. The kit, forge, shop and Pokémon
 * actions either act on an online player through PendingTp.runCmd or reflection into Cobblemon
 * storage, or append an order to web_pending.json under the player's UUID and notify via
 * NotifyBridge.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Ops admin : chaque action écrit son état via JsonStore.
 *   maintenance / MOTD / calendrier d'events ;
 *   multiplicateur coins (shop) ; pool shop (prix) ;
 *   kit forcé (mis en file si hors-ligne), reset cooldown ;
 *   forge reset / set, talent par talent ;
 *   world cmd, kick-all ;
 *   pokemon : give/remove/edit/shiny/heal (ou file PURCHASE si hors-ligne).
 */
public final class AdminOps {

    /**
     * Name of the store file for maintenance, MOTD, kick message and calendar; shop prices,
     * pending orders and forge talents use their own files (shop.json, web_pending.json,
     * forge_talents.json).
     */
    private static final String FILE = "admin-ops.json";

    private AdminOps() {}

    // ============================================================ //
    //  État / helpers de lecture
    // ============================================================ //

    public static JsonObject root() {
        // Defaults are added only to the object returned here; nothing is written back, so the
        // stored file keeps whatever keys it already had.
        JsonObject o = JsonStore.read(FILE);
        if (!o.has("maintenance")) o.addProperty("maintenance", false);
        if (!o.has("motd")) o.addProperty("motd", "");
        if (!o.has("kickMsg")) o.addProperty("kickMsg", "Maintenance en cours — reconnecte-toi bientôt.");
        // A calendar key that is present but not an array is replaced in the returned object, so
        // callers can always use getAsJsonArray("calendar") on it.
        if (!o.has("calendar") || !o.get("calendar").isJsonArray()) o.add("calendar", new JsonArray());
        return o;
    }

    public static boolean maintenance() {
        // Any read or parse error is treated as maintenance off.
        try { return root().has("maintenance") && root().get("maintenance").getAsBoolean(); }
        catch (Throwable t) { return false; }
    }

    /* ---------------- maintenance / MOTD ---------------- */

    public static String setMaintenance(boolean on, String msg) {
        // The flag is always written, but kickMsg changes only when a non-blank message is given,
        // so turning maintenance off with no message keeps the previous kick text.
        JsonStore.update(FILE, o -> {
            o.addProperty("maintenance", on);
            if (msg != null && !msg.isBlank()) {
                String m = msg.trim();
                // The trimmed message is clipped to 120 characters, e.g. a 150-character text
                // keeps its first 120.
                o.addProperty("kickMsg", m.substring(0, Math.min(120, m.length())));
            }
        });
        return on ? "Maintenance ON." : "Maintenance OFF.";
    }

    public static String setMotd(String motd) {
        // Null becomes an empty MOTD, and after trimming an empty value means the MOTD is cleared.
        String m = motd == null ? "" : motd.trim();
        if (m.length() > 200) m = m.substring(0, 200);
        final String fm = m;
        // The clipped text is copied into the final local fm so the update lambda can capture it.
        JsonStore.update(FILE, o -> o.addProperty("motd", fm));
        return m.isEmpty() ? "MOTD effacé." : "MOTD enregistré.";
    }

    public static String motd() {
        try { return root().has("motd") ? root().get("motd").getAsString() : ""; }
        catch (Throwable t) { return ""; }
    }

    public static String kickMsg() {
        try { return root().has("kickMsg") ? root().get("kickMsg").getAsString() : "Maintenance en cours."; }
        catch (Throwable t) { return "Maintenance en cours."; }
    }

    /* ---------------- planificateur du calendrier ----------------
     * Entrée : { id, type, name, desc, at(epoch ms), durationHours, passXpMult, questMult,
     *            coinsMult, world, hasPos, x,y,z,yaw,pitch, dim, message, bossCmd, by,
     *            done:false, createdAt }
     * Le tick serveur exécute l'entrée dont `at` est passé (cf. tickCalendar()). */

    public static String calendarAdd(String title, long whenMs, double mult, String by) {
        // Builds a pass-type entry with the same keys calendarAddFull reads: 24 hours long, coin
        // and quest multipliers at 1.0, world "any".
        JsonObject e = new JsonObject();
        e.addProperty("type", "pass");
        e.addProperty("name", title == null ? "" : title);
        e.addProperty("desc", "Auto-calendrier");
        e.addProperty("at", whenMs);
        e.addProperty("durationHours", 24);
        e.addProperty("passXpMult", mult);
        e.addProperty("coinsMult", 1.0);
        e.addProperty("questMult", 1.0);
        e.addProperty("world", "any");
        e.addProperty("hasPos", false);
        e.addProperty("by", by == null ? "?" : by);
        // Passing through calendarAddFull reapplies its checks, so a title under 2 characters is
        // rejected and mult is clamped to 1.0–5.0.
        return calendarAddFull(e);
    }

    public static String calendarAddFull(JsonObject evWeb) {
        // Validation here happens before the store is touched, so a rejected event never reaches
        // admin-ops.json.
        if (evWeb == null) return "Event invalide.";
        String name = evWeb.has("name") ? evWeb.get("name").getAsString().trim() : "";
        if (name.length() < 2) return "Nom requis.";
        // Names over 64 characters are clipped rather than rejected.
        if (name.length() > 64) name = name.substring(0, 64);
        final String fname = name;
        // The type is trimmed and lower-cased with Locale.ROOT so "Pass" and "pass" match the
        // checks in fireCalendarEntry and isBoostType; a blank or missing type becomes "pass".
        String type = evWeb.has("type") ? evWeb.get("type").getAsString().trim().toLowerCase(java.util.Locale.ROOT) : "pass";
        if (type.isEmpty()) type = "pass"; // type : pass / coins / both / announce / boss / custom
        final String ftype = type;
        final JsonObject w = evWeb;
        // The id is the current time in hex followed by a random hex value from 0 to 0xFFE, so two
        // events created in the same millisecond can still differ.
        final String id = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString((int) (Math.random() * 0xFFF));
        // Only the fields listed below are copied from the input, with defaults and clamping;
        // other keys in evWeb are dropped.
        JsonStore.update(FILE, o -> {
            if (!o.has("calendar") || !o.get("calendar").isJsonArray()) o.add("calendar", new JsonArray());
            JsonObject e = new JsonObject();
            e.addProperty("id", id);
            e.addProperty("type", ftype);
            e.addProperty("name", fname);
            e.addProperty("desc", clip(str(w, "desc"), 200));
            // With no "at" the event is due immediately and fires on the next calendar tick.
            e.addProperty("at", w.has("at") ? w.get("at").getAsLong() : System.currentTimeMillis());
            // Negative durations are stored as 0; a missing value means 24 hours.
            e.addProperty("durationHours", w.has("durationHours") ? Math.max(0, w.get("durationHours").getAsLong()) : 24L);
            // Every multiplier passes through clampMult, so the stored value is always between 1.0
            // and 5.0.
            e.addProperty("passXpMult", clampMult(w.has("passXpMult") ? w.get("passXpMult").getAsDouble() : 1.0));
            e.addProperty("coinsMult", clampMult(w.has("coinsMult") ? w.get("coinsMult").getAsDouble() : 1.0));
            e.addProperty("questMult", clampMult(w.has("questMult") ? w.get("questMult").getAsDouble() : 1.0));
            String world = str(w, "world"); if (world.isEmpty()) world = "any";
            e.addProperty("world", world);
            // Coordinates are stored only when hasPos is true; then missing x and z default to 0
            // and y to 64.
            boolean hasPos = w.has("hasPos") && w.get("hasPos").getAsBoolean();
            e.addProperty("hasPos", hasPos);
            if (hasPos) {
                e.addProperty("x", w.has("x") ? w.get("x").getAsDouble() : 0.0);
                e.addProperty("y", w.has("y") ? w.get("y").getAsDouble() : 64.0);
                e.addProperty("z", w.has("z") ? w.get("z").getAsDouble() : 0.0);
                e.addProperty("yaw", w.has("yaw") ? w.get("yaw").getAsFloat() : 0f);
                e.addProperty("pitch", w.has("pitch") ? w.get("pitch").getAsFloat() : 0f);
            }
            String dim = str(w, "dim"); if (dim.isEmpty()) dim = "minecraft:overworld";
            e.addProperty("dim", dim);
            e.addProperty("message", clip(str(w, "message"), 240));
            String bc = str(w, "bossCmd"); if (bc.isEmpty()) bc = "function telsavel:exclusive/boss_force";
            e.addProperty("bossCmd", bc);
            // "by" falls back to "?" when absent or null, as in calendarAdd.
            e.addProperty("by", str(w, "by").isEmpty() ? "?" : str(w, "by"));
            e.addProperty("done", false);
            e.addProperty("createdAt", System.currentTimeMillis());
            o.getAsJsonArray("calendar").add(e);
        });
        return "Event planifié « " + fname + " » (" + ftype + ").";
    }

    public static String calendarDel(String id) {
        // A one-element array lets the update lambda report a match back to this method.
        final boolean[] hit = {false};
        JsonStore.update(FILE, o -> {
            if (!o.has("calendar") || !o.get("calendar").isJsonArray()) return;
            JsonArray arr = o.getAsJsonArray("calendar");
            // Only the first entry whose id matches is removed; the loop stops after the removal.
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).isJsonObject()
                        && id.equals(arr.get(i).getAsJsonObject().get("id").getAsString())) {
                    arr.remove(i); hit[0] = true; break;
                }
            }
        });
        return hit[0] ? "Planification supprimée." : "Introuvable.";
    }

    /**
     * Returns a new array of the stored entries in ascending order of "at", ignoring non-object
     * elements.
     */
    public static JsonArray calendarList() {
        JsonArray out = new JsonArray();
        try {
            JsonArray arr = root().getAsJsonArray("calendar");
            List<JsonObject> xs = new ArrayList<>();
            for (var el : arr) if (el.isJsonObject()) xs.add(el.getAsJsonObject());
            // Entries without "at" sort as 0 and so come first.
            xs.sort(Comparator.comparingLong(e -> e.has("at") ? e.get("at").getAsLong() : 0L));
            for (JsonObject e : xs) out.add(e);
        } catch (Throwable ignored) {}
        return out;
    }

    private static double clampMult(double in) {
        // Zero or negative input means "no boost", 1.0; anything else is clamped into 1.0–5.0,
        // e.g. 0.5 gives 1.0, 2.5 stays 2.5 and 7 gives 5.0.
        if (in <= 0) return 1.0;
        return Math.max(1.0, Math.min(5.0, in));
    }

    private static String clip(String s, int n) {
        // Null becomes empty; otherwise the text is trimmed before clipping, so n counts
        // characters after trimming.
        if (s == null) return "";
        s = s.trim();
        return s.length() > n ? s.substring(0, n) : s;
    }

    private static boolean worldMatches(String w) {
        String target = w == null ? "" : w.trim().toLowerCase(java.util.Locale.ROOT);
        // An empty target or one of "any", "global" or "*" (any case) matches every backend.
        if (target.isEmpty() || "any".equals(target) || "global".equals(target) || "*".equals(target)) return true;
        // Otherwise the target must equal MenuMod.WORLD ignoring case; with WORLD null only the
        // wildcard targets match.
        String here = MenuMod.WORLD == null ? "" : MenuMod.WORLD.toLowerCase(java.util.Locale.ROOT);
        return target.equals(here);
    }

    private static boolean isBoostType(String t) {
        // Boost types are the ones tickCalendar fires on every backend regardless of world;
        // announce, boss and unknown types are not boosts.
        return "pass".equals(t) || "coins".equals(t) || "both".equals(t) || "custom".equals(t);
    }

    /** Active immédiatement une entrée du calendrier selon son type (pass / coins /
      * both / custom / announce / boss). Appelé depuis le tick à l'échéance. */
    public static String fireCalendarEntry(JsonObject e, net.minecraft.class_3222 admin) {
        if (e == null) return "Event vide.";
        String type = e.has("type") ? e.get("type").getAsString().toLowerCase(java.util.Locale.ROOT) : "pass";
        String name = e.has("name") ? e.get("name").getAsString() : "Event";
        String desc = e.has("desc") ? e.get("desc").getAsString() : "";
        // Hours are converted to milliseconds and floored at 0, e.g. 24 hours gives 24 × 3,600,000
        // = 86,400,000 ms.
        long ms = Math.max(0, e.has("durationHours") ? e.get("durationHours").getAsLong() : 24L) * 3600_000L;
        double pxm = e.has("passXpMult") ? e.get("passXpMult").getAsDouble() : 1.0;
        double cm = e.has("coinsMult") ? e.get("coinsMult").getAsDouble() : 1.0;
        double qm = e.has("questMult") ? e.get("questMult").getAsDouble() : 1.0;
        String by = e.has("by") ? e.get("by").getAsString() : "calendar";
        // A pass event sends the pass-XP and quest multipliers with the coin slot fixed at 1.0;
        // coins does the reverse with only cm.
        if ("pass".equals(type))
            return AdminEvents.start(name, desc.isEmpty() ? "Pass XP boost" : desc, pxm, qm, 1.0, ms, by);
        if ("coins".equals(type))
            return AdminEvents.start(name, desc.isEmpty() ? "Coins shop boost" : desc, 1.0, 1.0, cm, ms, by);
        // Both and custom send all three stored multipliers.
        if ("both".equals(type) || "custom".equals(type))
            return AdminEvents.start(name, desc.isEmpty() ? "Event combiné" : desc, pxm, qm, cm, ms, by);
        // Announce prefers a non-blank message field; otherwise it builds "name — desc", or the
        // name alone when desc is empty.
        if ("announce".equals(type))
            return AdminEvents.broadcastMessage(e.has("message") && !e.get("message").getAsString().isBlank()
                    ? e.get("message").getAsString() : (name + (desc.isEmpty() ? "" : " — " + desc)), admin);
        // admin may be null here, because tickCalendar calls this method with no player.
        if ("boss".equals(type))
            return AdminEvents.bossSpawnAt(admin, e);
        // Any other type is started like a combined boost, but with the raw desc and no default
        // text.
        return AdminEvents.start(name, desc, pxm, qm, cm, ms, by);
    }

    /** Appelé du tick SERVEUR : pour chaque entrée calendrier due & non "done", EXÉCUTE
      * l'event et marque done=true, firedAt, firedOn. Les boosts se déclenchent partout ;
      * les autres types seulement si leur `world` correspond au monde courant. */
    public static void tickCalendar() {
        // The timestamp is taken once, so every entry in this pass is compared against, and
        // stamped with, the same time.
        final long now = System.currentTimeMillis();
        try {
            JsonObject o = root();
            if (!o.has("calendar") || !o.get("calendar").isJsonArray()) return;
            final JsonArray arr = o.getAsJsonArray("calendar");
            final List<JsonObject> fired = new ArrayList<>();
            boolean changed = false;
            for (int i = 0; i < arr.size(); i++) {
                if (!arr.get(i).isJsonObject()) continue;
                JsonObject e = arr.get(i).getAsJsonObject();
                // Entries already done are skipped, so each entry fires at most once per stored
                // file state.
                if (e.has("done") && e.get("done").getAsBoolean()) continue;
                long at = e.has("at") ? e.get("at").getAsLong() : 0L;
                // An "at" of 0 or less never fires; a future value waits for a later tick.
                if (at <= 0 || at > now) continue; // pas encore dû
                String type = e.has("type") ? e.get("type").getAsString().toLowerCase(java.util.Locale.ROOT) : "pass";
                String world = e.has("world") ? e.get("world").getAsString() : "any";
                // A non-boost entry for another world is left undone so the backend whose WORLD
                // matches can fire it.
                if (!isBoostType(type) && !worldMatches(world)) continue;
                // The copy is taken before done, firedAt and firedOn are set, so it still equals
                // the stored entry that later gets marked.
                fired.add(e.deepCopy());
                // A failure while firing is swallowed and the entry is still marked done below, so
                // it is not retried.
                try { fireCalendarEntry(e, null); } catch (Throwable ignored) {}
                // These marks only change the object read by root(); the lasting change is made in
                // the JsonStore.update below.
                e.addProperty("done", true);
                e.addProperty("firedAt", now);
                e.addProperty("firedOn", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
                changed = true;
            }
            // The file is rewritten only when at least one entry fired. Only the fired entries are
            // marked done in the stored file, so other changes made meanwhile are kept.
            if (changed) {
                final String firedOn = MenuMod.WORLD == null ? "?" : MenuMod.WORLD;
                JsonStore.update(FILE, s -> {
                    if (!s.has("calendar") || !s.get("calendar").isJsonArray()) return;
                    for (var el : s.getAsJsonArray("calendar")) {
                        // Gson's JsonObject.equals compares members, so contains finds stored
                        // entries whose content matches a fired copy exactly; an entry edited in
                        // between no longer matches and stays undone.
                        if (!el.isJsonObject() || !fired.contains(el.getAsJsonObject())) continue;
                        JsonObject je = el.getAsJsonObject();
                        je.addProperty("done", true);
                        je.addProperty("firedAt", now);
                        je.addProperty("firedOn", firedOn);
                    }
                });
            }
        } catch (Throwable ignored) {}
    }

    /** Remplit l'écran ops (état + listes). */
    public static void fillOps(JsonObject root) {
        // The parameter named root is the response object being filled, separate from the root()
        // method called here.
        root();
        root.addProperty("maintenance", maintenance());
        root.addProperty("motd", motd());
        root.addProperty("kickMsg", kickMsg());
        root.add("calendar", calendarList());
        root.addProperty("backend", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
        JsonArray worlds = new JsonArray();
        // Fixed lists of world and dimension ids for the screen's pickers; they are not read from
        // the server.
        for (String w : new String[]{"any", "lobby", "world1", "world2", "world3"}) worlds.add(w);
        root.add("knownWorlds", worlds);
        JsonArray dims = new JsonArray();
        for (String d : new String[]{
                "minecraft:overworld",
                "minecraft:the_nether",
                "minecraft:the_end",
                "cobblemon:dynamic_0"}) dims.add(d);
        root.add("knownDims", dims);
        // Multiplicateur coins actuel (AdminEvents)
        try { root.addProperty("coinsMult", AdminEvents.coinsMult()); } catch (Throwable t) { root.addProperty("coinsMult", 1.0); }
        // Pool shop complet (chaque offre expose id/label/cat/prix/type/data)
        JsonArray shop = new JsonArray();
        try {
            // An empty filter is passed to Shop.filtered, and each offer is reduced to six fields
            // with missing text as "" and a missing price as 0.
            for (var el : Shop.filtered("")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject(), x = new JsonObject();
                x.addProperty("id", str(o, "id"));
                x.addProperty("label", str(o, "label"));
                x.addProperty("cat", str(o, "cat"));
                x.addProperty("price", o.has("price") ? o.get("price").getAsLong() : 0L);
                x.addProperty("type", str(o, "type"));
                x.addProperty("data", str(o, "data"));
                shop.add(x);
            }
        } catch (Throwable ignored) {}
        root.add("shopOffers", shop);
    }

    /* ---------------- shop : prix & pool ---------------- */

    public static String shopSetPrice(String offerId, long price) {
        if (offerId == null || offerId.isBlank()) return "Offer id requis.";
        // The price is clamped to 0–1,000,000, e.g. -5 is stored as 0 and 2,000,000 as 1,000,000.
        final long fp = Math.max(0, Math.min(1_000_000, price));
        final boolean[] hit = {false};
        // Only the first offer whose id equals offerId is changed; without an offers array the
        // result is "Offre introuvable."
        JsonStore.update("shop.json", o -> {
            if (!o.has("offers") || !o.get("offers").isJsonArray()) return;
            for (var el : o.getAsJsonArray("offers")) {
                if (!el.isJsonObject()) continue;
                JsonObject off = el.getAsJsonObject();
                String id = off.has("id") ? off.get("id").getAsString() : "";
                if (offerId.equals(id)) { off.addProperty("price", fp); hit[0] = true; break; }
            }
        });
        return hit[0] ? "Prix " + offerId + " → " + fp + "P" : "Offre introuvable.";
    }

    /* ---------------- kits : FORCE ---------------- */

    /** Kit forcé : si la cible est en ligne, claim immédiat ; sinon les commandes du kit
      * sont mises en file pour la connexion. */
    public static String kitForce(net.minecraft.class_3222 admin, java.util.UUID who, String name, String kitId) {
        net.minecraft.class_3222 online = null;
        try {
            // Looks up the target by UUID among the players returned by
            // field_13995.method_3760().method_14571(); a lookup error leaves it treated as
            // offline.
            for (var p : admin.field_13995.method_3760().method_14571())
                if (who.equals(p.method_5667())) { online = p; break; }
        } catch (Throwable ignored) {}
        // reset cooldown local pour forcer (si le kit gère un cooldown).
        Profiles.setKitCooldown(who, kitId, 0L);
        // When online the cooldown was just reset to 0, so Kits.claim is not blocked by a running
        // cooldown, and its own result is returned.
        if (online != null) {
            return "Kit " + kitId + " → " + name + " : " + Kits.claim(online, kitId);
        }
        // Hors-ligne : on récupère les commandes du kit (selon le grade) puis on les enfile
        // comme commandes (type kitcmd) dans web_pending, à exécuter à la connexion.
        final String[] cmds = Kits.cmdsOf(who, kitId);
        // When the kit cannot be resolved the cooldown stays at the 0 set above.
        if (cmds == null) return "Kit inconnu ou grade insuffisant.";
        final String key = who.toString();
        // Each kit command becomes its own kitcmd order appended to the player's list; existing
        // orders are kept.
        JsonStore.update("web_pending.json", o -> {
            JsonArray list = o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < cmds.length; i++) {
                JsonObject j = new JsonObject();
                // The loop index in the order id keeps ids distinct among commands queued in the
                // same millisecond.
                j.addProperty("orderId", "kitforce_" + kitId + "_" + now + "_" + i);
                j.addProperty("label", "Kit " + kitId);
                j.addProperty("type", "kitcmd");
                j.addProperty("data", cmds[i]);
                j.addProperty("extra", 0);
                j.addProperty("at", now);
                list.add(j);
            }
            o.add(key, list);
        });
        // The queued kit starts its cooldown now, as if it had been claimed, using the kit's
        // cooldown length for this player.
        Profiles.setKitCooldown(who, kitId, System.currentTimeMillis() + Kits.cooldownMsOf(who, kitId));
        NotifyBridge.send(who, "PURCHASE", "Kit en file", "Kit " + kitId + " (à la connexion)");
        return "Kit " + kitId + " mis en file (hors-ligne) → " + name;
    }

    public static String kitResetCd(java.util.UUID who, String kitId) {
        // Setting the cooldown end to 0 lets the next claim through.
        Profiles.setKitCooldown(who, kitId, 0L);
        return "Cooldown " + kitId + " reset.";
    }

    /* ---------------- forge : reset / set ---------------- */

    public static String forgeReset(java.util.UUID who) {
        // Removing the player's whole entry clears every talent at once.
        JsonStore.update("forge_talents.json", o -> o.remove(who.toString()));
        return "Talents forge reset.";
    }

    public static String forgeSet(java.util.UUID who, String talent, int rank) {
        // Ranks are clamped to 0–99, e.g. 150 is stored as 99.
        final int r = Math.max(0, Math.min(99, rank));
        JsonStore.update("forge_talents.json", o -> {
            // Creates the player's talent object when missing, then sets or replaces the single
            // named talent.
            JsonObject t = o.has(who.toString()) && o.get(who.toString()).isJsonObject()
                    ? o.getAsJsonObject(who.toString()) : new JsonObject();
            t.addProperty(talent, r);
            o.add(who.toString(), t);
        });
        return "Talent " + talent + " → " + r;
    }

    public static JsonObject forgeOf(java.util.UUID who) {
        JsonObject root = JsonStore.read("forge_talents.json");
        if (root.has(who.toString()) && root.get(who.toString()).isJsonObject())
            return root.getAsJsonObject(who.toString()).deepCopy();
        return new JsonObject();
    }

    /* ---------------- world cmd (command block) ---------------- */

    /** Commande commandBlock : exécute la commande dans le monde courant
      * via PendingTp.runCmd. */
    public static String worldCmd(net.minecraft.class_3222 admin, String cmd) {
        // With no player or an empty command nothing is run.
        if (admin == null || cmd == null || cmd.isBlank()) return "Commande vide.";
        PendingTp.runCmd(admin, cmd);
        return "Cmd : " + cmd;
    }

    /* ---------------- kick-all ---------------- */

    public static String kickAll(net.minecraft.class_3222 admin, String reason) {
        // A blank reason becomes "Kick staff"; any "|" becomes "/" before the text goes into the
        // kick command.
        String r = (reason == null || reason.isBlank()) ? "Kick staff" : reason.trim().replace("|", "/");
        int n = 0;
        try {
            // The online list is copied so the loop walks a fixed snapshot while kick commands
            // run.
            var list = new java.util.ArrayList<>(admin.field_13995.method_3760().method_14571());
            for (var p : list) {
                // Ne jamais kicker l'auteur de l'action : un staff peut kick-all sans être éjecté.
                if (p.method_5667().equals(admin.method_5667())) continue;
                // The count reflects kick commands issued, not confirmed disconnects.
                PendingTp.runCmd(admin, "kick " + p.method_5820() + " " + r, 3);
                n++;
            }
        } catch (Throwable t) { return "Échec kick-all : " + t.getMessage(); }
        // If an exception stops the loop, the failure text is returned instead, even when some
        // kicks were already issued.
        return "Kick " + n + " joueur(s).";
    }

    /* ---------------- pokémon : give / remove / edit / shiny ---------------- */

    public static String pokeHeal(net.minecraft.class_3222 admin, String name) {
        // Only online players found by name are handled; nothing is queued for offline ones.
        net.minecraft.class_3222 t = find(admin, name);
        if (t == null) return "Hors-ligne.";
        // Both commands are run through PendingTp.runCmd with the target as the player argument.
        PendingTp.runCmd(t, "pokeheal @s");
        PendingTp.runCmd(t, "heal " + t.method_5820());
        return "Party + joueur soignés.";
    }

    /** Cadeau shiny : pokegive <name> <espèce> level=<lvl> shiny=yes, ou mise en file si hors-ligne. */
    public static String pokeGiveShiny(net.minecraft.class_3222 admin, java.util.UUID target, String name, String species, int lvl) {
        String sp = species == null ? "" : species.trim();
        // An optional "cobblemon:" prefix is removed so the bare species goes into the command.
        if (sp.startsWith("cobblemon:")) sp = sp.substring("cobblemon:".length());
        if (sp.isEmpty()) return "Espèce requise.";
        // The level is clamped to 1–100; e.g. species "abc" at level 150 gives data "abc level=100
        // shiny=yes".
        int level = Math.max(1, Math.min(100, lvl));
        String data = sp + " level=" + level + " shiny=yes";
        net.minecraft.class_3222 t = find(admin, name);
        // If the name lookup fails, the UUID is tried against the online players.
        if (t == null && target != null) {
            try { for (var p : admin.field_13995.method_3760().method_14571())
                if (target.equals(p.method_5667())) { t = p; break; } } catch (Throwable ignored) {}
        }
        if (t != null) {
            PendingTp.runCmd(t, "pokegive " + t.method_5820() + " " + data);
            return "Shiny " + sp + " nv." + level + " → " + name;
        }
        // Queuing needs the UUID as the key in web_pending.json, so without it nothing is stored.
        if (target == null) return "Hors-ligne (UUID manquant).";
        String key = target.toString();
        final String label = "Shiny " + sp + " Nv." + level;
        // The gift is appended as a "poke" order holding the same data string and the level in
        // "extra".
        JsonStore.update("web_pending.json", o -> {
            JsonArray list = o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
            JsonObject j = new JsonObject();
            j.addProperty("orderId", "staff_shiny_" + System.currentTimeMillis());
            j.addProperty("label", label);
            j.addProperty("type", "poke");
            j.addProperty("data", data);
            j.addProperty("extra", level);
            j.addProperty("at", System.currentTimeMillis());
            list.add(j);
            o.add(key, list);
        });
        NotifyBridge.send(target, "PURCHASE", "Shiny en file", label + " (à la connexion)");
        return "Shiny mis en file (hors-ligne) : " + label;
    }

    public static String pokeEdit(net.minecraft.class_3222 admin, String name, String field, String value) {
        net.minecraft.class_3222 t = find(admin, name);
        // The name lookup covers online players only; every edit targets party slot 0.
        if (t == null) return "Hors-ligne (edit slot 0 party).";
        String f = field == null ? "" : field.trim().toLowerCase(java.util.Locale.ROOT);
        String v = value == null ? "" : value.trim();
        if (f.isEmpty() || v.isEmpty()) return "Champ + valeur requis.";
        // pokemodify <joueur> <slot> <champs>.
        if ("nature".equals(f)) {
            PendingTp.runCmd(t, "pokemodify " + t.method_5820() + " 0 nature=" + v);
            return "Nature slot0 → " + v;
        }
        if ("ivs".equals(f) || "iv".equals(f)) {
            PendingTp.runCmd(t, "pokemodify " + t.method_5820() + " 0 ivs=" + v);
            return "IVs slot0 → " + v;
        }
        if ("level".equals(f) || "lvl".equals(f)) {
            PendingTp.runCmd(t, "pokemodify " + t.method_5820() + " 0 level=" + v);
            return "Level slot0 → " + v;
        }
        PendingTp.runCmd(t, "pokemodify " + t.method_5820() + " 0 " + f + "=" + v);
        return "Edit " + f + "=" + v;
    }

    /** Retire un Pokémon de l'équipe/PC du joueur. Le joueur peut être hors-ligne :
      * le store Cobblemon est accessible côté serveur via UUID. */
    public static String pokeRemove(net.minecraft.class_3222 admin, java.util.UUID target, String name, String storeRaw, String pokeUuidRaw) {
        // The store is reached by UUID, so this check comes before anything else.
        if (target == null) return "UUID joueur manquant.";
        java.util.UUID pokeUuid;
        // A malformed or missing Pokémon UUID is rejected before any store is touched.
        try { pokeUuid = java.util.UUID.fromString(pokeUuidRaw == null ? "" : pokeUuidRaw.trim()); }
        catch (Exception e) { return "UUID Pokémon invalide."; }
        // equipe, team and inventory mean party; box and boxes mean pc; anything else is rejected,
        // whereas pokeGive falls back to party.
        String store = storeRaw == null ? "party" : storeRaw.trim().toLowerCase(java.util.Locale.ROOT);
        if ("equipe".equals(store) || "team".equals(store) || "inventory".equals(store)) store = "party";
        if ("box".equals(store) || "boxes".equals(store)) store = "pc";
        if (!"party".equals(store) && !"pc".equals(store)) return "Store invalide (party|pc).";
        try {
            var server = admin.field_13995;
            var access = server.method_30611();
            Object storeObj = cobbleStore(target, access, store);
            if (storeObj == null) return "Store Cobblemon indisponible.";
            // get(UUID) is called by reflection; a null result means the Pokémon is not in this
            // store.
            Object pokemon = storeObj.getClass().getMethod("get", java.util.UUID.class).invoke(storeObj, pokeUuid);
            // When not found, the other store is searched and, on a hit, becomes the store used
            // for removal and messages.
            if (pokemon == null) {
                String alt = "party".equals(store) ? "pc" : "party";
                Object altStore = cobbleStore(target, access, alt);
                if (altStore != null) {
                    pokemon = altStore.getClass().getMethod("get", java.util.UUID.class).invoke(altStore, pokeUuid);
                    if (pokemon != null) {
                        storeObj = altStore;
                        store = alt;
                    }
                }
            }
            if (pokemon == null) return "Pokémon introuvable dans " + store + ".";
            String label = pokeLabel(pokemon);
            Object removed = null;
            boolean ok = false;
            // remove(Pokemon) est trouvée par scan des méthodes ; un retour Boolean false
            // signale l'échec, tout autre retour vaut succès.
            try {
                // The first public remove method taking one parameter whose type name ends in
                // ".Pokemon" is used.
                for (java.lang.reflect.Method m : storeObj.getClass().getMethods()) {
                    if (!"remove".equals(m.getName()) || m.getParameterCount() != 1) continue;
                    Class<?> paramType = m.getParameterTypes()[0];
                    if (!paramType.getName().endsWith(".Pokemon")) continue;
                    removed = m.invoke(storeObj, pokemon);
                    // A Boolean false means failure; any other result, including null from a void
                    // method, counts as success.
                    ok = !(removed instanceof Boolean) || (Boolean) removed;
                    break;
                }
            } catch (Throwable t) { return "Échec remove : " + t.getMessage(); }
            // ok stays false when no matching remove method exists, so that case is also reported
            // as a failed removal.
            if (!ok) return "Échec retrait (" + store + ").";
            net.minecraft.class_3222 online = findByUuid(server, target);
            if (online != null) {
                // When the owner is online, sendTo is called on the store by reflection; errors
                // there are ignored, since the removal has already happened.
                try { storeObj.getClass().getMethod("sendTo", net.minecraft.class_3222.class).invoke(storeObj, online); }
                catch (Throwable ignored) {}
                NotifyBridge.send(online, "INFO", "Pokémon retiré", label + " (" + store + ")");
            } else {
                NotifyBridge.send(target, "INFO", "Pokémon retiré", label + " (" + store + ", hors-ligne)");
            }
            return "Retiré de " + store + " : " + label + " → " + name;
        } catch (Throwable t) {
            // Exceptions without a message are reported by their class name.
            return "Échec poke remove : " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        }
    }

    /** Staff give Pokémon. Le joueur peut être hors-ligne : s'il n'est pas
      * sur le world courant, on crée directement le Pokémon dans le store Cobblemon
      * via UUID. Le store est explicite : party/equipe ou pc/box. */
    public static String pokeGive(net.minecraft.class_3222 admin, java.util.UUID target, String name, String speciesRaw, int lvl, String storeRaw) {
        // The species is lower-cased with spaces turned into underscores, e.g. "Abc Def" becomes
        // "abc_def".
        String species = speciesRaw == null ? "" : speciesRaw.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
        if (species.startsWith("cobblemon:")) species = species.substring("cobblemon:".length());
        if (species.isEmpty()) return "Espèce requise.";
        int level = Math.max(1, Math.min(100, lvl));
        String store = storeRaw == null ? "party" : storeRaw.trim().toLowerCase(java.util.Locale.ROOT);
        if ("equipe".equals(store) || "team".equals(store)) store = "party";
        if ("box".equals(store) || "boxes".equals(store)) store = "pc";
        // Any unrecognised store name falls back to party.
        if (!"party".equals(store) && !"pc".equals(store)) store = "party";
        String data = species + " level=" + level;
        // The online player is looked up by UUID first, then by name.
        net.minecraft.class_3222 online = findByUuid(admin.field_13995, target);
        if (online == null) online = find(admin, name);
        // An online party give uses the pokegive command; pc gives, and party gives for offline
        // players, take the reflection path below.
        if ("party".equals(store) && online != null) {
            PendingTp.runCmd(online, "pokegive " + online.method_5820() + " " + data);
            NotifyBridge.send(online, "PURCHASE", "Pokémon reçu", species + " Nv." + level);
            return "Pokegive party " + species + " lv" + level + " → " + name;
        }
        // Offline or pc gives need the UUID to reach the Cobblemon store.
        if (target == null) return "UUID joueur manquant.";
        try {
            Object storeObj = cobbleStore(target, admin.field_13995.method_30611(), store);
            if (storeObj == null) {
                // A party store that cannot be loaded is turned into a queued order; a missing pc
                // store is reported as an error.
                if ("party".equals(store)) {
                    enqueuePokePending(target, data, species + " Nv." + level, level);
                    return "Pokegive mis en file (hors-ligne) : " + species;
                }
                return "Store " + store + " indisponible.";
            }
            // The Pokémon is built by parsing the same "species level=N" string through
            // PokemonProperties.Companion.parse.
            Class<?> propsCls = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            Object companion = propsCls.getField("Companion").get(null);
            Object props = companion.getClass().getMethod("parse", String.class).invoke(companion, data);
            Object pokemon;
            // create() with no arguments is tried first; the create(class_3222) overload is tried
            // only when the player is online, otherwise the original error is rethrown.
            try {
                pokemon = props.getClass().getMethod("create").invoke(props);
            } catch (Throwable noNoArg) {
                if (online == null) throw noNoArg;
                pokemon = props.getClass().getMethod("create", net.minecraft.class_3222.class).invoke(props, online);
            }
            if (pokemon == null) return "Création Pokémon échouée.";
            // add returns a Boolean; false means the store refused, e.g. a full party.
            Boolean ok = (Boolean) storeObj.getClass().getMethod("add", Class.forName("com.cobblemon.mod.common.pokemon.Pokemon")).invoke(storeObj, pokemon);
            if (ok != null && !ok) return "Store " + store + " plein / refus.";
            if (online != null) {
                try { storeObj.getClass().getMethod("sendTo", net.minecraft.class_3222.class).invoke(storeObj, online); } catch (Throwable ignored) {}
                NotifyBridge.send(online, "PURCHASE", "Pokémon reçu", species + " Nv." + level + " (" + store + ")");
            } else {
                NotifyBridge.send(target, "PURCHASE", "Pokémon ajouté", species + " Nv." + level + " → " + store + " (hors-ligne)");
            }
            return "Give " + store + " " + species + " lv" + level + " → " + name + (online == null ? " (hors-ligne)" : "");
        } catch (Throwable t) {
            // Any failure in the reflection path still queues a party give as an order; pc
            // failures are reported with their message.
            if ("party".equals(store)) {
                enqueuePokePending(target, data, species + " Nv." + level, level);
                return "Pokegive mis en file (hors-ligne) : " + species;
            }
            return "Échec give " + store + " : " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        }
    }

    /**
     * Appends one "poke" order to the player's list in web_pending.json and notifies them; used by
     * pokeGive when the store path is unavailable or fails.
     */
    private static void enqueuePokePending(java.util.UUID target, String data, String label, int level) {
        final String key = target.toString();
        JsonStore.update("web_pending.json", o -> {
            JsonArray list = o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
            JsonObject j = new JsonObject();
            // The order id has millisecond precision only; the order is appended after any
            // existing ones.
            j.addProperty("orderId", "staff_poke_" + System.currentTimeMillis());
            j.addProperty("label", label);
            j.addProperty("type", "poke");
            j.addProperty("data", data);
            j.addProperty("extra", level);
            j.addProperty("at", System.currentTimeMillis());
            list.add(j);
            o.add(key, list);
        });
        NotifyBridge.send(target, "PURCHASE", "Pokémon en file", label + " (à la connexion)");
    }

    /**
     * Reaches Cobblemon.INSTANCE.getStorage() by reflection and asks for the PC or party of the
     * UUID, passing access as a class_5455; lookup errors propagate to the caller's catch.
     */
    private static Object cobbleStore(java.util.UUID target, Object access, String store) throws Exception {
        Class<?> cobblemonCls = Class.forName("com.cobblemon.mod.common.Cobblemon");
        Object cobblemon = cobblemonCls.getField("INSTANCE").get(null);
        Object storage = cobblemon.getClass().getMethod("getStorage").invoke(cobblemon);
        // Any store other than "pc" resolves to the party.
        String method = "pc".equals(store) ? "getPC" : "getParty";
        return storage.getClass().getMethod(method, java.util.UUID.class, Class.forName("net.minecraft.class_5455"))
                .invoke(storage, target, access);
    }

    /**
     * Builds "name Nv.level" from getSpecies().getName() and getLevel(); falls back to the Pokémon
     * UUID text, then to "?".
     */
    private static String pokeLabel(Object pokemon) {
        try {
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            Object name = species.getClass().getMethod("getName").invoke(species);
            Object level = pokemon.getClass().getMethod("getLevel").invoke(pokemon);
            return name + " Nv." + ((Number) level).intValue();
        } catch (Throwable t) {
            try { return String.valueOf(pokemon.getClass().getMethod("getUuid").invoke(pokemon)); }
            catch (Throwable ignored) { return "?"; }
        }
    }

    /**
     * Returns the online player whose UUID equals target, or null when absent, when either
     * argument is null, or on a lookup error.
     */
    private static net.minecraft.class_3222 findByUuid(net.minecraft.server.MinecraftServer server, java.util.UUID target) {
        if (server == null || target == null) return null;
        try {
            for (var p : server.method_3760().method_14571())
                if (target.equals(p.method_5667())) return p;
        } catch (Throwable ignored) {}
        return null;
    }

    // ---------------- helpers ----------------

    private static net.minecraft.class_3222 find(net.minecraft.class_3222 admin, String name) {
        // The first online player whose method_5820 name equals name ignoring case is returned;
        // null name or admin gives null.
        if (admin == null || name == null) return null;
        try { for (var p : admin.field_13995.method_3760().method_14571())
            if (p.method_5820().equalsIgnoreCase(name)) return p; } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Missing keys and JSON null both read as ""; values that cannot be read as a string come back
     * as their JSON text.
     */
    private static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        try { return o.get(k).getAsString(); }
        catch (Exception e) { return String.valueOf(o.get(k)); }
    }
}
