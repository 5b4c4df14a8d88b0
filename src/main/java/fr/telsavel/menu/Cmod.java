package fr.telsavel.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * /cmod — mode camouflage staff (badges).
 *
 * Quand ON, le joueur :
 *  - voit son pseudo / sa présence tab recalculés (GradeTeams, TabPresence) ;
 *  - voit un action bar "Camouflage staff ON" à chaque tick.
 *
 * L'état vit dans cmod.json (via JsonStore) et est rechargé si le fichier change.
 */
public final class Cmod {

    /**
     * Each key in this file is a player UUID string. The value literal false counts as off; any
     * other value counts as on.
     */
    private static final String FILE = "cmod.json";
    /** Joueurs en camouflage (cache, mis à jour par set() et reloadIfNeeded()). */
    private static final Set<UUID> ON = new HashSet<>();
    /**
     * -1 means the file has never been read, so the first call always loads it.
     */
    private static long lastMtime = -1L;

    private Cmod() {}

    /** true si le joueur est en camouflage /cmod. */
    public static synchronized boolean isOn(UUID id) {
        if (id == null) return false;
        reloadIfNeeded();
        return ON.contains(id);
    }

    /** Active/désactive et persiste. Le rafraîchissement badge/tab est fait à part
     *  (voir refresh()). Retourne le nouvel état. */
    public static synchronized boolean set(UUID id, boolean on) {
        // Reloads first, so the cache matches the file before this change is applied on top of it.
        reloadIfNeeded();
        JsonStore.update(FILE, o -> {
            if (on) o.addProperty(id.toString(), true);
            else o.remove(id.toString());
        });
        if (on) ON.add(id); else ON.remove(id);
        // Stores the current clock time, not the file's modification time. The next check reloads
        // unless the two values happen to be equal.
        lastMtime = System.currentTimeMillis();
        return on;
    }

    /** Bascule et retourne le nouvel état. */
    public static boolean toggle(UUID id) {
        return set(id, !isOn(id));
    }

    /** Action bar "Camouflage staff ON" pour les joueurs en camouflage. */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // isOn checks the file's modification time once for every online player on every tick.
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!isOn(p.method_5667())) continue;
            try {
                p.method_7353(class_2561.method_43470("§7Camouflage staff §cON §8· §7badges masqués"), true);
            } catch (Throwable ignored) {}
        }
    }

    /** Rafraîchit le pseudo + la présence tab d'un joueur après un toggle. */
    public static void refresh(class_3222 player) {
        if (player == null || player.field_13995 == null) return;
        try { GradeTeams.apply(player); } catch (Throwable ignored) {}
        try {
            TabPresence.write(player.field_13995, MenuMod.WORLD);
            TabPresence.syncAll(player.field_13995);
        } catch (Throwable ignored) {}
    }

    /** Recharge le fichier si modifié. */
    private static void reloadIfNeeded() {
        try {
            Path f = JsonStore.DIR.resolve(FILE);
            long m = Files.isRegularFile(f)
                    ? Files.getLastModifiedTime(f).toMillis() : 0L;
            // A missing file gives 0. The first pass still loads because lastMtime is -1, and this
            // empties the set.
            if (m == lastMtime && lastMtime >= 0) return;
            lastMtime = m;
            ON.clear();
            JsonObject o = JsonStore.read(FILE);
            for (String k : o.keySet()) {
                JsonElement e = o.get(k);
                if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                        && !e.getAsBoolean()) {
                    continue; // false = désactivé, on ne le stocke pas
                }
                // Toute autre valeur → ON
                try { ON.add(UUID.fromString(k)); } catch (IllegalArgumentException ignored) {}
            }
        } catch (Throwable ignored) {
            // On any read failure, every player is treated as off until the file changes.
            ON.clear();
        }
    }
}
