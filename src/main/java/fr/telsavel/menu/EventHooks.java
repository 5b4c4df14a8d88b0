package fr.telsavel.menu;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1271;
import net.minecraft.class_1799;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Branche les events Cobblemon + UseItem + cassage de bloc pour déclencher :
 *  - Quêtes quotidiennes (capturer / combattre / éclosion / pêche / récolte)
 *  - Battle Pass XP
 *  - Ouverture de caisse via clé dans la main
 *  - Forge : captures et cassage du bloc supplémentaire à la pioche de forge
 *  - Ranked : notification des victoires PvP
 */
public final class EventHooks {

    private EventHooks() {}

    public static void register() {
        // Ouverture de caisse via une clé tenue en main
        try {
            UseItemCallback.EVENT.register((player, world, hand) -> {
                class_1799 held = player.method_5998(hand);
                // Crates only open on the server side and only for class_3222 players. Every other
                // case returns the same result as the non-key paths.
                if (!world.method_8608() && player instanceof class_3222 sp) {
                    if (held.method_7960()) return class_1271.method_22430(held);
                    // Détection : un item avec un custom_data contenant telsavel_cle fonctionne comme clé.
                    // On cherche un tag minecraft:custom_data { telsavel_cle: "id" }.
                    try {
                        class_9279 cd = held.method_57824(class_9334.field_49628);
                        // An item counts as a key only when its custom data holds telsavel_cle.
                        // The string value of that entry is the crate id.
                        if (cd == null || !cd.method_57450("telsavel_cle")) return class_1271.method_22430(held);
                        String crateId = cd.method_57461().method_10558("telsavel_cle");
                        if (crateId == null || crateId.isEmpty()) return class_1271.method_22430(held);
                        String result = Shop.openCrate(sp, crateId);
                        // Notification selon le résultat de l'ouverture
                        if (result != null && !result.startsWith("Pas de clé") && !result.toLowerCase().contains("insuffisant")) {
                            NotifyBridge.send(sp, "PURCHASE", "Caisse ouverte", result);
                        } else {
                            NotifyBridge.send(sp, "WARN", "Caisse", result == null ? "" : result);
                        }
                        // Once openCrate has been called, this result is returned whatever the
                        // outcome, and it differs from all the non-key paths.
                        return class_1271.method_22428(held);
                    } catch (Throwable ignored) {
                        return class_1271.method_22430(held);
                    }
                }
                return class_1271.method_22430(held);
            });
        } catch (Throwable t) {
            // ignore
        }

        // CobblemonEvents dispo si Cobblemon Common sur le classpath. Sinon : skip silencieux.
        // Lambdas typées en `Consumer<Object>` pour qu'un simple `subscribe(listener)` matche.
        trySubscribe("POKEMON_CAPTURED", ev -> {
            // Events with no resolvable player UUID are ignored. The same holds for every
            // Cobblemon handler below.
            UUID uuid = playerUuid(ev);
            if (uuid != null) {
                Quests.progress(uuid, "capture", 1);
                TfBridge.addBattlePassXp(uuid, 15);
                Forge.onCapture(uuid, Forge.speciesFromCapture(ev));
            }
        });

        trySubscribe("BATTLE_VICTORY", ev -> {
            UUID uuid = playerUuid(ev);
            if (uuid == null) return;
            String type = battleType(ev);
            // Battle pass XP per type is: wild 10, trainer 20, PvP 25. The ranked hook runs only
            // for PLAYER.
            if ("WILD".equals(type)) {
                Quests.progress(uuid, "wild", 1);
                TfBridge.addBattlePassXp(uuid, 10);
            } else if ("PLAYER".equals(type)) {
                Quests.progress(uuid, "pvp", 1);
                RankedHooks.onVictory(uuid);
                TfBridge.addBattlePassXp(uuid, 25);
            } else {
                Quests.progress(uuid, "trainer", 1);
                TfBridge.addBattlePassXp(uuid, 20);
            }
        });

        trySubscribe("HATCH_EGG_POST", ev -> {
            UUID uuid = playerUuid(ev);
            if (uuid != null) { Quests.progress(uuid, "hatch", 1); TfBridge.addBattlePassXp(uuid, 30); }
        });

        trySubscribe("BOBBER_SPAWN_POKEMON_POST", ev -> {
            UUID uuid = playerUuid(ev);
            if (uuid != null) { Quests.progress(uuid, "fish", 1); TfBridge.addBattlePassXp(uuid, 12); }
        });

        // Cassage de bloc (Fabric PlayerBlockBreakEvents.AFTER) :
        //  - quête "harvest" quand le bloc cassé est une culture (CropBlock)
        //  - Forge : la pioche de forge casse aussi le bloc au-dessus ;
        //    Forge.breakingExtra() évite la récursion pendant ce cassage supplémentaire.
        try {
            PlayerBlockBreakEvents.AFTER.register(
                (world, player, pos, state, blockEntity) -> {
                    // The harvest quest has its own try, so a failure here does not stop the forge
                    // extra break.
                    try {
                        // CropBlock est le parent des cultures vanilla (blé, carottes, pommes de terre, betteraves).
                        if (state.method_26204() instanceof class_2302) {
                            Quests.progress(player.method_5667(), "harvest", 1);
                        }
                    } catch (Throwable ignored) {}
                    try {
                        // The extra break fires AFTER again. Without the breakingExtra check, each
                        // extra break would break the block above it, climbing the column.
                        if (Forge.breakingExtra() || world.method_8608() || !(player instanceof class_3222)) return;
                        if (!Forge.isForgePickaxe(player.method_6047())) return;
                        // Casse le bloc au-dessus
                        class_2338 up = pos.method_10084();
                        if (world.method_8320(up).method_26215()) return;
                        Forge.runExtraBreak(() -> {
                            try {
                                // Cassage via l'interaction manager du joueur
                                ((class_3222) player).field_13974.method_14266(up);
                            } catch (Throwable ignored) {
                                // repli : retire simplement le bloc
                                try {
                                    world.method_8650(up, true);
                                } catch (Throwable ignored2) {}
                            }
                        });
                    } catch (Throwable ignored) {}
                });
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("unchecked")
    private static void trySubscribe(String eventName, Consumer<Object> handler) {
        try {
            // Cobblemon is referenced by name, so any failure leaves this event unsubscribed
            // without error.
            Class<?> cobblemonEvents = Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents");
            Object bus = cobblemonEvents.getField(eventName).get(null);
            // Cherche la méthode "subscribe" à un seul paramètre
            java.lang.reflect.Method target = null;
            for (java.lang.reflect.Method m : bus.getClass().getMethods()) {
                // The first one-parameter subscribe wins. The order of getMethods is not specified
                // by Java.
                if ("subscribe".equals(m.getName()) && m.getParameterCount() == 1) {
                    target = m;
                    break;
                }
            }
            if (target == null) return;
            // Invoke direct avec un Consumer.
            target.invoke(bus, (Consumer<java.lang.Object>) handler::accept);
        } catch (Throwable ignored) {
            // Cobblemon pas présent OU signature changée → skip
        }
    }

    /** Tente d'extraire l'UUID du joueur depuis l'event Cobblemon (différentes vues possibles). */
    private static java.util.UUID playerUuid(Object ev) {
        try {
            // Tente getPlayer / getEntity / component1
            for (String getter : new String[]{"getPlayer", "getEntity", "component1"}) {
                try {
                    Object p = ev.getClass().getMethod(getter).invoke(ev);
                    if (p instanceof class_3222 sp) return sp.method_5667();
                    if (p != null) {
                        try {
                            Object u = p.getClass().getMethod("getUuid").invoke(p);
                            if (u instanceof java.util.UUID uid) return uid;
                        } catch (Throwable ignored) {}
                        try {
                            Object u = p.getClass().getMethod("method_5667").invoke(p);
                            if (u instanceof java.util.UUID uid) return uid;
                        } catch (Throwable ignored) {}
                    }
                } catch (NoSuchMethodException ignored) {}
            }
            // Sinon : event.getWinners() (ou event.getBattle().getActors()) → acteur de type PLAYER → getUuid
            try {
                // The fallback returns the first PLAYER actor among the winners when the event lists
                // them, otherwise in getActors order.
                Object actors;
                try {
                    actors = ev.getClass().getMethod("getWinners").invoke(ev);
                } catch (NoSuchMethodException noWinners) {
                    Object battle = ev.getClass().getMethod("getBattle").invoke(ev);
                    actors = battle.getClass().getMethod("getActors").invoke(battle);
                }
                if (actors instanceof Iterable<?> iter) {
                    for (Object a : iter) {
                        Object t = a.getClass().getMethod("getType").invoke(a);
                        Object name = t == null ? null : t.toString();
                        if (name != null && "PLAYER".equals(name.toString())) {
                            Object u = a.getClass().getMethod("getUuid").invoke(a);
                            if (u instanceof java.util.UUID uid) return uid;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }

    /** Retourne "WILD" / "PLAYER" / "NPC" selon les acteurs du combat. */
    private static String battleType(Object ev) {
        try {
            Object battle = ev.getClass().getMethod("getBattle").invoke(ev);
            Object actors = battle.getClass().getMethod("getActors").invoke(battle);
            boolean hasPlayer = false, hasWild = false;
            int playerCount = 0;
            if (actors instanceof Iterable<?> iter) {
                for (Object a : iter) {
                    String t = String.valueOf(a.getClass().getMethod("getType").invoke(a));
                    if ("PLAYER".equals(t)) { hasPlayer = true; playerCount++; }
                    if ("WILD".equals(t)) hasWild = true;
                }
            }
            // With no wild actor, two or more players count as PLAYER and a single player counts
            // as NPC. Any wild actor gives WILD. Errors give NPC.
            if (hasPlayer && !hasWild) return playerCount >= 2 ? "PLAYER" : "NPC";
            if (hasWild) return "WILD";
            return "NPC";
        } catch (Throwable ignored) { return "NPC"; }
    }
}
