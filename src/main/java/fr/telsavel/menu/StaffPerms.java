/*
 * Resolves staff ranks from the shared staff.json and edits that file. Lookups call
 * reloadIfNeeded, which refills two static maps, one keyed by uuid and one by lower-cased name,
 * whenever the file's mtime changes. reload first collapses duplicate uuids to their highest role
 * and writes the file back if it changed anything. of adds operator fallbacks on top of the file,
 * while the listedOf variants use the file alone. add and remove re-read the file, rewrite it
 * whole and then reload, so the maps match disk afterwards.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

/**
 * Staff ranks read from the shared staff.json.
 *
 * Accepts json arrays of strings ["name"] or objects {"name","uuid"}. Fast path:
 * cached on the file mtime and re-read only when it changes.
 */
public final class StaffPerms {

    public enum Level {
        /**
         * atLeast compares only the number, so GUIDE and DESIGNER pass for each other, as do MODO
         * and ADMIN. DEV, at 4, passes every check.
         */
        NONE(0), GUIDE(1), DESIGNER(1), MODO(2), ADMIN(2), FOUNDER(3), DEV(4);

        public final int rank;

        Level(int rank) { this.rank = rank; }

        public boolean atLeast(Level level) {
            return rank >= level.rank;
        }
    }

    private static final Path CONFIG = Path.of("/home/cobblemon/shared/chatbadge/staff.json");
    /**
     * Filled only by loadArr. In every lookup, a uuid match here is taken before BY_NAME is tried.
     */
    private static final Map<UUID, Level> BY_UUID = new HashMap<>();
    private static final Map<String, Level> BY_NAME = new HashMap<>();
    /**
     * A value of -1 means nothing has been read yet. It is reset to -1 after each edit, so the
     * next reloadIfNeeded reads the file again.
     */
    private static long lastMtime = -1;

    private StaffPerms() {}

    /** Re-reads only when the file changed or nothing is loaded. */
    public static synchronized void reloadIfNeeded() {
        try {
            // A missing file maps to 0. Because an empty uuid map always forces a re-read, a file
            // with no uuid entries is parsed again on every lookup.
            long m = Files.isRegularFile(CONFIG) ? Files.getLastModifiedTime(CONFIG).toMillis() : 0;
            if (m == lastMtime && !BY_UUID.isEmpty()) return;
            lastMtime = m;
            reload();
        } catch (Exception e) { reload(); }
    }

    public static synchronized void reload() {
        // The maps are cleared before parsing. Any failure below, such as a root that is not an
        // object or a uuid that is not a string, leaves every listed lookup at NONE until a later
        // reload succeeds.
        BY_UUID.clear();
        BY_NAME.clear();
        try {
            if (!Files.isRegularFile(CONFIG)) return;
            JsonObject root = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
            // The write-back itself changes the mtime, so the next reloadIfNeeded reads the file
            // once more and finds nothing left to dedupe.
            if (dedupeExclusive(root)) {
                try { Files.writeString(CONFIG, root.toString()); } catch (Exception ignored) {}
            }
            // Later loads overwrite earlier ones. Uuid entries are already exclusive after dedupe,
            // but a plain name in several lists ends with the last one loaded: developers, then
            // founders, admins, modos, designers, guides.
            loadArr(root, "guides", Level.GUIDE);
            loadArr(root, "designers", Level.DESIGNER);
            loadArr(root, "modos", Level.MODO);
            loadArr(root, "admins", Level.ADMIN);
            loadArr(root, "founders", Level.FOUNDER);
            loadArr(root, "developers", Level.DEV);
        } catch (Exception ignored) {}
    }

