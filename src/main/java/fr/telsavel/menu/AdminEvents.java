/*
 * Keeps one global admin event and a capped history in a JSON file through JsonStore, and exposes
 * the multipliers other code reads while the event is on. state() reads the file and patches in a
 * default active object and an empty history where they are missing. active() also ends an expired
 * event by calling clear, which archives it into history. start and clear change the file only
 * inside JsonStore.update callbacks. The remaining methods assemble admin panel views from other
 * subsystems, run a boss command at an optional position, and push notices to online players
 * through NotifyBridge.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * AdminEvents — événement spécial global + suivi live. À lancer/arrêter depuis
 * le Panneau admin. Donne les MULTIPLICATEURS (Pass XP, quêtes, coins).
 * Persiste dans admin-events.json.
 *
 * État :
 *  - active   { on, name, desc, passXpMult, questMult, coinsMult, startedAt, endsAt, by }
 *  - history  [ {…, endedAt, endedBy} ]
 */
public final class AdminEvents {
    private AdminEvents() {}

    /**
     * File name passed to JsonStore for every read and update in this class.
     */
    private static final String FILE = "admin-events.json";

    /* ── lecture ── */
    public static JsonObject state() {
        // Missing or malformed sections are patched on the returned object; this method does not
        // save them itself.
        JsonObject s = JsonStore.read(FILE);
        if (!s.has("active") || !s.get("active").isJsonObject()) s.add("active", emptyActive());
        if (!s.has("history") || !s.get("history").isJsonArray()) s.add("history", new JsonArray());
        return s;
    }

    /**
     * The default means off: multipliers 1.0, times 0, and an endsAt of 0 stands for no end time.
     */
    private static JsonObject emptyActive() {
        JsonObject a = new JsonObject();
        a.addProperty("on", false);
        a.addProperty("name", "");
        a.addProperty("desc", "");
        a.addProperty("passXpMult", 1.0);
        a.addProperty("questMult", 1.0);
        a.addProperty("coinsMult", 1.0);
        a.addProperty("startedAt", 0L);
        a.addProperty("endsAt", 0L);
        a.addProperty("by", "");
        return a;
    }

    /** État "active" courant. Auto-clear s'il a expiré (endsAt dépassé). */
    public static JsonObject active() {
        // Expiry is checked lazily on each read. An event that is on, with a positive endsAt in
        // the past, is archived via clear with endedBy set to auto-expire, and the state is reread
        // so the caller gets the reset object.
        JsonObject a = state().getAsJsonObject("active");
        if (a.has("on") && a.get("on").getAsBoolean() && a.has("endsAt")) {
            long endsAt = a.get("endsAt").getAsLong();
            if (endsAt > 0 && System.currentTimeMillis() > endsAt) {
                clear("auto-expire");
                return state().getAsJsonObject("active");
            }
        }
        return a;
    }

    public static boolean isOn() {
        // Any failure while reading the state counts as off.
        try { return active().has("on") && active().get("on").getAsBoolean(); }
        catch (Throwable t) { return false; }
    }
    public static double passXpMult() {
        try {
            JsonObject a = active();
            if (!a.has("on") || !a.get("on").getAsBoolean()) return 1.0;
            // The stored multiplier is clamped again at read time, so a hand-edited 0.5 reads as
            // 1.0 and 8 reads as 5.0. An event that is off, or any exception, gives 1.0.
            double m = a.has("passXpMult") ? a.get("passXpMult").getAsDouble() : 1.0;
            // Borne de sécu : ≥ 1.0 (jamais moins que la base) et ≤ 5.0.
            return Math.max(1.0, Math.min(5.0, m));
        } catch (Throwable t) { return 1.0; }
    }
    public static double coinsMult() {
        try {
            JsonObject a = active();
            if (!a.has("on") || !a.get("on").getAsBoolean()) return 1.0;
            // Same rule as passXpMult: off or error gives 1.0, otherwise the value is clamped to
            // 1.0..5.0.
            double m = a.has("coinsMult") ? a.get("coinsMult").getAsDouble() : 1.0;
            return Math.max(1.0, Math.min(5.0, m));
        } catch (Throwable t) { return 1.0; }
    }

    /* ── actions ── */

