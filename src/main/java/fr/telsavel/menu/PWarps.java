/*
 * Stores public player warps in pwarps.json, one object per warp keyed by id, and per-player
 * favourites in pwarp_fav.json. create checks the owner's limit from Profiles and the name before
 * saving the player's position and facing, while list filters and sorts copies for the menu.
 * Changes go through JsonStore.update. teleport bumps the view count, then hands the destination
 * to PendingTp and switches server through Net when the warp is elsewhere.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;

/** Warps joueurs publics : créés depuis le menu, partagés réseau (pwarps.json), avec téléportation. */
public final class PWarps {
    private PWarps() {}
    private static final String FILE = "pwarps.json";

    public static JsonObject root() { return JsonStore.read(FILE); }

    /** Crée un warp (limite selon le profil). Retourne un message. */
    public static String create(class_3222 p, String name, String cat, String desc, String server) {
        UUID u = p.method_5667();
        // The id is the first 8 characters of the owner's UUID plus the hex hash of the untrimmed
        // name (0 for null). The same owner and name therefore give the same id, and root.add
        // replaces that warp.
        String id = u.toString().substring(0, 8) + "_" + Integer.toHexString(name == null ? 0 : name.hashCode());
        int limit = Profiles.warpLimit(u);
        // The limit is counted against warps already stored, so at the limit even a name that
        // would replace an existing warp is refused.
        if (countOwned(u) >= limit) return "Limite de warps atteinte (" + limit + ").";
        if (name == null || name.trim().length() < 3) return "Nom trop court.";
        // Strips everything but letters, digits, spaces, underscores and hyphens, caps the result
        // at 24 characters, then checks the length again. For example "a!!b" passes the first
        // check but becomes "ab" and is refused.
        String finalName = name.trim().replaceAll("[^\\p{L}\\p{N} _\\-]", "");
        if (finalName.length() > 24) finalName = finalName.substring(0, 24);
        if (finalName.trim().length() < 3) return "Nom trop court.";
        // An empty or null category becomes "autre", and the description keeps only its first 80
        // characters.
        final String fName = finalName, fCat = (cat == null || cat.isEmpty()) ? "autre" : cat,
                fDesc = (desc == null ? "" : desc.substring(0, Math.min(80, desc.length())));
        JsonStore.update(FILE, root -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", id); o.addProperty("name", fName); o.addProperty("owner", u.toString());
            o.addProperty("ownerName", p.method_5477().getString()); o.addProperty("cat", fCat); o.addProperty("desc", fDesc);
            // The dimension is the creator's ("overworld", "nether" or "end"). teleport passes it
            // on to PendingTp.
            o.addProperty("server", server); o.addProperty("dim", CrossTpa.dimOf(p));
            o.addProperty("x", p.method_23317()); o.addProperty("y", p.method_23318()); o.addProperty("z", p.method_23321());
            o.addProperty("yaw", p.method_36454()); o.addProperty("pitch", p.method_36455());
            // created, in epoch milliseconds, drives the newest-first sort and the 7-day filter in
            // list; like appends player UUIDs to likedBy.
            o.addProperty("likes", 0); o.addProperty("views", 0); o.addProperty("created", System.currentTimeMillis());
            o.add("likedBy", new JsonArray()); root.add(id, o);
        });
        return "Warp « " + fName + " » créé.";
    }

    private static int countOwned(UUID u) {
        int n = 0; for (var e : root().entrySet())
            if (e.getValue().isJsonObject() && u.toString().equals(e.getValue().getAsJsonObject().get("owner").getAsString())) n++;
        return n;
    }

    /** Liste (avec filtres). filter: all|mine|fav ; cat: tous|populaires|nouveaux|<cat> ; search texte. */
    public static JsonArray list(UUID player, String filter, String cat, String search, String sort) {
        List<JsonObject> items = new ArrayList<>();
        JsonObject fav = favorites(player);
        for (var e : root().entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            String owner = o.get("owner").getAsString();
            if ("mine".equals(filter) && !player.toString().equals(owner)) continue;
            if ("fav".equals(filter) && !fav.has(o.get("id").getAsString())) continue;
            String c = o.has("cat") ? o.get("cat").getAsString() : "autre";
            // tous, nouveaux and populaires all pass this check. Any other non-empty value must
            // equal the warp's category ignoring case, with warps lacking cat counted as autre.
            if (cat != null && !cat.isEmpty() && !"tous".equalsIgnoreCase(cat) && !"nouveaux".equalsIgnoreCase(cat)
                    && !"populaires".equalsIgnoreCase(cat) && !cat.equalsIgnoreCase(c)) continue;
            // nouveaux keeps warps less than 7 days old (7 × 86400000 = 604800000 ms); populaires
            // keeps those with at least 3 likes.
            if ("nouveaux".equalsIgnoreCase(cat) && System.currentTimeMillis() - o.get("created").getAsLong() > 7L * 86400000L) continue;
            if ("populaires".equalsIgnoreCase(cat) && o.get("likes").getAsInt() < 3) continue;
            if (search != null && !search.isEmpty()) {
                // A case-insensitive substring test over name, description and owner name joined
                // by spaces, so "dra" matches a warp named "Dragon".
                String s = (o.get("name").getAsString() + " " + o.get("desc").getAsString() + " " + o.get("ownerName").getAsString()).toLowerCase();
                if (!s.contains(search.toLowerCase())) continue;
            }
            // The fav flag goes on a deep copy, never onto the object read from the store.
            JsonObject copy = o.deepCopy();
            copy.addProperty("fav", fav.has(o.get("id").getAsString()));
            items.add(copy);
        }
        // Every order is descending; any sort value other than likes or views, null included,
        // lists the newest first.
        Comparator<JsonObject> cmp;
        if ("likes".equals(sort)) cmp = (a, b) -> Integer.compare(b.get("likes").getAsInt(), a.get("likes").getAsInt());
        else if ("views".equals(sort)) cmp = (a, b) -> Integer.compare(b.get("views").getAsInt(), a.get("views").getAsInt());
        else cmp = (a, b) -> Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong()); // récents
        items.sort(cmp);
        JsonArray out = new JsonArray(); for (JsonObject j : items) out.add(j); return out;
    }

    private static JsonObject favorites(UUID u) {
        // Maps each player UUID string to an object whose keys are warp ids; a missing or
        // non-object entry yields an empty object.
        JsonObject all = JsonStore.read("pwarp_fav.json");
        return all.has(u.toString()) && all.get(u.toString()).isJsonObject() ? all.getAsJsonObject(u.toString()) : new JsonObject();
    }

    public static void toggleFav(UUID p, String warpId) {
        JsonStore.update("pwarp_fav.json", all -> {
            JsonObject fav = all.has(p.toString()) && all.get(p.toString()).isJsonObject() ? all.getAsJsonObject(p.toString()) : new JsonObject();
            if (fav.has(warpId)) fav.remove(warpId); else fav.addProperty(warpId, true);
            all.add(p.toString(), fav);
        });
    }

    /** Like un warp (un like par joueur). */
    public static void like(UUID p, String warpId) {
        JsonStore.update(FILE, root -> {
            if (!root.has(warpId)) return;
            JsonObject o = root.getAsJsonObject(warpId);
            // Unknown ids and players already in likedBy change nothing. likes is set from the
            // array size rather than incremented, so it always matches the stored list.
            JsonArray by = o.has("likedBy") ? o.getAsJsonArray("likedBy") : new JsonArray();
            for (var el : by) if (p.toString().equals(el.getAsString())) return; // déjà liké
            by.add(p.toString()); o.add("likedBy", by); o.addProperty("likes", by.size());
        });
    }

    /** Téléporte vers un pwarp (cross-serveur si besoin). */
    public static String teleport(class_3222 p, String warpId, String currentServer) {
        // Destination fields come from a snapshot read before the view increment; warps saved
        // without dim go to the overworld.
        JsonObject warps = root();
        if (!warps.has(warpId)) return "Warp introuvable.";
        JsonObject w = warps.getAsJsonObject(warpId);
        String server = w.get("server").getAsString();
        double x = w.get("x").getAsDouble(), y = w.get("y").getAsDouble(), z = w.get("z").getAsDouble();
        float yaw = w.get("yaw").getAsFloat(), pitch = w.get("pitch").getAsFloat();
        String dim = w.has("dim") ? w.get("dim").getAsString() : "overworld";
        // compteur de vues
        JsonStore.update(FILE, r -> { JsonObject o = r.getAsJsonObject(warpId); o.addProperty("views", o.get("views").getAsInt() + 1); });
        // For another server the destination is stored as a pending teleport and the player is
        // connected there, where applyOnJoin consumes it on join.
        if (!server.equals(currentServer)) {
            PendingTp.set(p.method_5667(), server, dim, x, y, z, yaw, pitch);
            Net.connect(p, server);
            return "Transfert vers " + server + "…";
        }
        // On this server the entry is written and applied at once: applyOnJoin matches the server,
        // removes the entry and moves the player.
        PendingTp.set(p.method_5667(), currentServer, dim, x, y, z, yaw, pitch);
        PendingTp.applyOnJoin(p, currentServer);
        return "Téléportation vers « " + w.get("name").getAsString() + " ».";
    }

    /** Supprime un pwarp (propriétaire uniquement). */
    public static String delete(UUID u, String warpId) {
        // A one-element array carries the result out of the lambda; it stays "Warp introuvable."
        // unless the id exists.
        String[] msg = {"Warp introuvable."};
        JsonStore.update(FILE, root -> {
            if (!root.has(warpId)) return;
            JsonObject w = root.getAsJsonObject(warpId);
            if (!u.toString().equals(w.get("owner").getAsString())) { msg[0] = "Ce n'est pas ton warp."; return; }
            root.remove(warpId); msg[0] = "Warp supprimé.";
        });
        return msg[0];
    }

    /** Suppression staff (modération). */
    public static String adminDelete(String warpId) {
        String[] msg = {"Warp introuvable."};
        JsonStore.update(FILE, root -> {
            if (root.has(warpId)) { root.remove(warpId); msg[0] = "Warp staff-supprimé."; }
        });
        return msg[0];
    }
}
