/*
 * Provides a staff-only chat command under two names. When a permitted player runs it, the command
 * packs the world name, the sender's name and the trimmed message into one string and sends it as
 * an SChatPayload through ServerPlayNetworking to that same player. Refusals and bad input are
 * answered with NotifyBridge notices and return 0.
 */
package fr.telsavel.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

/**
 * Global staff channel: {@code /sc <message>} (alias {@code /staffchat}).
 */
public final class StaffChat {

    private StaffChat() {}

    /**
     * Both literals share one greedy argument, so everything after the command word, spaces
     * included, becomes the message.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("sc")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                .executes(StaffChat::send)));
        dispatcher.register(class_2170.method_9247("staffchat")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                .executes(StaffChat::send)));
    }

    /**
     * StaffPerms.of passes any listed rank and, through its operator fallbacks, some unlisted
     * accounts too. If it throws, the method_9259(2) and method_5687(2) checks decide instead of
     * refusing outright.
     */
    private static boolean allowed(class_3222 p, class_2168 src) {
        try { if (StaffPerms.of(p).atLeast(StaffPerms.Level.GUIDE)) return true; }
        catch (Throwable ignored) {}
        try { return src.method_9259(2) || p.method_5687(2); }
        catch (Throwable t) { return false; }
    }

    private static int send(CommandContext<class_2168> ctx) {
        class_3222 p;
        // If method_9207 throws, the command returns 0 with no notice, since there is no player to
        // send one to.
        try { p = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        if (!allowed(p, ctx.getSource())) {
            NotifyBridge.send(p, "WARN", "Staff chat", "Réservé au staff.");
            return 0;
        }
        String msg;
        try { msg = StringArgumentType.getString(ctx, "message").trim(); } catch (Exception e) { return 0; }
        // Length is checked after trimming, so a message of only spaces is rejected, and 256
        // characters is the longest one accepted.
        if (msg.isEmpty() || msg.length() > 256) {
            NotifyBridge.send(p, "WARN", "Staff chat", "Message invalide (1–256 caractères).");
            return 0;
        }

        // Fields are separated by the unit separator control character.
        String payload = (MenuMod.WORLD == null ? "?" : MenuMod.WORLD) + "\u001f" + p.method_5820() + "\u001f" + msg;
        try {
            ServerPlayNetworking.send(p, new SChatPayload(payload));
            return 1;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] schat: " + t);
            NotifyBridge.send(p, "DANGER", "Staff chat", "Envoi impossible.");
            return 0;
        }
    }
}
