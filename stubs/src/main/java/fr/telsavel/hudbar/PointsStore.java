// Stand-in for the HUD bar mod's PointsStore: players' coins and trainer points, in the shared telsavel-points.json.
package fr.telsavel.hudbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PointsStore {
    private static final Path FILE = Path.of("/home/cobblemon/shared/telsavel-points.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, Points> PLAYERS = load();
    private static boolean dirty;

    private PointsStore() {}

    /** One player's points, read and written by field name. */
    public static final class Points {
        public long coins, xp, level = 1, skill, afk, reachLevel, speedLevel;
    }

    public static synchronized Points get(UUID uuid) {
        return PLAYERS.computeIfAbsent(uuid, u -> new Points());
    }

    /** Adds to a field and gives its new value. */
    public static synchronized long add(UUID uuid, String field, long delta) {
        try { return set(uuid, field, Points.class.getField(field).getLong(get(uuid)) + delta); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException("no points field " + field); }
    }

    /** Sets a field and gives its new value; the file is written by the next flush. */
    public static synchronized long set(UUID uuid, String field, long value) {
        try { Points.class.getField(field).setLong(get(uuid), value); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException("no points field " + field); }
        dirty = true;
        return value;
    }

    /** Writes the changes to the file (at once, whether asked to or not). */
    public static synchronized void flush(boolean now) {
        if (!dirty) return;
        JsonObject root = new JsonObject();
        root.add("players", GSON.toJsonTree(PLAYERS));
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(root));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        dirty = false;
    }

    private static Map<UUID, Points> load() {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            Map<UUID, Points> m = GSON.fromJson(root.get("players"), new TypeToken<HashMap<UUID, Points>>() {}.getType());
            return m == null ? new HashMap<>() : m;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }
}
