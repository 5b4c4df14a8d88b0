/*
 * Runs staff actions queued by the web panel in web_admin_ops.json on the game server. drain reads
 * the ops array and passes each object to apply. apply splits the pipe-separated cmd and hands it
 * to AdminActions under an online staff player, or to applyOffline when no staff player is found.
 * An op is dropped once it is handled, kept while it must wait, and kept with a growing fails
 * counter when it throws, until its eighth failure. The file is then rewritten through a merge, so
 * ops the site appended during the pass are not lost.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Pont site -&gt; moteur : applique en differe les actions staff du panel web
 *  ({@code web_admin_ops.json}, {@code ADM_*}). Executees sur le joueur staff en ligne,
 *  sinon via {@link #applyOffline}. */
public final class WebAdminOps {
    private static final String FILE = "web_admin_ops.json";
    private WebAdminOps() {}

    public static void drain(MinecraftServer server) {
        if (server == null) return;
        JsonObject root = JsonStore.read(FILE);
        if (!root.has("ops") || !root.get("ops").isJsonArray()) return;
        JsonArray arr = root.getAsJsonArray("ops");
        if (arr.size() == 0) return;
        List<JsonObject> keep = new ArrayList<>();
        List<JsonObject> done = new ArrayList<>();
        // seen holds deep copies taken before anything is changed, because the catch below mutates
        // failing objects by bumping fails; the final merge needs the original form to find and
        // remove the entries this pass read.
        List<JsonElement> seen = new ArrayList<>();
        boolean failed = false;
        for (JsonElement el : arr) {
            seen.add(el.deepCopy());
            // Non-object entries are skipped and never kept, so keep ends up smaller than arr and
            // the next write removes them.
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            try {
                if (apply(server, o)) done.add(o); else keep.add(o);
            } catch (Throwable t) {
                // Only thrown errors advance fails. Example: an op already at fails 7 that throws
                // again becomes 8, 8 < 8 is false, so it is dropped. A false result from apply
                // never touches the counter.
                int fails = o.has("fails") ? o.get("fails").getAsInt() : 0;
                o.addProperty("fails", fails + 1);
                failed = true;
                if (fails + 1 < 8) keep.add(o);
            }
        }
        // The file is written only when a pass failed, finished or dropped something; a pass where
        // every op asked to wait leaves the file untouched.
        if (failed || !done.isEmpty() || keep.size() != arr.size()) {
            JsonStore.update(FILE, f -> {
                JsonArray n = new JsonArray();
                for (JsonObject k : keep) n.add(k);
                // Rebuilds the array as the kept ops followed by any entry in the current file
                // that this pass did not read. Each remove consumes one equal copy from left, so
                // ops appended concurrently are carried over, even when they equal one already
                // read.
                List<JsonElement> left = new ArrayList<>(seen);
                JsonElement cur = f.get("ops");
                if (cur != null && cur.isJsonArray())
                    for (JsonElement e : cur.getAsJsonArray()) if (!left.remove(e)) n.add(e);
                f.add("ops", n);
            });
        }
    }

    /**
     * Returns true when the op is finished or should be discarded, false to keep it queued. A
     * missing or blank cmd counts as finished.
     */
    private static boolean apply(MinecraftServer server, JsonObject o) {
        String cmd = o.has("cmd") ? o.get("cmd").getAsString() : "";
        if (cmd == null || cmd.isBlank()) return true;
        // Limit -1 keeps trailing empty fields, so "ADM_KICK|Name|" yields three parts with an
        // empty reason.
        String[] parts = cmd.split("\\|", -1);
        if (parts.length == 0) return true;
        String staffUuid = o.has("staff_uuid") ? o.get("staff_uuid").getAsString() : "";
        String staffName = o.has("staff_name") ? o.get("staff_name").getAsString() : "WebStaff";

        class_3222 staff = findStaffOnline(server, staffUuid, staffName);
        if (staff == null) {
            // aucun staff connecte : seules certaines actions sont traitees hors-ligne
            return applyOffline(server, parts, staffName, staffUuid, o);
        }
        // With an online staff player, every action name goes to AdminActions.handle and the op is
        // always marked finished; anything it throws reaches drain's fail counter.
        AdminActions.handle(staff, parts);
        return true;
    }

