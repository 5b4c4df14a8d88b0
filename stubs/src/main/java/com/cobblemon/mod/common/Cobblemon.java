// Stand-in for Cobblemon's mod object: its storage, a party and a PC for each player, and its
// commands the code hands to the server.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_7157;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    private final Storage storage = new Storage();

    private Cobblemon() {}

    public Storage getStorage() { return storage; }

    /** Registers {@code pokeheal <target>} (permission level 2): heals each Pokemon of the target's party. */
    public void registerCommands(CommandDispatcher<class_2168> dispatcher, class_7157 registries, class_2170.class_5364 environment) {
        dispatcher.register(class_2170.method_9247("pokeheal").then(class_2170.method_9244("target", class_2186.method_9305())
                .requires(s -> s.method_9259(2)).executes(ctx -> {
                    class_3222 target = class_2186.method_9315(ctx, "target");
                    int n = 0;
                    for (Pokemon pk : storage.getParty(target)) { pk.heal(); n++; }
                    ctx.getSource().server().out.accept("pokeheal: " + target.method_5820() + "'s party healed (" + n + " Pokemon)");
                    return n;
                })));
    }

    /** The players' stores, made empty on first use: a party of 6 and a PC of 40 boxes of 30. */
    public static final class Storage {
        private final Map<UUID, PokemonStore> parties = new ConcurrentHashMap<>(), pcs = new ConcurrentHashMap<>();

        public PokemonStore getParty(class_3222 player) { return getParty(player.method_5667(), null); }
        public PokemonStore getParty(UUID player, class_5455 registries) { return parties.computeIfAbsent(player, u -> new PokemonStore("party", 6)); }
        public PokemonStore getPC(class_3222 player) { return getPC(player.method_5667(), null); }
        public PokemonStore getPC(UUID player, class_5455 registries) { return pcs.computeIfAbsent(player, u -> new PokemonStore("pc", 40 * 30)); }
    }
}
