// Stand-in for Cobblemon's events: capture, battle victory, egg hatch and fishing, fired by the stand-in host.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.class_3222;

public final class CobblemonEvents {
    public static final Bus<Captured> POKEMON_CAPTURED = new Bus<>();
    public static final Bus<Victory> BATTLE_VICTORY = new Bus<>();
    public static final Bus<PlayerEvent> HATCH_EGG_POST = new Bus<>();
    public static final Bus<PlayerEvent> BOBBER_SPAWN_POKEMON_POST = new Bus<>();

    private CobblemonEvents() {}

    public static final class Bus<T> {
        private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

        public void subscribe(Consumer<T> listener) { listeners.add(listener); }
        /** Called by the host to fire the event. */
        public void post(T event) { for (Consumer<T> l : listeners) l.accept(event); }
    }

    public static class PlayerEvent {
        private final class_3222 player;
        public PlayerEvent(class_3222 player) { this.player = player; }
        public class_3222 getPlayer() { return player; }
    }

    public static final class Captured extends PlayerEvent {
        private final Pokemon pokemon;
        public Captured(class_3222 player, Pokemon pokemon) { super(player); this.pokemon = pokemon; }
        public Pokemon getPokemon() { return pokemon; }
    }

    /** A won battle: the winner is the first actor. */
    public static final class Victory {
        /**
         * Holds only the battle; Cobblemon's BattleVictoryEvent also carries the winning and
         * losing actors as their own lists.
         */
        private final Battle battle;
        public Victory(Battle battle) { this.battle = battle; }
        public Battle getBattle() { return battle; }
    }

    public static final class Battle {
        private final List<Actor> actors;
        public Battle(List<Actor> actors) { this.actors = actors; }
        public List<Actor> getActors() { return actors; }
    }

    public enum ActorType { PLAYER, WILD, NPC }

    public static final class Actor {
        private final ActorType type;
        private final UUID uuid;
        public Actor(ActorType type, UUID uuid) { this.type = type; this.uuid = uuid; }
        public ActorType getType() { return type; }
        public UUID getUuid() { return uuid; }
    }
}