    /** Actions staff quand aucun staff n'est en ligne. {@code false} = on garde l'action pour plus tard. */
    private static boolean applyOffline(MinecraftServer server, String[] parts, String staffName, String staffUuid,
                                        JsonObject o) {
        // Only ADM_POKEGIVE and ADM_KICK act here; the listed ADM_ prefixes are acknowledged and
        // any other name is kept.
        String action = parts[0];
        if ("ADM_POKEGIVE".equals(action)) {
            // delivre au joueur cible s'il est EN LIGNE, sinon on reessaie plus tard
            Target t = resolveOffline(arg(parts, 1));
            if (t == null) return true; // cible inconnue -> on abandonne (pas de boucle infinie)
            class_3222 target = findOnline(server, t.uuid, t.name);
            // Field 2 is the species, field 3 the level (5 when missing or not a number), and
            // field 4 an options CSV passed on unchanged.
            String species = arg(parts, 2);  int level = parseInt(arg(parts, 3), 5);  String optionsCsv = arg(parts, 4);
            if (target != null) {
                String r = AdminOps.pokeGive(target, t.uuid, t.name, species, level, optionsCsv);
                NotifyBridge.send(t.uuid, "PURCHASE", "Pokémon staff (site)", r);
                // A non-blank staffUuid is parsed for the audit entry; if parsing or logging
                // throws, the entry is logged again with a null UUID.
                try { AdminAudit.logUuid(staffUuid != null && !staffUuid.isBlank() ? UUID.fromString(staffUuid) : null, staffName, "pokegive", t.name, species + " lv" + level); } catch (Throwable a) { AdminAudit.logUuid(null, staffName, "pokegive", t.name, species + " lv" + level); }
                return true;
            }
            // The target is known but offline, so the op waits for a later pass.
            return false;
        }
        if ("ADM_KICK".equals(action)) {
            // seul un joueur EN LIGNE peut etre kick ; sinon on abandonne
            Target t = resolveOffline(arg(parts, 1));
            if (t == null) return true;
            class_3222 target = findOnline(server, t.uuid, t.name);
            if (target == null) return true;
            // The reason is rejoined from field 2 onward, so "ADM_KICK|Name|spam|flood" keeps
            // "spam|flood" intact.
            String reason = join(parts, 2);
            try {
                // The kick text is a red "Expulsé (site)" line followed by the reason, or
                // "Sanction staff" when the reason is empty.
                target.field_13987.method_52396(class_2561.method_43470("§cExpulsé (site)§f\n"
                        + (reason.isEmpty() ? "Sanction staff" : reason)));
            } catch (Throwable ignored) {}
            return true;
        }
        // Pour l'instant on ACCUSE reception sans agir pour ces actions-la.
        if (action.startsWith("ADM_BAL") || action.startsWith("ADM_WARN") || action.startsWith("ADM_MUTE")
                || action.startsWith("ADM_BAN") || action.startsWith("ADM_UNMUTE") || action.startsWith("ADM_UNBAN")
                || action.startsWith("ADM_GRADE") || action.startsWith("ADM_COINS")) {
            return true; // true = on ne reessaie pas indefiniment
        }
        // Unknown names stay queued on every pass, since only thrown errors count toward the
        // eight-failure limit.
        return false; // inconnu -> on garde l'action
    }

    /** Trouve le staff EN LIGNE (GUIDE par UUID, sinon premier MODO connecte). */
    private static class_3222 findStaffOnline(MinecraftServer server, String staffUuid, String staffName) {
        if (staffUuid != null && !staffUuid.isBlank()) {
            try {
                UUID u = UUID.fromString(staffUuid);
                for (class_3222 p : server.method_3760().method_14571())
                    if (p.method_5667().equals(u) && StaffPerms.of(p).atLeast(StaffPerms.Level.GUIDE)) return p;
            } catch (Throwable ignored) {}
        }
        for (class_3222 p : server.method_3760().method_14571())
            if (StaffPerms.of(p).atLeast(StaffPerms.Level.MODO)) return p;
        return null;
    }

