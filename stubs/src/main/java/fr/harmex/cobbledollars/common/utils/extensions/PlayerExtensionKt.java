// Stand-in for CobbleDollars' player extensions: each player's Pokedollar balance, online and offline.
package fr.harmex.cobbledollars.common.utils.extensions;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1657;
import net.minecraft.server.MinecraftServer;

public class PlayerExtensionKt {
    private static final Map<UUID, BigInteger> BALANCES = new ConcurrentHashMap<>();

    public static BigInteger getCobbleDollars(class_1657 player) {
        return BALANCES.getOrDefault(player.method_5667(), BigInteger.ZERO);
    }

    public static void setCobbleDollars(class_1657 player, BigInteger amount) {
        BALANCES.put(player.method_5667(), amount);
    }

    public static BigInteger getOfflineCobbleDollars(UUID uuid, MinecraftServer server) {
        return BALANCES.getOrDefault(uuid, BigInteger.ZERO);
    }

    public static void addOfflineCobbleDollars(UUID uuid, MinecraftServer server, BigInteger delta) {
        BALANCES.merge(uuid, delta, BigInteger::add);
    }
}