    /** Démarre un event. Sauvegarde dans l'historique s'il y avait un event actif.
     *  @param passXpMult multiplicateur Pass XP (1.0 = normal, 2.0 = doublé)
     *  @param questMult multiplicateur quêtes
     *  @param coinsMult multiplicateur des coins
     *  @param durationMillis durée en ms (0 = illimité)
     */
    public static String start(String name, String desc, double passXpMult, double questMult, double coinsMult,
                               long durationMillis, String by) {
        // A name needs at least two non-blank characters. The name is then cut to 48 characters
        // and the description to 200.
        if (name == null || name.trim().length() < 2) return "Nom d'événement trop court.";
        String n = name.trim(); if (n.length() > 48) n = n.substring(0, 48);
        String d = desc == null ? "" : desc.trim(); if (d.length() > 200) d = d.substring(0, 200);
        // Copies are taken because n and d are reassigned above, and the update lambda can only
        // capture effectively final locals.
        String fName = n, fDesc = d;
        // Non-positive multipliers become 1.0 before clamping to 1.0..5.0, e.g. 0 → 1.0, 2.5 →
        // 2.5, 9 → 5.0.
        double fPassX = Math.max(1.0, Math.min(5.0, passXpMult <= 0 ? 1.0 : passXpMult));
        double fQuestM = Math.max(1.0, Math.min(5.0, questMult   <= 0 ? 1.0 : questMult));
        double fCoinsM = Math.max(1.0, Math.min(5.0, coinsMult   <= 0 ? 1.0 : coinsMult));
        // Negative durations become 0, which means the event has no end time.
        long fDur = Math.max(0, durationMillis);
        long now  = System.currentTimeMillis();

        // All changes happen in one update callback. A running event is archived with endedAt but,
        // unlike in clear, without endedBy.
        JsonStore.update(FILE, s -> {
            if (!s.has("history") || !s.get("history").isJsonArray()) s.add("history", new JsonArray());
            // archive l'ancien si actif
            JsonObject oldA = s.has("active") && s.get("active").isJsonObject()
                ? s.getAsJsonObject("active").deepCopy() : emptyActive();
            // deepCopy keeps the archived entry separate from the active object that is replaced
            // just below.
            if (oldA.has("on") && oldA.get("on").getAsBoolean()) {
                oldA.addProperty("endedAt", now);
                s.getAsJsonArray("history").add(oldA);
            }
            // nouvel actif
            JsonObject a = emptyActive();
            a.addProperty("on", true);
            a.addProperty("name", fName);
            a.addProperty("desc", fDesc);
            a.addProperty("passXpMult", fPassX);
            a.addProperty("questMult",  fQuestM);
            a.addProperty("coinsMult",  fCoinsM);
            a.addProperty("startedAt",  now);
            // endsAt is now plus the duration, or 0 for an unlimited event; active() ends the
            // event once the clock passes this value.
            a.addProperty("endsAt",     fDur > 0 ? now + fDur : 0L);
            a.addProperty("by", by == null ? "?" : by);
            // After this, the oldest history entries are removed from the front until at most 30
            // remain.
            s.add("active", a);
            // capping history à 30 entrées récentes
            JsonArray h = s.getAsJsonArray("history");
            while (h.size() > 30) h.remove(0);
        });
        // The message reports the clamped Pass XP value, not the raw argument.
        return "Événement « " + fName + " » lancé (×" + fPassX + " Pass XP).";
    }

    /** Arrête l'événement actif (s'il y en a un) et l'ajoute à l'historique. */
    public static String clear(String by) {
        // A one-element array lets the update lambda report back whether an event was running,
        // since a captured local cannot be reassigned.
        final boolean[] hadEvent = {false};
        JsonStore.update(FILE, s -> {
            JsonObject a = s.has("active") && s.get("active").isJsonObject()
                ? s.getAsJsonObject("active") : emptyActive();
            if (a.has("on") && a.get("on").getAsBoolean()) {
                hadEvent[0] = true;
                JsonObject archived = a.deepCopy();
                archived.addProperty("endedAt", System.currentTimeMillis());
                archived.addProperty("endedBy", by == null ? "?" : by);
                if (!s.has("history") || !s.get("history").isJsonArray()) s.add("history", new JsonArray());
                s.getAsJsonArray("history").add(archived);
            }
            // active is reset even when nothing was running, which also repairs a missing or
            // malformed active section.
            s.add("active", emptyActive());
        });
        return hadEvent[0] ? "Événement arrêté." : "Aucun événement actif.";
    }

    /* ── panneau admin enrichi ── */

