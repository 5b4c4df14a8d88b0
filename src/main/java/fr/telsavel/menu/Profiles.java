/*
 * Holds per-player profiles in profiles.json keyed by UUID string: grade, soft-rank code, GTS and
 * breeding slots, tags, badges, kit and command cooldowns, and warp and home limits. get creates
 * and saves the defaults the first time a player is read. Each setter reads the profile, changes
 * fields and writes the whole object back with put. homeLimit, gtsSlots and breedSpaces also
 * consult Grades or SoftRanks.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

/** Profils joueurs (grade, slots GTS/couvée, tags débloqués, kits, homes, badges). */
public final class Profiles {
    private Profiles() {}
    private static final String FILE = "profiles.json";

    /**
     * Reading an unknown player saves a default profile, so later reads find an entry.
     */
    public static JsonObject get(UUID u) {
        JsonObject all = JsonStore.read(FILE);
        if (all.has(u.toString()) && all.get(u.toString()).isJsonObject()) return all.getAsJsonObject(u.toString());
        JsonObject def = defaults();
        put(u, def);
        return def;
    }

    /**
     * Replaces the player's whole profile object in the store.
     */
    public static void put(UUID u, JsonObject p) { JsonStore.update(FILE, all -> all.add(u.toString(), p)); }

    /**
     * New profiles start with grade Joueur, 1 GTS slot, 1 breeding space, 1 home and 3 warps;
     * cmdCd is absent until the first setCmdCooldown.
     */
    public static JsonObject defaults() {
        JsonObject p = new JsonObject();
        p.addProperty("grade", "Joueur");
        p.addProperty("softRank", ""); // code soft-rank actif (vide = aucun)
        p.addProperty("gtsSlots", 1);
        p.addProperty("breedSpaces", 1);
        p.addProperty("tag", ""); // vide = sans tag
        p.addProperty("badges", 0);
        p.add("favorites", new JsonArray());
        p.add("tags", new JsonArray());
        p.add("kits", new JsonObject()); // kit -> cooldown
        p.addProperty("warpLimit", 3);
        p.addProperty("homeLimit", 1);
        p.addProperty("prefixColor", ""); // couleur du préfixe
        return p;
    }

    public static String grade(UUID u) { JsonObject p = get(u); return p.has("grade") ? p.get("grade").getAsString() : "Joueur"; }
    public static String tag(UUID u) { JsonObject p = get(u); return p.has("tag") ? p.get("tag").getAsString() : ""; }
    public static void setTag(UUID u, String t) { JsonObject p = get(u); p.addProperty("tag", t == null ? "" : t); put(u, p); }

    /** Couleur du préfixe de tag (nom de couleur). */
    public static String prefixColor(UUID u) { JsonObject p = get(u); return p.has("prefixColor") ? p.get("prefixColor").getAsString() : ""; }
    public static void setPrefixColor(UUID u, String c) { JsonObject p = get(u); p.addProperty("prefixColor", c == null ? "" : c); put(u, p); }
    /**
     * A tag is appended only if it is not already in tags, so unlocking twice leaves a single
     * copy.
     */
    public static void unlockTag(UUID u, String t) { JsonObject p = get(u); JsonArray a = p.has("tags") ? p.getAsJsonArray("tags") : new JsonArray(); for (var e : a) if (e.getAsString().equals(t)) return; a.add(t); p.add("tags", a); put(u, p); }

