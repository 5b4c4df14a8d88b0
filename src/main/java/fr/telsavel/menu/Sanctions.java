/*
 * Records warns, mutes, bans and kicks per player UUID in the sanctions.json store, and answers
 * mute and ban checks from it. Each action method changes the player's entry inside one
 * JsonStore.update call and appends a history row through appendHistory. It then calls
 * NotifyBridge.send and AdminAudit.log and returns a French status line. historyFor merges stored
 * history, the warns list, the active mute and ban, and recent audit entries, drops rows whose
 * dedupe key repeats, and sorts them newest first. historyPage slices that list into pages.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Sanctions in-game : warnings, mutes, bans temporaires/définitifs.
 * Persistées dans `sanctions.json`.
 *
 * Chaque action ajoute une entrée dans l'historique par joueur (capé à 200).
 */
public final class Sanctions {

    private static final String FILE = "sanctions.json";
    /**
     * Upper bound both for each player's stored history array and for the rows historyFor returns.
     */
    private static final int HISTORY_CAP = 200;

    private Sanctions() {}

    /**
     * Reads the store through JsonStore.read on every call. For an unknown UUID it returns a new
     * entry with empty warns and history that is never added to the file, so changes to it are not
     * stored.
     */
    public static JsonObject get(UUID uuid) {
        JsonObject all = JsonStore.read(FILE);
        if (all.has(uuid.toString()) && all.get(uuid.toString()).isJsonObject()) return all.getAsJsonObject(uuid.toString());
        JsonObject fresh = new JsonObject();
        fresh.add("warns", new JsonArray());
        fresh.add("history", new JsonArray());
        return fresh;
    }

    /**
     * A missing until or an until of 0 means a permanent mute. A positive until in the past counts
     * as not muted: until=5000 with the clock at 6000 gives false. Expired mutes are not removed
     * from the file here.
     */
    public static boolean isMuted(UUID uuid) {
        JsonObject s = get(uuid);
        if (!s.has("mute") || !s.get("mute").isJsonObject()) return false;
        JsonObject m = s.getAsJsonObject("mute");
        long until = m.has("until") ? m.get("until").getAsLong() : 0L;
        if (until > 0 && until < System.currentTimeMillis()) return false;
        return until == 0L || until > System.currentTimeMillis();
    }

    public static String muteReason(UUID uuid) {
        JsonObject s = get(uuid);
        if (!s.has("mute") || !s.get("mute").isJsonObject()) return "";
        JsonObject m = s.getAsJsonObject("mute");
        return m.has("reason") ? m.get("reason").getAsString() : "";
    }

    /**
     * Returns null when there is no ban object or the ban has expired, and checkJoin relies on
     * that null. Otherwise it builds the text for the player, reading an until of 0 or less as
     * permanent.
     */
    public static String banMessage(UUID uuid) {
        JsonObject s = get(uuid);
        if (!s.has("ban") || !s.get("ban").isJsonObject()) return null;
        JsonObject b = s.getAsJsonObject("ban");
        long until = b.has("until") ? b.get("until").getAsLong() : 0L;
        if (until > 0 && until < System.currentTimeMillis()) return null;
        String reason = b.has("reason") ? b.get("reason").getAsString() : "Sanction";
        String by    = b.has("by") ? b.get("by").getAsString() : "?";
        if (until <= 0) return "Tu es banni définitivement.\nMotif : " + reason + "\nPar : " + by;
        return "Tu es banni jusqu'au " + new java.util.Date(until) + ".\nMotif : " + reason + "\nPar : " + by;
    }

    /* ---- Actions ---- */