    /**
     * État complet à pousser au panneau admin :
     *  - active+history de l'event
     *  - rankedQueue (file ranked live)
     *  - rankedMatches (combats ranked en cours)
     *  - hdv (vue HDV)
     */
    public static void fillPanel(JsonObject out) {
        // The event and its history come from the stored state. Every later section except the
        // ranked match count is built inside its own try, so one failing subsystem leaves the rest
        // of the panel filled.
        JsonObject s = state();
        out.add("event",        active());
        out.add("eventHistory", s.has("history") ? s.getAsJsonArray("history") : new JsonArray());
        // Live ranked
        JsonArray queue = new JsonArray();
        try {
            for (Ranked.QueueEntry e : Ranked.queueSnapshot()) {
                JsonObject q = new JsonObject();
                q.addProperty("name", e.name);
                q.addProperty("uuid", e.uuid.toString());
                q.addProperty("mode", e.mode);
                q.addProperty("since", e.since);
                // Wait time is in whole seconds since the entry's since timestamp, floored at 0 if
                // the clock reads earlier than since.
                q.addProperty("waitSec", Math.max(0, (System.currentTimeMillis() - e.since) / 1000));
                queue.add(q);
            }
        } catch (Throwable ignored) {}
        out.add("rankedQueue", queue);
        out.addProperty("rankedMatches", RankedHooks.activeCount());
        // Vue HDV
        try {
            // The HDV section falls back to an empty list and a count of 0 on any failure.
            JsonArray hdv = Auction.market("", "recent");
            out.add("hdv", hdv);
            out.addProperty("hdvCount", hdv.size());
        } catch (Throwable ignored) {
            out.add("hdv", new JsonArray());
            out.addProperty("hdvCount", 0);
        }
        // Monde courant
        out.addProperty("backend", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
        // AdminOps adds its own fields last; a failure there is ignored.
        try { AdminOps.fillOps(out); } catch (Throwable ignored) {}
    }

    /** Vue admin d'un joueur précis : pour modération rapide (panel d'un seul coup). */
    public static JsonObject playerGame(UUID uuid, String name) {
        // Each section defaults to an empty object or array when its source throws, so a failing
        // subsystem still leaves its key present.
        JsonObject out = new JsonObject();
        try {
            out.add("pass", TfBridge.battlePassView(uuid));
        } catch (Throwable t) { out.add("pass", new JsonObject()); }
        try {
            JsonObject q = Quests.state(uuid);
            JsonObject qCopy = new JsonObject();
            // Copie partielle pour la vue admin
            for (String k : new String[]{"daily", "weekly", "intro", "discover", "collect"}) {
                if (q.has(k)) qCopy.add(k, q.get(k));
            }
            if (q.has("day")) qCopy.addProperty("day", q.get("day").getAsLong());
            if (q.has("week")) qCopy.addProperty("week", q.get("week").getAsLong());
            out.add("quests", qCopy);
        } catch (Throwable t) { out.add("quests", new JsonObject()); }
        try {
            JsonObject r = new JsonObject();
            r.add("solo",   Ranked.player(uuid, "solo"));
            r.add("double", Ranked.player(uuid, "double"));
            r.addProperty("inQueue", Ranked.inQueue(uuid));
            out.add("ranked", r);
        } catch (Throwable t) { out.add("ranked", new JsonObject()); }
        try {
            out.add("kits", Kits.list(uuid));
        } catch (Throwable t) { out.add("kits", new JsonArray()); }
        out.addProperty("name", name == null ? "" : name);
        out.addProperty("uuid", uuid.toString());
        return out;
    }

    /** Spawn boss global sur le monde courant via la function boss_force. */
    public static String bossSpawn(class_3222 caller) {
        // Default spawn with no position, so bossSpawnAt runs the stock function unchanged.
        // bossSpawnAt takes the world for its message from MenuMod.WORLD, not from this field.
        JsonObject data = new JsonObject();
        data.addProperty("hasPos", false);
        data.addProperty("bossCmd", "function telsavel:exclusive/boss_force");
        data.addProperty("world", MenuMod.WORLD == null ? "any" : MenuMod.WORLD);
        return bossSpawnAt(caller, data);
    }

    /** Spawn boss/cmd à une cible + position optionnelle (depuis modal enrichi).
     *  Le `bossCmd` custom permet de cibler une autre function/boss que celle
     *  par défaut, l'admin peut faire spawn n'importe quoi sur le serveur. */
    public static String bossSpawnAt(class_3222 caller, JsonObject data) {
        if (data == null) data = new JsonObject();
        String world = MenuMod.WORLD == null ? "?" : MenuMod.WORLD;
        // A blank or absent bossCmd falls back to the stock boss function. dim defaults to
        // minecraft:overworld and is only used when a position is given.
        String bossCmd = data.has("bossCmd") && !data.get("bossCmd").getAsString().isBlank()
            ? data.get("bossCmd").getAsString().trim()
            : "function telsavel:exclusive/boss_force";
        final boolean hasPos = data.has("hasPos") && data.get("hasPos").getAsBoolean();
        String dim = data.has("dim") && !data.get("dim").getAsString().isBlank()
            ? data.get("dim").getAsString().trim() : "minecraft:overworld";
        String finalCmd;
        // With a position, the command is wrapped in execute in … positioned … run, formatted with
        // Locale.ROOT so decimals use a dot. For example x 10, y 64, z -3 gives positioned 10.000
        // 64.000 -3.000. Missing coordinates default to 0, 64, 0.
        if (hasPos) {
            double x = data.has("x") ? data.get("x").getAsDouble() : 0;
            double y = data.has("y") ? data.get("y").getAsDouble() : 64;
            double z = data.has("z") ? data.get("z").getAsDouble() : 0;
            finalCmd = String.format(java.util.Locale.ROOT,
                "execute in %s positioned %.3f %.3f %.3f run %s",
                dim, x, y, z, bossCmd);
        } else {
            finalCmd = bossCmd;
        }
        try {
            // With a player caller the command goes through PendingTp.runCmd; without one it goes
            // through runServerCmd.
            if (caller != null) {
                PendingTp.runCmd(caller, finalCmd);
            } else {
                runServerCmd(finalCmd);
            }
            return "Boss/cmd sur [" + world + "]" + (hasPos ? " @ pos" : "") + " : " + finalCmd;
        } catch (Throwable t) {
            // Failures are reported in the returned text rather than thrown.
            return "Échec boss : " + t.getMessage();
        }
    }

    /** Exécute une commande au niveau serveur (level 4) en mode anonyme. */
    public static void runServerCmd(String cmd) {
        MinecraftServer srv = MenuMod.SERVER;
        // A null server or a blank command does nothing.
        if (srv == null || cmd == null || cmd.isBlank()) return;
        try {
            srv.method_3734().method_44252(srv.method_3739().method_9206(4), cmd);
        } catch (Throwable t) {
            // If the level-4 attempt throws, the command is retried once with the unmodified
            // source, and a second failure is ignored.
            try { srv.method_3734().method_44252(srv.method_3739(), cmd); } catch (Throwable ignored) {}
        }
    }

    /** Diffuse un message à tous les joueurs en ligne (overlay NotifyBridge). */
    public static String broadcastMessage(String message, class_3222 caller) {
        // The message is trimmed, rejected when empty and cut to 240 characters.
        String msg = message == null ? "" : message.trim();
        if (msg.isEmpty()) return "Message vide.";
        if (msg.length() > 240) msg = msg.substring(0, 240);
        int n = 0;
        try {
            // Itère via le serveur global (caller peut être null si invoqué en mode anonyme).
            net.minecraft.server.MinecraftServer srv = (caller != null) ? caller.field_13995 : MenuMod.SERVER;
            if (srv == null) return "Serveur indisponible.";
            // n counts the players notified before any exception, so a failure partway through
            // returns a partial count.
            for (class_3222 op : srv.method_3760().method_14571()) {
                NotifyBridge.send(op, "WARN", "Événement", msg);
                n++;
            }
        } catch (Throwable ignored) {}
        return "Annonce → " + n + " joueur(s).";
    }

    /** Annonce l'event ACTIF aux joueurs en ligne. */
    public static String announceEvent(class_3222 caller) {
        JsonObject a = active();
        if (!a.has("on") || !a.get("on").getAsBoolean())
            return "Aucun événement actif à annoncer.";
        String nm = a.has("name") ? a.get("name").getAsString() : "Événement";
        String ds = a.has("desc") ? a.get("desc").getAsString() : "";
        // The announcement shows the stored Pass XP multiplier as saved, e.g. "Double XP — weekend
        // · Pass XP ×2.0".
        String msg = nm + (ds.isEmpty() ? "" : " — " + ds)
            + " · Pass XP ×" + (a.has("passXpMult") ? a.get("passXpMult").getAsDouble() : 1.0);
        int n = 0;
        try {
            // Players are reached through the caller's server; if that lookup or a send throws,
            // the count returned is whatever was reached before.
            for (class_3222 op : caller.field_13995.method_3760().method_14571()) {
                NotifyBridge.send(op, "WARN", "Événement", msg);
                n++;
            }
        } catch (Throwable ignored) {}
        return "Annonce event → " + n + " joueur(s).";
    }
}
