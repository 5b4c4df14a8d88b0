/*
 * Registers three operator-only commands that cast a ray from the player's eyes, find the registry
 * key of the block it hits, and reply with a chat line holding that id and a clickable link that
 * copies it. Permission is checked twice: once when the command tree is filtered for the source,
 * and again inside run against the resolved player. lookBlockId returns null on a miss or on any
 * error, and run turns that into an error message.
 */
package fr.telsavel.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

/**
 * {@code /bloc}, {@code /block}, {@code /blockid} — donne l’identifiant
 * {@code namespace:chemin} du bloc visé et permet de le copier via un clic sur le lien
 * (presse-papiers). Réservé aux opérateurs.
 */
public final class BlockId {

    private BlockId() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("bloc").requires(BlockId::sourceOp2).executes(BlockId::run));
        dispatcher.register(class_2170.method_9247("block").requires(BlockId::sourceOp2).executes(BlockId::run));
        dispatcher.register(class_2170.method_9247("blockid").requires(BlockId::sourceOp2).executes(BlockId::run));
    }

    /**
     * Passes if the source has permission level 2. Otherwise it falls back to the executing
     * player's own level. If the source has no player, or either check throws, the result is
     * false.
     */
    private static boolean sourceOp2(class_2168 source) {
        try { if (source.method_9259(2)) return true; } catch (Throwable ignored) {}
        try {
            class_3222 player = source.method_9207();
            return player != null && player.method_5687(2);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean allowed(class_3222 player, class_2168 source) {
        try {
            return source.method_9259(2) || player.method_5687(2);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns 1 only when the id was sent. Every refusal or miss returns 0.
     */
    private static int run(CommandContext<class_2168> ctx) {
        class_3222 player;
        // A source without a player makes method_9207 throw, so the command ends quietly with 0
        // because there is nobody to message.
        try { player = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        if (!allowed(player, ctx.getSource())) {
            player.method_7353(class_2561.method_43470("§cRéservé aux opérateurs."), false);
            return 0;
        }
        String blockId = lookBlockId(player);
        if (blockId == null) {
            player.method_7353(class_2561.method_43470("§cTu ne vises aucun bloc."), false);
            return 0;
        }
        class_5250 line = class_2561.method_43470("§aBloc : §f");
        class_5250 idText = class_2561.method_43470(blockId);
        idText.method_10862(class_2583.field_24360.method_36139(0xFFFFFF));
        line.method_10852(idText);
        line.method_10852(class_2561.method_43470(" "));
        // The click event and the hover text both use the same blockId string, so the copied text
        // always matches the id shown.
        class_5250 copy = class_2561.method_43470("[copier]");
        copy.method_10862(class_2583.field_24360
                .method_36139(0x55FFFF)
                .method_10978(true)
                .method_10958(new class_2558(class_2558.class_2559.field_21462, blockId))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470("Copier " + blockId + " dans le presse-papiers"))));
        line.method_10852(copy);
        player.method_7353(line, false);
        return 1;
    }

    /** Raycast depuis les yeux du joueur (portée d’interaction, 5 par défaut) — renvoie l’id du bloc visé ou null. */
    private static String lookBlockId(class_3222 player) {
        try {
            // A non-positive interaction range falls back to 5 blocks so the ray always has
            // length. For example, a reach of 4.5 puts the end point at the eye position plus the
            // look vector scaled by 4.5.
            double reach = player.method_55754();
            if (reach <= 0) reach = 5.0;
            class_243 from = player.method_5836(1.0F);
            class_243 to = from.method_1019(player.method_5828(1.0F).method_1021(reach));
            class_3959 ctx = new class_3959(from, to, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player);
            class_3965 hit = player.method_37908().method_17742(ctx);
            // Only a block hit counts. A ray that ends in air gives a miss type here and returns
            // null.
            if (hit == null || hit.method_17783() != class_239.class_240.field_1332) return null;
            class_2338 pos = hit.method_17777();
            class_2680 state = player.method_37908().method_8320(pos);
            // Air states are rejected as a second guard, so air is never reported as an id.
            if (state == null || state.method_26215()) return null;
            class_2248 block = state.method_26204();
            // The block registry maps the block to its namespaced key, and toString gives the
            // namespace:path form.
            class_2960 key = class_7923.field_41175.method_10221(block);
            return key == null ? null : key.toString();
        } catch (Throwable t) {
            // The error is logged and the caller then treats it the same as aiming at no block.
            System.err.println("[telsavel-menu] /bloc: " + t);
            return null;
        }
    }
}
