// Stand-in for the vanish mod's API: the vanished players, who may see them, and the switch.
package me.drex.vanish.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class VanishAPI {
    private static final Set<UUID> VANISHED = ConcurrentHashMap.newKeySet();

    private VanishAPI() {}

    public static boolean isVanished(class_1297 entity) { return VANISHED.contains(entity.method_5667()); }
    public static boolean isVanished(MinecraftServer server, UUID uuid) { return VANISHED.contains(uuid); }
    /** Operators (permission level 2) see vanished players. */
    public static boolean canViewVanished(class_3222 player) { return player.method_5687(2); }

    /** True when the state changed. */
    public static boolean setVanish(class_3222 player, boolean vanish) {
        return vanish ? VANISHED.add(player.method_5667()) : VANISHED.remove(player.method_5667());
    }
}