    public static String warn(class_3222 staff, UUID target, String name, String reason) {
        // clip flattens line breaks and cuts to 200 characters before the reason is stored, sent
        // or logged.
        String safeReason = clip(reason, 200);
        long now = System.currentTimeMillis();
        // The warn goes into the warns list and, through appendHistory, into history with the same
        // at, by and reason. historyFor later sees two rows with one dedupe key and keeps one.
        JsonStore.update(FILE, all -> {
            JsonObject s = entry(all, target);
            JsonArray arr = s.has("warns") ? s.getAsJsonArray("warns") : new JsonArray();
            JsonObject w = new JsonObject();
            w.addProperty("at", now);
            w.addProperty("by", staff.method_5820());
            w.addProperty("byUuid", staff.method_5667().toString());
            w.addProperty("reason", safeReason);
            arr.add(w);
            s.add("warns", arr);
            appendHistory(s, "warn", now, staff, safeReason, 0L, 0L);
            // Needed because entry may return a new object that is not yet in the file.
            all.add(target.toString(), s);
        });
        NotifyBridge.send(target, "WARN", "Avertissement",
                safeReason.isEmpty() ? "Tu as reçu un avertissement." : safeReason);
        AdminAudit.log(staff, "warn", name, safeReason);
        return "Avertissement envoyé à " + name + ".";
    }

    public static String mute(class_3222 staff, UUID target, String name, String reason, long durationMs) {
        String safeReason = clip(reason, 200);
        long now = System.currentTimeMillis();
        // A durationMs of 0 or less stores until 0, the permanent marker. For example, now=1000
        // and durationMs=600000 give until=601000.
        long until = durationMs <= 0 ? 0L : now + durationMs;
        JsonStore.update(FILE, all -> {
            JsonObject s = entry(all, target);
            JsonObject m = new JsonObject();
            m.addProperty("until", until);
            m.addProperty("by", staff.method_5820());
            m.addProperty("byUuid", staff.method_5667().toString());
            m.addProperty("reason", safeReason);
            m.addProperty("at", now);
            // Replaces any earlier mute object, so only the newest mute is active and older ones
            // remain only in history.
            s.add("mute", m);
            if (!s.has("warns")) s.add("warns", new JsonArray());
            appendHistory(s, "mute", now, staff, safeReason, until, durationMs);
            all.add(target.toString(), s);
        });
        String human = until <= 0 ? "permanent" : "jusqu'à " + new java.util.Date(until);
        NotifyBridge.send(target, "DANGER", "Mute " + human,
                safeReason.isEmpty() ? "Tu es muet." : safeReason);
        AdminAudit.log(staff, "mute", name, human + " | " + safeReason);
        return "Mute " + human + " pour " + name + ".";
    }

    public static String unmute(class_3222 staff, UUID target, String name) {
        long now = System.currentTimeMillis();
        JsonStore.update(FILE, all -> {
            // With no entry for the player, nothing is written and no unmute row is added, yet the
            // notification and audit log below still run.
            if (!all.has(target.toString()) || !all.get(target.toString()).isJsonObject()) return;
            JsonObject s = all.getAsJsonObject(target.toString());
            s.remove("mute");
            appendHistory(s, "unmute", now, staff, "", 0L, 0L);
            all.add(target.toString(), s);
        });
        NotifyBridge.send(target, "SUCCESS", "Mute levé", "Tu peux à nouveau parler.");
        AdminAudit.log(staff, "unmute", name, "");
        return "Mute levé pour " + name + ".";
    }

    public static String kick(class_3222 staff, class_3222 target, String reason) {
        String safeReason = clip(reason, 200);
        long now = System.currentTimeMillis();
        UUID uuid = target.method_5667();
        String name = target.method_5820();
        // The history row and audit entry are written before the disconnect is scheduled, so they
        // stay even if it fails.
        JsonStore.update(FILE, all -> {
            JsonObject s = entry(all, uuid);
            appendHistory(s, "kick", now, staff, safeReason, 0L, 0L);
            all.add(uuid.toString(), s);
        });
        AdminAudit.log(staff, "kick", name, safeReason);
        NotifyBridge.send(target, "DANGER", "Expulsion",
                safeReason.isEmpty() ? "Tu as été expulsé." : safeReason);
        try {
            // The message is passed to field_13987.method_52396 inside a task given to
            // field_13995.execute. Errors inside that task are swallowed, so the returned text
            // only reports a failure to schedule it.
            target.field_13995.execute(() -> {
                try {
                    target.field_13987.method_52396(class_2561.method_43470("§cExpulsé§f\n"
                            + (safeReason.isEmpty() ? "Sanction staff" : safeReason)));
                } catch (Throwable ignored) {}
            });
        } catch (Throwable t) { return "Kick échoué: " + t.getMessage(); }
        return "Kick de " + name + ".";
    }

