// Stand-in for Cobblemon's mod object: its storage, a party and a PC for each player.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;
import net.minecraft.class_5455;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    private final Storage storage = new Storage();

    private Cobblemon() {}

    public Storage getStorage() { return storage; }

    /** The players' stores, made empty on first use: a party of 6 and a PC of 40 boxes of 30. */
    public static final class Storage {
        private final Map<UUID, PokemonStore> parties = new ConcurrentHashMap<>(), pcs = new ConcurrentHashMap<>();

        public PokemonStore getParty(class_3222 player) { return getParty(player.method_5667(), null); }
        public PokemonStore getParty(UUID player, class_5455 registries) { return parties.computeIfAbsent(player, u -> new PokemonStore("party", 6)); }
        public PokemonStore getPC(class_3222 player) { return getPC(player.method_5667(), null); }
        public PokemonStore getPC(UUID player, class_5455 registries) { return pcs.computeIfAbsent(player, u -> new PokemonStore("pc", 40 * 30)); }
    }
}