    /**
     * Exclusive hierarchy: each uuid keeps only its highest rank
     * (developers > founders > admins > modos > designers > guides) before load.
     * Returns true if the JSON was rewritten.
     */
    private static boolean dedupeExclusive(JsonObject root) {
        // Indexes follow rank from lowest to highest, so a later row always outranks an earlier
        // one.
        String[] order = {"guides", "designers", "modos", "admins", "founders", "developers"};
        Map<String, Integer> rowRank = new HashMap<>();
        Map<String, JsonObject> canon = new HashMap<>();
        boolean changed = false;
        for (int r = 0; r < order.length; r++) {
            String key = order[r];
            if (!root.has(key) || !root.get(key).isJsonArray()) continue;
            JsonArray in = root.getAsJsonArray(key);
            for (JsonElement e : in) {
                if (!e.isJsonObject() || !e.getAsJsonObject().has("uuid")) continue;
                JsonObject o = e.getAsJsonObject();
                String uuid = o.get("uuid").getAsString();
                Integer prev = rowRank.get(uuid);
                // A repeat within the same list only marks the file as changed, while a repeat in
                // a higher list moves the entry there. Example: a uuid listed in guides and admins
                // ends with rowRank 3, so only admins keeps it.
                if (prev != null && r <= prev) { changed = true; continue; }
                if (prev != null) changed = true;
                rowRank.put(uuid, r);
                canon.put(uuid, o);
            }
        }
        if (!changed) return false;
        // Every role key is written back, missing ones as empty arrays. Plain names and objects
        // without a uuid keep their place first, and the surviving uuid objects follow in HashMap
        // order, so their order within a list may change.
        for (int r = 0; r < order.length; r++) {
            String key = order[r];
            JsonArray out = new JsonArray();
            if (root.has(key) && root.get(key).isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray(key)) {
                    if (!e.isJsonObject() || !e.getAsJsonObject().has("uuid")) out.add(e);
                }
            }
            for (Map.Entry<String, Integer> en : rowRank.entrySet()) {
                if (en.getValue() == r) out.add(canon.get(en.getKey()));
            }
            root.add(key, out);
        }
        return true;
    }

    private static void loadArr(JsonObject root, String key, Level level) {
        // An absent key gives null and ends the call. A key holding a non-array throws, which
        // aborts the whole reload.
        JsonArray arr = root.getAsJsonArray(key);
        if (arr == null) return;
        for (JsonElement e : arr) {
            if (e.isJsonPrimitive()) {
                BY_NAME.put(e.getAsString().toLowerCase(Locale.ROOT), level);
            } else if (e.isJsonObject()) {
                JsonObject o = e.getAsJsonObject();
                // An object may carry both keys and then lands in both maps. A bad uuid is
                // skipped, but its name is still stored.
                if (o.has("uuid")) {
                    try { BY_UUID.put(UUID.fromString(o.get("uuid").getAsString()), level); }
                    catch (Exception ignored) {}
                }
                if (o.has("name")) {
                    BY_NAME.put(o.get("name").getAsString().toLowerCase(Locale.ROOT), level);
                }
            }
        }
    }

    /**
     * Effective tier for command permissions: op level 4 counts as FOUNDER,
     * listed staff use their entry, other ops count as GUIDE.
     */
    public static Level of(class_3222 p) {
        if (p == null) return Level.NONE;
        reloadIfNeeded();
        // Example: a listed MODO for whom method_5687(4) is true becomes FOUNDER, a listed DEV
        // stays DEV, and an unlisted account that isOp accepts becomes GUIDE.
        Level level = ofUuid(p.method_5667());
        if (level == Level.NONE) {
            level = BY_NAME.getOrDefault(p.method_5820().toLowerCase(Locale.ROOT), Level.NONE);
        }
        // Op level 4 raises any lower listed rank to FOUNDER; a listed DEV keeps DEV.
        if (isOp4(p) && !level.atLeast(Level.FOUNDER)) return Level.FOUNDER;
        if (level == Level.NONE && isOp(p)) return Level.GUIDE;
        return level;
    }

    public static Level ofUuid(UUID uuid) {
        if (uuid == null) return Level.NONE;
        reloadIfNeeded();
        Level level = BY_UUID.get(uuid);
        return level == null ? Level.NONE : level;
    }

    /** Tier from staff.json only; op status is ignored. */
    public static Level listedOf(class_3222 p) {
        if (p == null) return Level.NONE;
        reloadIfNeeded();
        Level level = ofUuid(p.method_5667());
        if (level != Level.NONE) return level;
        return BY_NAME.getOrDefault(p.method_5820().toLowerCase(Locale.ROOT), Level.NONE);
    }

    /** Same as listedOf(class_3222) without Minecraft types. */
    public static Level listedOf(UUID uuid, String name) {
        // A null uuid is accepted here, because ofUuid returns NONE for it and only the name
        // lookup remains.
        reloadIfNeeded();
        Level level = ofUuid(uuid);
        if (level != Level.NONE) return level;
        if (name == null || name.isEmpty()) return Level.NONE;
        return BY_NAME.getOrDefault(name.toLowerCase(Locale.ROOT), Level.NONE);
    }

    /**
     * Includes the operator fallbacks of of(), unlike canEditStaff, which uses the file alone.
     */
    public static boolean can(class_3222 p, Level need) {
        return of(p).atLeast(need);
    }

    /** Founders and developers can add/remove staff in staff.json. */
    public static boolean canEditStaff(class_3222 p) {
        Level level = StaffPerms.listedOf(p);
        return level == Level.FOUNDER || level == Level.DEV;
    }

    public static String label(Level level) {
        return switch (level) {
            case GUIDE -> "Guide";
            case DESIGNER -> "Game Designer";
            case MODO -> "Modérateur";
            case ADMIN -> "Administrateur";
            case FOUNDER -> "Fondateur";
            case DEV -> "Développeur";
            // NONE has no case of its own and reaches this default.
            default -> "Aucun";
        };
    }

    // ── Editing staff.json ──────────────

    /** Current staff.json content (role -> json array). */
    public static synchronized JsonObject snapshot() {
        // Parses the file anew on each call rather than reading the maps. A missing file,
        // unreadable JSON or a non-object root yields a fresh tree with six empty role arrays.
        reloadIfNeeded();
        try {
            if (Files.isRegularFile(CONFIG)) {
                return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
            }
        } catch (Exception ignored) {}
        JsonObject root = new JsonObject();
        root.add("founders", new JsonArray());
        root.add("admins", new JsonArray());
        root.add("modos", new JsonArray());
        root.add("developers", new JsonArray());
        root.add("designers", new JsonArray());
        root.add("guides", new JsonArray());
        return root;
    }

    /**
     * Adds (uuid, name) to a role list, removing any previous entry first.
     * Returns a French message.
     */
    public static synchronized String add(String role, UUID uuid, String name) {
        reload(); // on-disk truth
        try {
            JsonObject root = snapshot();
            String key = normalizeRole(role);
            if (key == null) return "Rôle invalide (founders|admins|modos|developers|designers|guides).";

            // A null uuid throws here and comes back as an "Erreur staff" message from the catch.
            String uid = uuid.toString();
            String previousRole = null;
            // The uuid is stripped from every role, the target included, so the account ends with
            // exactly one uuid entry. previousRole keeps the last list it was found in.
            for (String k : new String[]{"founders", "admins", "modos", "developers", "designers", "guides"}) {
                if (!root.has(k) || !root.get(k).isJsonArray()) continue;
                JsonArray in = root.getAsJsonArray(k);
                JsonArray keep = new JsonArray();
                boolean hadUuid = false;
                for (JsonElement e : in) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("uuid")
                        && uid.equals(e.getAsJsonObject().get("uuid").getAsString())) {
                        hadUuid = true; continue;
                    }
                    keep.add(e);
                }
                if (hadUuid) previousRole = k;
                root.add(k, keep);
            }
            JsonArray arr = root.has(key) && root.get(key).isJsonArray()
                ? root.getAsJsonArray(key) : new JsonArray();
            for (JsonElement e : arr) {
                if (e.isJsonObject() && e.getAsJsonObject().has("uuid")
                    && uid.equals(e.getAsJsonObject().get("uuid").getAsString())) {
                    Files.writeString(CONFIG, root.toString());
                    lastMtime = -1; reload();
                    return "Déjà " + key + " (rôles inférieurs nettoyés) : " + name;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("uuid", uid);
            o.addProperty("name", name == null ? "" : name);
            arr.add(o);
            root.add(key, arr);

            Files.writeString(CONFIG, root.toString());
            // Example: a uuid in guides added to admins returns "Rôle guides → admins". Adding it
            // to the role it already had returns the "Ajouté à" message.
            lastMtime = -1; reload();
            if (previousRole != null && !previousRole.equals(key)) {
                return "Rôle " + previousRole + " → " + key + " : " + name;
            }
            return "Ajouté à " + key + " : " + name;
        } catch (Exception e) {
            return "Erreur staff: " + e.getMessage();
        }
    }

    /** Removes a uuid from a role list. Returns a French message. */
    public static synchronized String remove(String role, UUID uuid) {
        reload(); // on-disk truth
        try {
            JsonObject root = snapshot();
            String key = normalizeRole(role);
            if (key == null) return "Rôle invalide.";
            // Only the named role is searched, and the same uuid in other lists stays. A key
            // holding a non-array throws and is reported through the catch.
            JsonArray in = root.has(key) ? root.getAsJsonArray(key) : new JsonArray();
            JsonArray keep = new JsonArray();
            boolean removed = false;
            for (JsonElement e : in) {
                if (e.isJsonObject() && e.getAsJsonObject().has("uuid")
                    && uuid.toString().equals(e.getAsJsonObject().get("uuid").getAsString())) {
                    removed = true; continue;
                }
                keep.add(e);
            }
            // Nothing is written when the uuid was not found.
            if (!removed) return "Introuvable dans " + key + ".";
            root.add(key, keep);
            Files.writeString(CONFIG, root.toString());
            lastMtime = -1; reload();
            return "Retiré de " + key + ".";
        } catch (Exception e) {
            return "Erreur staff: " + e.getMessage();
        }
    }

    /** Entries registered for a role ([{uuid,name}]). */
    public static List<JsonObject> listRole(String role) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject root = snapshot();
        String key = normalizeRole(role);
        if (key == null || !root.has(key)) return out;
        // Only object entries are returned, so plain-name strings are left out.
        for (JsonElement e : root.getAsJsonArray(key)) {
            if (e.isJsonObject()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** Normalizes a (possibly French) role argument to its JSON key. */
    private static String normalizeRole(String role) {
        if (role == null) return null;
        // Matching ignores case via Locale.ROOT, and accented and unaccented French spellings both
        // map. null or any other value gives null, which add and remove report as an invalid role
        // and listRole as an empty list.
        return switch (role.toLowerCase(Locale.ROOT)) {
            case "founders", "founder", "fonda", "fondateur" -> "founders";
            case "admins", "admin", "administrateur", "administrator" -> "admins";
            case "modos", "modo", "mod", "moderateur", "modérateur" -> "modos";
            case "developers", "developer", "dev", "developpeur", "développeur" -> "developers";
            case "designers", "designer", "gamedesigner", "game_designer", "game-designer", "gd" -> "designers";
            case "guides", "guide" -> "guides";
            default -> null;
        };
    }

    private static boolean isOp4(class_3222 p) {
        // Any throwable from method_5687 counts as false.
        try { return p.method_5687(4); }
        catch (Throwable t) { return false; }
    }

    private static boolean isOp(class_3222 p) {
        try {
            // method_7334 and method_14569 are called reflectively. Any failure, including a
            // missing method, falls back to method_5687(2), the same test StaffChat.allowed uses.
            Object profile = p.getClass().getMethod("method_7334").invoke(p);
            class_3324 pl = p.field_13995.method_3760();
            return Boolean.TRUE.equals(
                pl.getClass().getMethod("method_14569", profile.getClass()).invoke(pl, profile));
        } catch (Throwable t) {
            try { return p.method_5687(2); } catch (Throwable t2) { return false; }
        }
    }
}
