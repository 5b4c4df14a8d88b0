/*
 * Registers /nick and /nickname with identical command trees: the bare command shows usage,
 * "clear" removes the nickname, and any other text sets it. Each handler resolves the calling
 * player, rejects non-staff, and writes the nickname through EssentialCommands' PlayerData by
 * reflection. After a successful write, refresh re-applies grade teams and tab presence so the new
 * name shows, and the player is told the outcome through NotifyBridge.
 */
package fr.telsavel.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Commande /nick : pseudo des joueurs staff (via EssentialCommands). */
public final class NickCommand {
    private NickCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("nick")
            .executes(NickCommand::usage)
            .then(class_2170.method_9247("clear").executes(NickCommand::clear))
            .then(class_2170.method_9244("pseudo", StringArgumentType.greedyString()).executes(ctx -> apply(ctx, "pseudo"))));
        dispatcher.register(class_2170.method_9247("nickname")
            .executes(NickCommand::usage)
            .then(class_2170.method_9247("clear").executes(NickCommand::clear))
            .then(class_2170.method_9244("pseudo", StringArgumentType.greedyString()).executes(ctx -> apply(ctx, "pseudo"))));
    }

    private static int usage(CommandContext<class_2168> ctx) {
        class_3222 player = player(ctx);
        // Console and other non-player sources get a null player here and the command returns 0
        // without any message.
        if (player == null) return 0;
        if (!staff(player)) { NotifyBridge.send(player, "WARN", "Pseudo", "Réservé au staff."); return 0; }
        NotifyBridge.send(player, "INFO", "Pseudo", "Utilise /nick <pseudo> ou /nick clear.");
        return 1;
    }

    private static int clear(CommandContext<class_2168> ctx) {
        class_3222 player = player(ctx);
        if (player == null) return 0;
        if (!staff(player)) { NotifyBridge.send(player, "WARN", "Pseudo", "Réservé au staff."); return 0; }
        if (write(player, null) < 0) { NotifyBridge.send(player, "WARN", "Pseudo", "Impossible de retirer le pseudo."); return 0; }
        refresh(player);
        NotifyBridge.send(player, "SUCCESS", "Pseudo", "Pseudo retiré.");
        return 1;
    }

    private static int apply(CommandContext<class_2168> ctx, String argName) {
        class_3222 player = player(ctx);
        if (player == null) return 0;
        if (!staff(player)) { NotifyBridge.send(player, "WARN", "Pseudo", "Réservé au staff."); return 0; }
        String nick;
        // If the argument cannot be read, the handler falls back to the usage message.
        try { nick = StringArgumentType.getString(ctx, argName).trim(); }
        catch (Exception e) { return usage(ctx); }
        // A leading "set " is stripped case-insensitively, so "/nick set Bob" sets "Bob"; "/nick
        // set" alone trims to "set" and is then treated as clear.
        if (nick.regionMatches(true, 0, "set ", 0, 4)) nick = nick.substring(4).trim();
        // An empty value and the words clear, off and set all route to clear, so "/nick off"
        // removes the nickname instead of setting it.
        if (nick.isEmpty() || nick.equalsIgnoreCase("clear") || nick.equalsIgnoreCase("off") || nick.equalsIgnoreCase("set")) return clear(ctx);
        if (nick.length() > 32) { NotifyBridge.send(player, "WARN", "Pseudo", "32 caractères maximum."); return 0; }
        int result = write(player, class_2561.method_43470(nick));
        // A result of -2 from setNickname gets the "too long" message; any other negative,
        // including the -1 from a reflection failure, is reported as refused.
        if (result == -2) { NotifyBridge.send(player, "WARN", "Pseudo", "Pseudo trop long."); return 0; }
        if (result < 0) { NotifyBridge.send(player, "WARN", "Pseudo", "Ce pseudo n'est pas accepté."); return 0; }
        refresh(player);
        NotifyBridge.send(player, "SUCCESS", "Pseudo", "Tu t'appelles maintenant " + nick + ".");
        return 1;
    }

    /**
     * Each step has its own try, so a failure in GradeTeams still lets tab presence be rewritten
     * and synced.
     */
    private static void refresh(class_3222 player) {
        try { GradeTeams.apply(player); } catch (Throwable ignored) {}
        try {
            if (player.field_13995 != null) {
                TabPresence.write(player.field_13995, MenuMod.WORLD);
                TabPresence.syncAll(player.field_13995);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A null nick clears the nickname. When setNickname returns a Number it is passed back as the
     * status; any other result, such as null from a void method, counts as success (1).
     */
    private static int write(class_3222 player, class_2561 nick) {
        try {
            Class<?> data = Class.forName("com.fibermc.essentialcommands.playerdata.PlayerData");
            Object access = data.getMethod("access", class_3222.class).invoke(null, player);
            Object result = data.getMethod("setNickname", class_2561.class).invoke(access, nick);
            return result instanceof Number n ? n.intValue() : 1;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] nick: " + t);
            return -1;
        }
    }
    /**
     * Any staff level other than NONE is accepted.
     */
    private static boolean staff(class_3222 player) { return StaffPerms.of(player) != StaffPerms.Level.NONE; }
    private static class_3222 player(CommandContext<class_2168> ctx) {
        try { return ctx.getSource().method_9207(); } catch (Exception e) { return null; }
    }
}
