/*
 * Keeps private staff notes per player in a JSON object keyed by UUID string, each value an array
 * of note objects, and also summarises the separate pending-deliveries file for the admin view.
 * Read methods go through JsonStore.read and swallow any Throwable, so callers get an empty array
 * or zero instead of an exception. Write methods change the root only inside a JsonStore.update
 * callback. Every list is sorted by the "at" millisecond value, newest first, and a missing "at"
 * counts as 0. pendingRows also looks up display names in known_players.json.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.UUID;

/**
 * Notes privées staff sur un joueur (web/admin), stockées dans un fichier JSON
 * dédié : {@code uuid -> [ {id, at, author, text, important, playerName} ]}.
 */
public final class AdminNotes {

    private static final String FILE = "admin-notes.json";

    private AdminNotes() {}

    /** Notes d'un joueur, plus récentes d'abord. */
    public static JsonArray list(UUID target) {
        JsonArray out = new JsonArray();
        // A null target returns the empty array without reading the store.
        if (target == null) return out;
        try {
            JsonObject root = JsonStore.read(FILE);
            String key = target.toString();
            // A missing key, or a value that is not an array, means the player has no notes.
            if (!root.has(key) || !root.get(key).isJsonArray()) return out;
            java.util.List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonElement e : root.getAsJsonArray(key)) {
                if (e.isJsonObject()) rows.add(e.getAsJsonObject());
            }
            // Sorting runs before anything is copied into out, so a read or parse failure leaves
            // the caller with an empty array.
            rows.sort(Comparator.comparingLong(
                    (JsonObject o) -> o.has("at") ? o.get("at").getAsLong() : 0L).reversed());
            for (JsonObject o : rows) out.add(o);
        } catch (Throwable ignored) {}
        return out;
    }

    /** Nombre de notes d'un joueur. */
    public static int count(UUID target) {
        // Counts by building the full sorted list, so a read failure also gives 0 here.
        return list(target).size();
    }

    /** Ajoute une note. */
    public static String add(UUID target, String targetName, String author,
                             String text, boolean important) {
        if (target == null) return "Joueur invalide.";
        String clean = text == null ? "" : text.trim();
        // Notes are trimmed first; fewer than 2 characters are rejected and more than 500 are cut
        // to the first 500.
        if (clean.length() < 2) return "Note trop courte.";
        if (clean.length() > 500) clean = clean.substring(0, 500);
        // The id is the current milliseconds in hex followed by a random value below 0xffff in
        // hex; for example 1000 ms and 255 give "3e8ff".
        final String id = Long.toHexString(System.currentTimeMillis())
                + Integer.toHexString((int) (Math.random() * 0xffff));
        // The lambda needs an effectively final copy, because clean may be reassigned by the
        // length cut.
        final String noteText = clean;
        JsonStore.update(FILE, root -> {
            String key = target.toString();
            JsonArray arr = root.has(key) && root.get(key).isJsonArray()
                    ? root.getAsJsonArray(key) : new JsonArray();
            JsonObject n = new JsonObject();
            n.addProperty("id", id);
            // The clock is read again here, so "at" can differ slightly from the time encoded in
            // the id.
            n.addProperty("at", System.currentTimeMillis());
            n.addProperty("author", author == null ? "?" : author);
            n.addProperty("text", noteText);
            n.addProperty("important", important);
            n.addProperty("playerName", targetName == null ? "" : targetName);
            arr.add(n);
            // Au plus 80 notes par joueur : les plus anciennes sont retirées.
            while (arr.size() > 80) arr.remove(0);
            // Writing the key back is what stores a newly created array when the player had none.
            root.add(key, arr);
        });
        // The success text is returned whenever the length checks pass.
        return "Note ajoutée.";
    }

    /** Supprime une note par id. */
    public static String delete(UUID target, String noteId) {
        if (target == null || noteId == null || noteId.isBlank()) return "Note introuvable.";
        // A one-element array lets the callback report a match, since captured locals cannot be
        // reassigned.
        final boolean[] done = {false};
        JsonStore.update(FILE, root -> {
            String key = target.toString();
            if (!root.has(key) || !root.get(key).isJsonArray()) return;
            JsonArray arr = root.getAsJsonArray(key);
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).isJsonObject()) {
                    JsonObject o = arr.get(i).getAsJsonObject();
                    String id = o.has("id") ? o.get("id").getAsString() : "";
                    // Only the first note with a matching id is removed; entries without an "id"
                    // compare as "" and never match a non-blank id.
                    if (noteId.equals(id)) { arr.remove(i); done[0] = true; break; }
                }
            }
            root.add(key, arr);
        });
        return done[0] ? "Note supprimée." : "Note introuvable.";
    }

    /** Notes importantes récentes, tous joueurs confondus. */
    public static JsonArray importantRecent(int limit) {
        JsonArray out = new JsonArray();
        // The limit is clamped to 1..40, so 0 becomes 1 and 100 becomes 40.
        int max = Math.max(1, Math.min(limit, 40));
        try {
            JsonObject root = JsonStore.read(FILE);
            java.util.List<JsonObject> rows = new java.util.ArrayList<>();
            for (String uuid : root.keySet()) {
                if (!root.get(uuid).isJsonArray()) continue;
                for (JsonElement e : root.getAsJsonArray(uuid)) {
                    if (!e.isJsonObject()) continue;
                    // The deep copy keeps the added "uuid" field out of the object read from the
                    // store.
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    if (!o.has("important") || !o.get("important").getAsBoolean()) continue;
                    o.addProperty("uuid", uuid);
                    rows.add(o);
                }
            }
            rows.sort(Comparator.comparingLong(
                    (JsonObject o) -> o.has("at") ? o.get("at").getAsLong() : 0L).reversed());
            // Only the first max entries of the newest-first list are kept.
            for (int i = 0; i < rows.size() && out.size() < max; i++) out.add(rows.get(i));
        } catch (Throwable ignored) {}
        return out;
    }

    /** Nombre total de livraisons web en attente (file {@code web_pending.json}). */
    public static int pendingDeliveries() {
        int total = 0;
        try {
            JsonObject root = JsonStore.read("web_pending.json");
            for (String uuid : root.keySet()) {
                // Entries whose value is not an array are skipped; a failure part way through
                // returns the total counted so far.
                if (root.get(uuid).isJsonArray()) total += root.getAsJsonArray(uuid).size();
            }
        } catch (Throwable ignored) {}
        return total;
    }

    /** Livraisons en attente, les plus récentes d'abord. */
    public static JsonArray pendingRows(int limit) {
        JsonArray out = new JsonArray();
        // The limit is clamped to 1..60.
        int max = Math.max(1, Math.min(limit, 60));
        try {
            JsonObject root = JsonStore.read("web_pending.json");
            java.util.List<JsonObject> rows = new java.util.ArrayList<>();
            for (String uuid : root.keySet()) {
                if (!root.get(uuid).isJsonArray()) continue;
                for (JsonElement e : root.getAsJsonArray(uuid)) {
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("uuid", uuid);
                    String name = "";
                    try {
                        // The roster is read once for every pending row and matched by UUID
                        // ignoring case; a failure leaves the name empty.
                        JsonObject roster = JsonStore.read("known_players.json");
                        if (roster.has("players") && roster.get("players").isJsonArray()) {
                            for (JsonElement re : roster.getAsJsonArray("players")) {
                                if (!re.isJsonObject()) continue;
                                if (uuid.equalsIgnoreCase(re.getAsJsonObject().has("uuid")
                                        ? re.getAsJsonObject().get("uuid").getAsString() : "")) {
                                    name = re.getAsJsonObject().has("name")
                                            ? re.getAsJsonObject().get("name").getAsString() : "";
                                    break;
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Without a known name, the first 8 characters of the UUID string are shown
                    // instead.
                    o.addProperty("playerName", name.isEmpty() ? uuid.substring(0, Math.min(8, uuid.length())) : name);
                    rows.add(o);
                }
            }
            rows.sort(Comparator.comparingLong(
                    (JsonObject o) -> o.has("at") ? o.get("at").getAsLong() : 0L).reversed());
            for (int i = 0; i < rows.size() && out.size() < max; i++) out.add(rows.get(i));
        } catch (Throwable ignored) {}
        return out;
    }

    /** Vide la file pending d'un joueur. */
    public static String clearPending(String uuid) {
        if (uuid == null || uuid.isBlank()) return "UUID requis.";
        final boolean[] done = {false};
        JsonStore.update("web_pending.json", root -> {
            // The player's whole entry is removed whatever it holds, so even an empty array counts
            // as cleared.
            if (root.has(uuid)) { root.remove(uuid); done[0] = true; }
        });
        return done[0] ? "File pending vidée." : "Rien en file pour ce joueur.";
    }
}
