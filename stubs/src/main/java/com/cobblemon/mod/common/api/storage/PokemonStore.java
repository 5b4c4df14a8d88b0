// Stand-in for a Cobblemon Pokemon store (a party or a PC): numbered slots holding Pokemon.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.class_3222;

public class PokemonStore implements Iterable<Pokemon> {
    private final String name;
    private final Pokemon[] slots;

    public PokemonStore(String name, int size) {
        this.name = name;
        this.slots = new Pokemon[size];
    }

    /** The Pokemon held, in slot order. */
    @Override public Iterator<Pokemon> iterator() { return Arrays.stream(slots).filter(Objects::nonNull).iterator(); }

    public Pokemon get(UUID uuid) {
        for (Pokemon p : this) if (p.getUuid().equals(uuid)) return p;
        return null;
    }

    public int occupied() { return (int) Arrays.stream(slots).filter(Objects::nonNull).count(); }

    /** Puts the Pokemon in the first free slot; false when the store is full. */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) { slots[i] = pokemon; return true; }
        return false;
    }

    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) if (slots[i] == pokemon) { slots[i] = null; return true; }
        return false;
    }

    /** Sends the store's contents to the player's client. */
    public void sendTo(class_3222 player) {
        player.record(name + " " + Arrays.stream(slots).filter(Objects::nonNull)
                .map(p -> p.getSpecies().getName() + " Lv." + p.getLevel()).collect(Collectors.joining(", ", "[", "]")));
    }
}