    public static String ban(class_3222 staff, UUID target, String name, String reason, long durationMs) {
        String safeReason = clip(reason, 200);
        long now = System.currentTimeMillis();
        long until = durationMs <= 0 ? 0L : now + durationMs;
        JsonStore.update(FILE, all -> {
            JsonObject s = entry(all, target);
            JsonObject b = new JsonObject();
            b.addProperty("until", until);
            b.addProperty("by", staff.method_5820());
            b.addProperty("byUuid", staff.method_5667().toString());
            b.addProperty("reason", safeReason);
            b.addProperty("at", now);
            s.add("ban", b);
            if (!s.has("warns")) s.add("warns", new JsonArray());
            appendHistory(s, "ban", now, staff, safeReason, until, durationMs);
            all.add(target.toString(), s);
        });
        String human = until <= 0 ? "définitif" : "jusqu'à " + new java.util.Date(until);
        NotifyBridge.send(target, "DANGER", "Ban " + human,
                safeReason.isEmpty() ? "Tu es banni." : safeReason);
        AdminAudit.log(staff, "ban", name, human + " | " + safeReason);
        // Si le joueur est connecté, on kick immédiatement
        MinecraftServer srv = staff.field_13995;
        if (srv != null) {
            // Scans the online list for the target UUID and stops at the first match. An offline
            // target gets no message here, but banMessage keeps reporting the ban until it is
            // lifted or expires.
            for (class_3222 online : srv.method_3760().method_14571()) {
                if (target.equals(online.method_5667())) {
                    try {
                        online.field_13987.method_52396(class_2561.method_43470("§cBanni§f\n" +
                                (safeReason.isEmpty() ? "Sanction staff" : safeReason)));
                    } catch (Throwable ignored) {}
                    break;
                }
            }
        }
        return "Ban " + human + " pour " + name + ".";
    }

    /** Débannit un joueur (efface `ban` de ses sanctions). */
    public static String unban(class_3222 staff, UUID target, String name) {
        long now = System.currentTimeMillis();
        JsonStore.update(FILE, all -> {
            // As in unmute, a missing entry means no write and no history row, while the
            // notification and audit still run.
            if (!all.has(target.toString()) || !all.get(target.toString()).isJsonObject()) return;
            JsonObject s = all.getAsJsonObject(target.toString());
            s.remove("ban");
            appendHistory(s, "unban", now, staff, "", 0L, 0L);
            all.add(target.toString(), s);
        });
        NotifyBridge.send(target, "SUCCESS", "Ban levé", "Tu peux te reconnecter.");
        AdminAudit.log(staff, "unban", name, "");
        return "Ban levé pour " + name + ".";
    }