    /** Code du soft-rank actif (vide = aucun). */
    public static String softRank(UUID u) { JsonObject p = get(u); return p.has("softRank") ? p.get("softRank").getAsString() : ""; }
    /** Applique les stats d'un soft-rank (slots & maisons). */
    public static void setSoftRank(UUID u, String code, int homes, int gts, int breed) {
        JsonObject p = get(u);
        p.addProperty("softRank", code == null ? "" : code);
        // Slot counts are floored at 1, and the home limit is only ever raised. With homeLimit 2,
        // homes 5 gives 5 while homes 1 keeps 2, and homes of 0 or less leaves it unchanged.
        p.addProperty("gtsSlots", Math.max(1, gts));
        p.addProperty("breedSpaces", Math.max(1, breed));
        if (homes > 0) p.addProperty("homeLimit", Math.max(p.has("homeLimit") ? p.get("homeLimit").getAsInt() : 1, homes));
        put(u, p);
    }
    public static int gtsSlots(UUID u) {
        JsonObject p = get(u);
        // The stored value, floored at 1, wins. The soft-rank fallback applies only to profiles
        // lacking gtsSlots, which defaults always include.
        if (p.has("gtsSlots")) return Math.max(1, p.get("gtsSlots").getAsInt());
        SoftRanks.Def r = SoftRanks.ofPlayer(u); return r != null ? r.gtsSlots : 1;
    }
    public static int breedSpaces(UUID u) {
        JsonObject p = get(u);
        // Follows the same rule as gtsSlots, but for breeding spaces.
        if (p.has("breedSpaces")) return Math.max(1, p.get("breedSpaces").getAsInt());
        SoftRanks.Def r = SoftRanks.ofPlayer(u); return r != null ? r.breedSpaces : 1;
    }
    public static void setGrade(UUID u, String grade, int warpLimit) {
        // Grade and warp limit are written together; PWarps.create reads the limit through
        // warpLimit.
        JsonObject p = get(u); p.addProperty("grade", grade); p.addProperty("warpLimit", warpLimit); put(u, p);
    }

    /** Nombre de maisons : max(homeLimit du profil, maisons du grade, maisons du soft-rank), au moins 1. */
    public static int homeLimit(UUID u) {
        JsonObject p = get(u);
        int v = p.has("homeLimit") ? p.get("homeLimit").getAsInt() : 1;
        // Takes the largest source: a profile value of 1, a grade with 3 homes and a soft-rank
        // with 2 give 3; Math.max then guarantees at least 1.
        Grades.Def g = Grades.byName(grade(u)); if (g != null) v = Math.max(v, g.homes);
        SoftRanks.Def r = SoftRanks.ofPlayer(u); if (r != null) v = Math.max(v, r.homes);
        return Math.max(1, v);
    }
    public static void setHomeLimit(UUID u, int n) { JsonObject p = get(u); p.addProperty("homeLimit", Math.max(1, n)); put(u, p); }

    public static int badges(UUID u) { JsonObject p = get(u); return p.has("badges") ? p.get("badges").getAsInt() : 0; }
    /**
     * Increments the value from badges(u), which reads the profile again; a missing count starts
     * from 0.
     */
    public static void addBadge(UUID u) { JsonObject p = get(u); p.addProperty("badges", badges(u) + 1); put(u, p); }

    // Cooldown kits : {"kits": {kitId: valeur}}
    public static long kitCooldown(UUID u, String kitId) {
        JsonObject p = get(u); JsonObject k = p.has("kits") && p.get("kits").isJsonObject() ? p.getAsJsonObject("kits") : null;
        // Returns the stored end time in milliseconds for this kit, or 0 when none was set or kits
        // is missing.
        return (k != null && k.has(kitId)) ? k.get(kitId).getAsLong() : 0L;
    }
    public static void setKitCooldown(UUID u, String kitId, long endMs) {
        JsonObject p = get(u); JsonObject k = p.has("kits") && p.get("kits").isJsonObject() ? p.getAsJsonObject("kits") : new JsonObject();
        // Creates the kits object if it is missing or not an object, then overwrites this kit's
        // value.
        k.addProperty(kitId, endMs); p.add("kits", k); put(u, p);
    }

    /**
     * A missing warpLimit gives 3, the same as the defaults.
     */
    public static int warpLimit(UUID u) { JsonObject p = get(u); return p.has("warpLimit") ? p.get("warpLimit").getAsInt() : 3; }

    // Cooldowns génériques de commandes : {"cmdCd": {commande: valeur}}
    public static long cmdCooldown(UUID u, String cmd) {
        JsonObject p = get(u); JsonObject c = p.has("cmdCd") && p.get("cmdCd").isJsonObject() ? p.getAsJsonObject("cmdCd") : null;
        // Uses the same lookup as kitCooldown, but under cmdCd; it returns 0 for a command never
        // set.
        return (c != null && c.has(cmd)) ? c.get(cmd).getAsLong() : 0L;
    }
    public static void setCmdCooldown(UUID u, String cmd, long endMs) {
        JsonObject p = get(u); JsonObject c = p.has("cmdCd") && p.get("cmdCd").isJsonObject() ? p.getAsJsonObject("cmdCd") : new JsonObject();
        c.addProperty(cmd, endMs); p.add("cmdCd", c); put(u, p);
    }
}
