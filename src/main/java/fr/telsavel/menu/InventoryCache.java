/*
 * Keeps a JSON snapshot of each online player's inventory, ender chest, party and PC on disk,
 * refreshed every 200 server ticks. tick counts calls in a static counter and, on each 200th call,
 * walks the online list and hands each player to writePlayer. writePlayer gathers the data through
 * AdminInspect and replaces the player's file with an atomic move. Files of players who go offline
 * are left as they were.
 */
package fr.telsavel.menu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Cache inventaire joueur → JSON local.
 *
 * Tous les 200 ticks, on snapshot inventaire, ender chest, équipe et PC Pokémon de chaque joueur
 * en ligne dans inventory_cache/<uuid>.json, sous JsonStore.DIR. Les joueurs hors ligne gardent
 * leur dernière snapshot.
 */
public final class InventoryCache {
    private InventoryCache() {}

    private static final Path DIR = JsonStore.DIR.resolve("inventory_cache");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Counts tick calls for the whole server and is never reset, so snapshots follow every 200th
     * call since start-up.
     */
    private static int tickCounter = 0;

    /**
     * Appelé à chaque tick. Tous les 200 ticks on snapshot + flush pour chaque joueur online.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        tickCounter++;
        if (tickCounter % 200 != 0) return;
        // Created on every flush, so a directory removed while running is recreated before the
        // writes.
        try { Files.createDirectories(DIR); } catch (Throwable ignored) {}
        try {
            List<class_3222> online = server.method_3760().method_14571();
            for (class_3222 p : online) {
                // Per-player catch: one player's failure is swallowed and the loop goes on with
                // the rest.
                try { writePlayer(server, p); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Ecrit un snapshot atomique <uuid>.json (source:"live" + inventory/items, ender, party, pc).
     */
    public static void writePlayer(MinecraftServer server, class_3222 p) {
        if (p == null) return;
        UUID uuid = p.method_5667();
        String name = "";
        try { name = p.method_5477().getString(); } catch (Throwable ignored) {}
        // When the display name is missing or empty, it is looked up reflectively through
        // method_7334 and then getName on its result; if that fails too, the name stays empty.
        if (name == null || name.isEmpty()) {
            try {
                Object gp = p.getClass().getMethod("method_7334").invoke(p);
                Object n = gp.getClass().getMethod("getName").invoke(gp);
                name = n == null ? "" : n.toString();
            } catch (Throwable ignored) {}
        }
        JsonObject inv = AdminInspect.inventoryOf(server, uuid, name);
        JsonObject poke = AdminInspect.pokemonOf(server, uuid, name);
        JsonObject doc = new JsonObject();
        doc.addProperty("at", System.currentTimeMillis());
        doc.addProperty("source", "live");
        doc.addProperty("online", true);
        doc.addProperty("uuid", uuid.toString());
        doc.addProperty("name", name);
        if (inv.has("selected")) doc.add("selected", inv.get("selected"));
        // les items sont exposés à la fois sous "inventory" et "items"
        JsonArray items = inv.has("items") && inv.get("items").isJsonArray()
                ? inv.getAsJsonArray("items") : new JsonArray();
        JsonArray ender = inv.has("ender") && inv.get("ender").isJsonArray()
                ? inv.getAsJsonArray("ender") : new JsonArray();
        JsonArray party = poke.has("party") && poke.get("party").isJsonArray()
                ? poke.getAsJsonArray("party") : new JsonArray();
        JsonArray pc = poke.has("pc") && poke.get("pc").isJsonArray()
                ? poke.getAsJsonArray("pc") : new JsonArray();
        // All five list keys are always written, missing or non-array sections as empty arrays;
        // "inventory" and "items" hold the same array object.
        doc.add("inventory", items);
        doc.add("items", items);
        doc.add("ender", ender);
        doc.add("party", party);
        doc.add("pc", pc);
        Path target = DIR.resolve(uuid.toString() + ".json");
        // Written to a .tmp sibling and then moved over the target, so a reader sees either the
        // previous snapshot or the complete new one; if the write or move fails, the document is
        // written straight to the target instead.
        Path tmp = DIR.resolve(uuid.toString() + ".json.tmp");
        try {
            Files.writeString(tmp, GSON.toJson(doc), StandardCharsets.UTF_8);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            try { Files.writeString(target, GSON.toJson(doc), StandardCharsets.UTF_8); } catch (Throwable ignored) {}
        }
    }
}