    /** Éjecte le joueur s'il est encore banni. */
    public static void checkJoin(class_3222 p) {
        if (p == null) return;
        // A null message means no ban or an expired one. Otherwise the ban text is handed to the
        // player through the same scheduled call kick uses, with any error ignored.
        String msg = banMessage(p.method_5667());
        if (msg == null) return;
        try {
            p.field_13995.execute(() -> {
                try { p.field_13987.method_52396(class_2561.method_43470("§c" + msg)); } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /** Snapshot complet. */
    public static JsonObject all() { return JsonStore.read(FILE); }

    /* ---- Historique unifié ---- */

    /**
     * Historique des sanctions d'un joueur.
     * On mélange l'historique de `sanctions.json`, les warns et sanctions actives
     * et les entrées de sanction du journal AdminAudit.
     */
    public static JsonArray historyFor(UUID target, String targetName, int max) {
        // Clamps the row limit to 1..200: max 0 gives 1 and max 500 gives 200.
        int cap = Math.max(1, Math.min(max, HISTORY_CAP));
        List<JsonObject> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Uses get, so for an unknown player only audit rows can appear.
        JsonObject s = get(target);
        if (s.has("history") && s.get("history").isJsonArray()) {
            JsonArray h = s.getAsJsonArray("history");
            for (int i = 0; i < h.size(); i++) {
                if (h.get(i).isJsonObject()) addUnique(rows, seen, h.get(i).getAsJsonObject());
            }
        }

        // Warns et sanctions actives stockés hors de l'historique.
        if (s.has("warns") && s.get("warns").isJsonArray()) {
            JsonArray ws = s.getAsJsonArray("warns");
            for (int i = 0; i < ws.size(); i++) {
                if (!ws.get(i).isJsonObject()) continue;
                // Works on a copy so stored warns are not changed. The added type makes the key of
                // each warn match its history warn row.
                JsonObject w = ws.get(i).getAsJsonObject().deepCopy();
                if (!w.has("type")) w.addProperty("type", "warn");
                addUnique(rows, seen, w);
            }
        }
        if (s.has("mute") && s.get("mute").isJsonObject()) {
            // The active mute has the same at, by and reason as its history row, so once tagged
            // its key repeats and addUnique drops it.
            JsonObject m = s.getAsJsonObject("mute").deepCopy();
            if (!m.has("type")) m.addProperty("type", "mute");
            addUnique(rows, seen, m);
        }
        if (s.has("ban") && s.get("ban").isJsonObject()) {
            JsonObject b = s.getAsJsonObject("ban").deepCopy();
            if (!b.has("type")) b.addProperty("type", "ban");
            addUnique(rows, seen, b);
        }

        // Entrées de sanction du journal d'audit.
        String actor = targetName == null || targetName.isBlank()
                ? (target == null ? "" : target.toString()) : targetName;
        if (!actor.isEmpty()) {
            // Only the 80 most recent audit entries are checked, and only sanction actions are
            // kept. Mute and ban audit details begin with the duration text, which is removed so
            // their keys match the history rows.
            JsonArray recent = AdminAudit.recentFor(actor, 80);
            for (int i = 0; i < recent.size(); i++) {
                if (!recent.get(i).isJsonObject()) continue;
                JsonObject a = recent.get(i).getAsJsonObject();
                String act = a.has("action") ? a.get("action").getAsString().toLowerCase(java.util.Locale.ROOT) : "";
                if (!isSanctionAction(act)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("type", act);
                row.addProperty("at", a.has("at") ? a.get("at").getAsLong() : 0L);
                row.addProperty("by", a.has("actor") ? a.get("actor").getAsString() : "?");
                if (a.has("actorUuid")) row.addProperty("byUuid", a.get("actorUuid").getAsString());
                String detail = a.has("detail") ? a.get("detail").getAsString() : "";
                // For example, a mute detail of "permanent | spam" becomes "spam".
                if (("mute".equals(act) || "ban".equals(act)) && detail.contains(" | ")) {
                    detail = detail.substring(detail.indexOf(" | ") + 3);
                }
                row.addProperty("reason", detail);
                // Marks rows taken from the audit log; the flag is not part of the dedupe key.
                row.addProperty("fromAudit", true);
                addUnique(rows, seen, row);
            }
        }

        // Newest first by at; rows without at count as 0 and sort last.
        rows.sort(Comparator.comparingLong((JsonObject o) -> o.has("at") ? o.get("at").getAsLong() : 0L).reversed());
        JsonArray out = new JsonArray();
        // Keeps only the first cap rows after sorting, which are the newest.
        for (int i = 0; i < rows.size() && out.size() < cap; i++) out.add(rows.get(i));
        return out;
    }

    /** Page d'historique avec métadonnées légères. */
    public static JsonObject historyPage(UUID target, String targetName, int page, int pageSize) {
        // Page size is clamped to 5..50 and the page index to existing pages. For example, 23 rows
        // with pageSize 10 give 3 pages, and a request for page 5 becomes page 2, holding rows 20
        // to 22.
        int size = Math.max(5, Math.min(pageSize, 50));
        JsonArray all = historyFor(target, targetName, HISTORY_CAP);
        int total = all.size();
        // At least one page, so an empty history still returns page 0 with no items.
        int pages = Math.max(1, (total + size - 1) / size);
        int safePage = Math.max(0, Math.min(page, pages - 1));
        int from = safePage * size;
        int to = Math.min(total, from + size);
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) items.add(all.get(i));
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("total", total);
        out.addProperty("page", safePage);
        out.addProperty("pages", pages);
        out.addProperty("pageSize", size);
        return out;
    }

    private static boolean isSanctionAction(String type) {
        return "warn".equals(type) || "mute".equals(type) || "unmute".equals(type)
                || "ban".equals(type) || "unban".equals(type) || "kick".equals(type);
    }

    /**
     * The key joins type, at in whole seconds, the lower-cased by, and the first 40 lower-cased
     * reason characters: type warn, at 12345, by Mod, reason Spam give warn|12|mod|spam. The first
     * row with a key wins, so stored history rows, added first, take precedence over warn, mute,
     * ban and audit copies.
     */
    private static void addUnique(List<JsonObject> rows, Set<String> seen, JsonObject row) {
        if (row == null) return;
        String type = row.has("type") ? row.get("type").getAsString() : "?";
        long at = row.has("at") ? row.get("at").getAsLong() : 0L;
        String by = row.has("by") ? row.get("by").getAsString() : "";
        String reason = row.has("reason") ? row.get("reason").getAsString() : "";
        String shortReason = reason.length() > 40 ? reason.substring(0, 40) : reason;
        String key = type + "|" + (at / 1000L) + "|" + by.toLowerCase(java.util.Locale.ROOT)
                + "|" + shortReason.toLowerCase(java.util.Locale.ROOT);
        if (!seen.add(key)) return;
        rows.add(row);
    }

    /**
     * Unlike get, this works on the object passed into JsonStore.update, and a new entry must
     * still be added to all by the caller.
     */
    private static JsonObject entry(JsonObject all, UUID target) {
        if (all.has(target.toString()) && all.get(target.toString()).isJsonObject()) return all.getAsJsonObject(target.toString());
        JsonObject fresh = new JsonObject();
        fresh.add("warns", new JsonArray());
        fresh.add("history", new JsonArray());
        return fresh;
    }

    /**
     * Every row gets type, at, by, byUuid and reason. For mute and ban with no positive until or
     * duration, until and durationMs are stored as 0 and permanent is set. Warn, kick, unmute and
     * unban rows carry neither field.
     */
    private static void appendHistory(JsonObject entry, String type, long at, class_3222 by, String reason,
                                      long until, long durationMs) {
        JsonArray arr = entry.has("history") && entry.get("history").isJsonArray()
                ? entry.getAsJsonArray("history") : new JsonArray();
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("at", at);
        e.addProperty("by", by.method_5820());
        e.addProperty("byUuid", by.method_5667().toString());
        e.addProperty("reason", reason == null ? "" : reason);
        if (until > 0) e.addProperty("until", until);
        else if ("mute".equals(type) || "ban".equals(type)) {
            e.addProperty("until", 0L);
            e.addProperty("permanent", true);
        }
        if (durationMs > 0) e.addProperty("durationMs", durationMs);
        else if (("mute".equals(type) || "ban".equals(type)) && durationMs <= 0) {
            e.addProperty("durationMs", 0L);
            e.addProperty("permanent", true);
        }
        arr.add(e);
        while (arr.size() > HISTORY_CAP) arr.remove(0);
        entry.add("history", arr);
    }

    /**
     * Null becomes empty, and CR and LF become spaces before trimming: " spam\nflood " gives "spam
     * flood". The text is then cut to n characters.
     */
    private static String clip(String s, int n) {
        if (s == null) return "";
        s = s.replace('\n', ' ').replace('\r', ' ').trim();
        return s.length() > n ? s.substring(0, n) : s;
    }
}
