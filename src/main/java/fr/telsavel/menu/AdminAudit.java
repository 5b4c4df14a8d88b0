/*
 * Keeps an append-only log of staff actions, one compact JSON object per line in a fixed file, and
 * reads it back newest first. log and logUuid write rows with the same seven keys, replacing null
 * inputs with '?' or empty strings. recent, recentFor and search each reread the whole file and
 * walk it from the last line. Failures are swallowed: writers print to standard error, and readers
 * return whatever they had collected.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;

/** Journal serveur des actions staff. */
public final class AdminAudit {
    /**
     * StandardOpenOption.CREATE makes the file but not its folders, so while the directory is
     * absent every write fails into the stderr message.
     */
    private static final Path FILE = Path.of("/home/cobblemon/shared/menu/admin-audit.jsonl");

    private AdminAudit() {}

    public static void log(class_3222 actor, String action, String target, String detail) {
        try {
            JsonObject row = new JsonObject();
            // Epoch milliseconds, stored as a number.
            row.addProperty("at", System.currentTimeMillis());
            row.addProperty("actor", actor == null ? "?" : actor.method_5820());
            row.addProperty("actorUuid", actor == null ? "" : actor.method_5667().toString());
            row.addProperty("action", action == null ? "" : action);
            row.addProperty("target", target == null ? "" : target);
            row.addProperty("detail", detail == null ? "" : detail);
            row.addProperty("world", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
            // JsonObject.toString emits compact JSON and escapes newlines inside strings, so each
            // record stays on one line, which the readers depend on.
            Files.writeString(FILE, row + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) { System.err.println("[telsavel-menu] journal staff non écrit: " + e); }
    }

    /**
     * Writes the same row as log for callers that hold only a UUID and a name; a null name is
     * logged as '?'.
     */
    public static void logUuid(UUID actor, String actorName, String action, String target, String detail) {
        try {
            JsonObject row = new JsonObject();
            row.addProperty("at", System.currentTimeMillis());
            row.addProperty("actor", actorName == null ? "?" : actorName);
            row.addProperty("actorUuid", actor == null ? "" : actor.toString());
            row.addProperty("action", action == null ? "" : action);
            row.addProperty("target", target == null ? "" : target);
            row.addProperty("detail", detail == null ? "" : detail);
            row.addProperty("world", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
            Files.writeString(FILE, row + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) { System.err.println("[telsavel-menu] journal staff non écrit: " + e); }
    }

    public static JsonArray recent(int max) {
        JsonArray out = new JsonArray();
        // Clamps the count to 1..50: max 0 returns at most one row, and max 200 at most 50.
        int limit = Math.max(1, Math.min(max, 50));
        try {
            if (!Files.isRegularFile(FILE)) return out;
            List<String> lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0 && out.size() < limit; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) continue;
                // Blank, unparsable or non-object lines are skipped without stopping the scan.
                try { out.add(JsonParser.parseString(line).getAsJsonObject()); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static JsonArray recentFor(String targetName, int max) {
        JsonArray out = new JsonArray();
        if (targetName == null || targetName.isBlank()) return out;
        String needle = targetName.trim().toLowerCase();
        // Clamped to 1..30.
        int limit = Math.max(1, Math.min(max, 30));
        try {
            if (!Files.isRegularFile(FILE)) return out;
            List<String> lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0 && out.size() < limit; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) continue;
                try {
                    JsonObject row = JsonParser.parseString(line).getAsJsonObject();
                    // A key whose value can't be read as a string throws, and the inner catch
                    // drops that row.
                    String target = row.has("target") ? row.get("target").getAsString().toLowerCase() : "";
                    String detail = row.has("detail") ? row.get("detail").getAsString().toLowerCase() : "";
                    String actor = row.has("actor") ? row.get("actor").getAsString().toLowerCase() : "";
                    // Target and detail match by substring, but actor only exactly: 'bob' finds
                    // target 'Bobby' but not actor 'Bobby'.
                    if (target.contains(needle) || detail.contains(needle) || actor.equals(needle)) out.add(row);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static JsonArray search(String query, int max) {
        JsonArray out = new JsonArray();
        // A blank query falls back to recent, whose cap is 50 rather than 80.
        if (query == null || query.isBlank()) return recent(max);
        String needle = query.trim().toLowerCase();
        int limit = Math.max(1, Math.min(max, 80));
        try {
            if (!Files.isRegularFile(FILE)) return out;
            List<String> lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0 && out.size() < limit; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) continue;
                try {
                    JsonObject row = JsonParser.parseString(line).getAsJsonObject();
                    // The five fields are joined with spaces before lowering, so a query can span
                    // fields: 'alice ban' matches actor 'Alice' followed by action 'ban'.
                    String blob = ((row.has("actor") ? row.get("actor").getAsString() : "") + " "
                        + (row.has("action") ? row.get("action").getAsString() : "") + " "
                        + (row.has("target") ? row.get("target").getAsString() : "") + " "
                        + (row.has("detail") ? row.get("detail").getAsString() : "") + " "
                        + (row.has("world") ? row.get("world").getAsString() : "")).toLowerCase();
                    if (blob.contains(needle)) out.add(row);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }
}
