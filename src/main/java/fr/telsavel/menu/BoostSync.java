package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Pousse aux clients la liste des boosts actuellement actifs, sous la forme
 * {@code {"k":"<kind>","u":<active_until_ms>}} — seuls les boosts dont {@code active_until > now}
 * partent.
 *
 * Source = {@code /home/cobblemon/shared/tf/boosts.json}. Schéma lu :
 *
 * <pre>{@code
 * {
 *   "SHINY": { "active_until":<ms>, ... },
 *   ...
 * }
 * }</pre>
 */
public final class BoostSync {

    private static final Path FILE = Path.of("/home/cobblemon/shared/tf/boosts.json");

    /**
     * Only these keys are read, in this order. Any other key in the file is ignored.
     */
    private static final String[] KINDS = {"SHINY", "HIDDEN_ABILITY", "IV", "METIER_XP", "LOOT"};

    private BoostSync() {}

    /** Broadcast du snapshot courant à tous les joueurs en ligne. */
    public static void syncAll(MinecraftServer server) {
        if (server == null) return;
        // The payload is built once, so every online player receives the same snapshot.
        String json = payload();
        for (class_3222 p : server.method_3760().method_14571()) Net.send(p, json);
    }

    /** Synchronise un seul joueur. */
    public static void syncOne(class_3222 player) {
        if (player == null) return;
        Net.send(player, payload());
    }

    private static String payload() {
        JsonArray arr = new JsonArray();
        // now is taken once, so every kind is compared against the same instant.
        long now = System.currentTimeMillis();
        try {
            // A missing file yields an empty items list, and the message is still sent.
            if (Files.isRegularFile(FILE)) {
                JsonObject root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String k : KINDS) {
                    if (!root.has(k) || !root.get(k).isJsonObject()) continue;
                    JsonObject entry = root.getAsJsonObject(k);
                    // A missing active_until counts as 0 and is dropped. A non-numeric value
                    // throws and empties the whole list.
                    long until = entry.has("active_until") ? entry.get("active_until").getAsLong() : 0L;
                    // A boost whose until equals now is already expired.
                    if (until <= now) continue;
                    JsonObject out = new JsonObject();
                    out.addProperty("k", k);
                    out.addProperty("u", until);
                    arr.add(out);
                }
            }
        } catch (Throwable t) { /* on émet payload vide si fichier corrompu */ }
        JsonObject payload = new JsonObject();
        payload.addProperty("kind", "boostsync");
        payload.add("items", arr);
        return payload.toString();
    }
}
