/*
 * Holds a fixed table of spawn destinations and moves players between zones, servers and
 * dimensions. zonesJson exposes each zone's id, label and hint. go either teleports locally or
 * stores a pending warp and connects the player to spawn. goServer and goDim handle world and
 * dimension changes through Net and PendingTp.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_3222;

public final class Zones {
    public static final class Zone {
        public final String id;
        public final String label;
        public final double x;
        public final double y;
        public final double z;
        public final String hint;

        Zone(String id, String label, double x, double y, double z, String hint) {
            this.id = id;
            this.label = label;
            this.x = x;
            this.y = y;
            this.z = z;
            this.hint = hint;
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so zonesJson lists zones in table order.
     */
    private static final Map<String, Zone> ZONES = new LinkedHashMap<>();
    static {
        ZONES.put("centre", new Zone("centre", "Centre Pokémon", -25.0, 66.0, 250.0, "Soins & PC"));
        ZONES.put("market", new Zone("market", "PokéShop", -92.0, 65.0, 255.0, "Boutique & marché"));
        ZONES.put("safari", new Zone("safari", "Safari", -86.0, 65.0, 249.0, "Zone Safari"));
        ZONES.put("gyms", new Zone("gyms", "Arènes", -80.0, 65.0, 243.0, "CobGyms"));
        ZONES.put("league", new Zone("league", "Ligue", -86.0, 66.0, 230.0, "Ligue Pokémon"));
        ZONES.put("tower", new Zone("tower", "Tour de Combat", -86.0, 66.0, 220.0, "Battle Tower"));
        ZONES.put("ranked", new Zone("ranked", "Ranked", -120.0, 66.0, 249.0, "Arène PvP"));
        ZONES.put("evs", new Zone("evs", "Zone EVs", -70.0, 65.0, 260.0, "Farm d'EVs"));
        ZONES.put("islands", new Zone("islands", "Îles", -25.0, 66.0, 250.0, "Îles personnelles"));
    }
    private Zones() {}

    /**
     * Coordinates are left out; only id, label and hint are published.
     */
    public static JsonArray zonesJson() {
        JsonArray arr = new JsonArray();
        for (Zone z : ZONES.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", z.id);
            o.addProperty("label", z.label);
            o.addProperty("hint", z.hint);
            arr.add(o);
        }
        return arr;
    }

    /** Aller à une zone : téléportation locale si déjà sur le spawn, sinon connexion au spawn puis warp. */
    public static void go(class_3222 player, String id, String route) {
        // Unknown ids do nothing.
        Zone z = ZONES.get(id);
        if (z == null) return;
        // Any route other than "spawn", null included, stores a warp for this player under "spawn"
        // and the zone id, then connects them to spawn.
        if ("spawn".equals(route)) teleportLocal(player, id);
        else { PendingTp.setWarp(player.method_5667(), "spawn", id); Net.connect(player, "spawn"); }
    }

    /** Téléportation locale vers une zone (id d'une entrée de {@link #ZONES}, côté spawn). */
    public static void teleportLocal(class_3222 player, String id) {
        Zone z = ZONES.get(id);
        if (z == null) return;
        // Only the position comes from the zone; the other arguments are read from the player
        // itself.
        player.method_14251(player.method_51469(), z.x, z.y, z.z, player.method_36454(), player.method_36455());
        NotifyBridge.send(player, "INFO", "Zone", z.label + " — " + z.hint);
    }

    /** Change de monde via le Proxy : {@code target} ∈ {spawn,ressource1..3}. */
    public static void goServer(class_3222 player, String target, String current) {
        if (target == null || target.isEmpty()) return;
        // Asking for the current server only sends a message.
        if (target.equals(current)) {
            NotifyBridge.send(player, "INFO", "Monde", "Tu es déjà sur " + target + ".");
            return;
        }
        // Accepts exactly spawn, ressource1, ressource2 or ressource3.
        if (!target.matches("spawn|ressource[123]")) return;   // évite une demande de connexion arbitraire
        Net.connect(player, target);
    }

    /** Change la dimension du joueur (Nether/End) via le PendingTp, uniquement sur un monde ressource. */
    public static void goDim(class_3222 player, String dim, String current) {
        if (current == null || "spawn".equals(current) || "lobby".equals(current)
            || !current.matches("ressource[123]")) {
            NotifyBridge.send(player, "INFO", "Monde", "Va sur un monde ressource pour changer de dimension.");
            return;
        }
        // The height is raised to at least 64. Example: for the nether, x 800 and z -160 become
        // 100 and -20 with y 80. The end uses the fixed point 100, 60, 0, and any other dim keeps
        // the clamped current position.
        double x = player.method_23317(), y = Math.max(64.0, player.method_23318()), z = player.method_23321();
        if ("nether".equals(dim)) { x /= 8.0; z /= 8.0; y = 80.0; }   // ratio Nether
        else if ("end".equals(dim)) { x = 100.0; y = 60.0; z = 0.0; } // plateforme de l'End
        // The pending teleport is stored, then applied immediately with the current server name.
        PendingTp.set(player.method_5667(), current, dim, x, y, z, player.method_36454(), player.method_36455());
        PendingTp.applyOnJoin(player, current);
    }
}
