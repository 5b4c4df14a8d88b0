/*
 * Keeps one pending teleport per player UUID in pending_tp.json, either coordinates with dimension
 * and facing or a named warp, and applies it when the player joins the matching server. set and
 * setWarp overwrite any earlier entry for that player. applyOnJoin checks the server, removes the
 * entry, then teleports. runCmd runs a command as the player at a chosen permission level.
 */
package fr.telsavel.menu;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Téléportations en attente appliquées à la connexion. Une seule table : pending_tp.json.
 *  Entrée : {server, dim, x, y, z, yaw, pitch, at} (coordonnées) ou {server, warp} (warp nommé). server "any" = n'importe. */
public final class PendingTp {
    private PendingTp() {}
    private static final String FILE = "pending_tp.json";

    public static void set(UUID p, String server, String dim, double x, double y, double z, float yaw, float pitch) {
        JsonStore.update(FILE, o -> {
            JsonObject e = new JsonObject();
            // A null dimension is saved as overworld; at records the write time in epoch
            // milliseconds.
            e.addProperty("server", server); e.addProperty("dim", dim == null ? "overworld" : dim);
            e.addProperty("x", x); e.addProperty("y", y); e.addProperty("z", z);
            e.addProperty("yaw", yaw); e.addProperty("pitch", pitch);
            e.addProperty("at", System.currentTimeMillis());
            o.add(p.toString(), e);
        });
    }

    public static void setWarp(UUID p, String server, String warp) {
        JsonStore.update(FILE, o -> {
            JsonObject e = new JsonObject();
            e.addProperty("server", server); e.addProperty("warp", warp);
            e.addProperty("at", System.currentTimeMillis());
            o.add(p.toString(), e);
        });
    }

    /** Applique le TP d'attente si le server correspond (consomme l'entrée). */
    public static void applyOnJoin(class_3222 p, String serverId) {
        UUID u = p.method_5667();
        JsonObject pending = JsonStore.read(FILE);
        if (!pending.has(u.toString()) || !pending.get(u.toString()).isJsonObject()) return;
        JsonObject e = pending.getAsJsonObject(u.toString());
        String ts = e.has("server") ? e.get("server").getAsString() : "";
        // An empty server or "any" matches every server; otherwise the entry stays untouched until
        // the player joins the named one.
        if (!ts.isEmpty() && !"any".equals(ts) && !ts.equals(serverId)) return; // pas encore le bon server
        // The entry is removed before the teleport, so it is applied at most once.
        JsonStore.update(FILE, o -> o.remove(u.toString()));
        if (e.has("warp")) { Zones.teleportLocal(p, e.get("warp").getAsString()); return; }
        String dim = e.has("dim") ? e.get("dim").getAsString() : "overworld";
        double x = e.get("x").getAsDouble(), y = e.get("y").getAsDouble(), z = e.get("z").getAsDouble();
        // A missing yaw or pitch keeps the player's current facing.
        float yaw = e.has("yaw") ? e.get("yaw").getAsFloat() : p.method_36454();
        float pitch = e.has("pitch") ? e.get("pitch").getAsFloat() : p.method_36455();
        class_3218 lvl = dim(p.method_5682(), dim);
        // dim returns null only when there is no server, and then the player's current level is
        // used.
        if (lvl == null) lvl = p.method_51469();
        p.method_14251(lvl, x, y, z, yaw, pitch);
    }

    private static class_3218 dim(MinecraftServer s, String d) {
        if (s == null) return null;
        // Names match ignoring case, with or without the "the_" prefix; any other value, overworld
        // included, resolves to field_25179.
        if ("nether".equalsIgnoreCase(d) || "the_nether".equalsIgnoreCase(d)) return s.method_3847(class_1937.field_25180);
        if ("end".equalsIgnoreCase(d) || "the_end".equalsIgnoreCase(d)) return s.method_3847(class_1937.field_25181);
        return s.method_3847(class_1937.field_25179);
    }

    /** Exécute une commande serveur avec la source du joueur (permission 2, sans retour). */
    public static void runCmd(class_3222 p, String cmd) { runCmd(p, cmd, 2); }

    /** Idem au niveau de permission donné (3 pour kick). */
    public static void runCmd(class_3222 p, String cmd, int level) {
        // Any failure is caught and reported to the player as a WARN notification carrying the
        // exception message.
        try {
            MinecraftServer s = p.method_5682(); if (s == null) return;
            s.method_3734().method_44252(p.method_5671().method_9206(level).method_9217(), cmd);
        } catch (Throwable t) { NotifyBridge.send(p, "WARN", "Commande", "Échec : " + t.getMessage()); }
    }
}