    /** Trouve la CIBLE EN LIGNE (par UUID, repli par pseudo). */
    private static class_3222 findOnline(MinecraftServer server, UUID u, String name) {
        if (u != null) for (class_3222 p : server.method_3760().method_14571())
            if (p.method_5667().equals(u)) return p;
        if (name != null && !name.isBlank()) for (class_3222 p : server.method_3760().method_14571())
            if (p.method_5820().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Cible resolue. {@link #resolveOffline} accepte un pseudo connu ou un UUID. */
    private static final class Target { final UUID uuid; final String name; Target(UUID u, String n){uuid=u;name=n;} }

    /**
     * Resolves a UUID with or without dashes, then falls back to known_players.json. Blank or
     * unresolved tokens give null. Example: a 32-character dashless token is regrouped 8-4-4-4-12
     * before parsing, and a token that still fails to parse moves on to the registry.
     */
    private static Target resolveOffline(String token) {
        String tk = token == null ? "" : token.trim();
        if (tk.isEmpty()) return null;
        try {                                       // UUID direct (32 ou 36 car.)
            if (tk.length() >= 32) {
                String raw = tk.replace("-", "");
                if (raw.length() == 32) {
                    UUID u = UUID.fromString(raw.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                    return new Target(u, tk);
                }
            }
            // Reached for tokens under 32 characters or whose dash-free length is not 32; an
            // ordinary player name throws here and falls through to the registry lookup.
            UUID u = UUID.fromString(tk);
            return new Target(u, tk);
        } catch (Throwable ignored) {}
        // sinon : on cherche le pseudo dans le registre hors-ligne {"players":[{name,uuid}]} ou {uuid:name|{name:...}}
        try {
            JsonObject reg = JsonStore.read("known_players.json");
            // The array form is checked first; the name match ignores case and returns the
            // registry's own spelling.
            if (reg.has("players") && reg.get("players").isJsonArray()) for (JsonElement el : reg.getAsJsonArray("players")) {
                JsonObject pe = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
                if (pe.has("name") && pe.has("uuid") && pe.get("name").getAsString().equalsIgnoreCase(tk))
                    return new Target(UUID.fromString(pe.get("uuid").getAsString()), pe.get("name").getAsString());
            }
            // Map form: an object value is matched on its name field, or on the key when that
            // field is absent; a primitive value is matched as a name, or the key itself is
            // matched. A key that is not a valid UUID is skipped.
            for (String uuid : reg.keySet()) {
                JsonElement el = reg.get(uuid);
                if (el.isJsonObject()) {
                    String nm = el.getAsJsonObject().has("name") ? el.getAsJsonObject().get("name").getAsString() : uuid;
                    if (nm.equalsIgnoreCase(tk)) return new Target(UUID.fromString(uuid), nm);
                } else if (uuid.equalsIgnoreCase(tk) || (el.isJsonPrimitive() && el.getAsString().equalsIgnoreCase(tk))) {
                    try { return new Target(UUID.fromString(uuid), tk); } catch (Throwable e) { /* uuid non valide */ }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * An out-of-range index gives "", never null, so callers can trim and compare without null
     * checks.
     */
    private static String arg(String[] a, int i) { return (i >= 0 && i < a.length) ? a[i] : ""; }

    /** Recolle les morceaux a partir de {@code from} avec le separateur {@code |}. */
    private static String join(String[] a, int from) {
        if (from >= a.length) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < a.length; i++) { if (i > from) sb.append('|'); sb.append(a[i]); }
        return sb.toString();
    }

    /**
     * Any parse error, including a non-numeric string, returns the default d.
     */
    private static int parseInt(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return d; } }
}
