/*
 * Reads the EssentialCommands nickname by reflection: plain returns the trimmed text, or null when
 * there is none or anything fails; active and shown build on it to compare with, or fall back to,
 * the account name.
 */
package fr.telsavel.menu;

import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Lecture légère du pseudo EssentialCommands pour l’affichage global. */
public final class Nicknames {
    private Nicknames() {}

    public static String plain(class_3222 player) {
        if (player == null) return null;
        try {
            Class<?> data = Class.forName("com.fibermc.essentialcommands.playerdata.PlayerData");
            Object access = data.getMethod("access", class_3222.class).invoke(null, player);
            Object nick = data.getMethod("getNickname").invoke(access);
            // Only an Optional holding a text value is accepted; any other shape yields null.
            if (!(nick instanceof Optional<?> optional) || optional.isEmpty()) return null;
            if (!(optional.get() instanceof class_2561 text)) return null;
            String value = text.getString();
            if (value == null) return null;
            value = value.trim();
            return value.isEmpty() ? null : value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean active(class_3222 player) {
        String nick = plain(player);
        if (nick == null || player == null) return false;
        String real = player.method_5820();
        // A nickname that matches the account name ignoring case is not active, e.g. "steve" for
        // player "Steve"; a null account name makes any nickname active.
        return real == null || !nick.equalsIgnoreCase(real);
    }

    /**
     * Returns "?" for a null player; otherwise the nickname, falling back to the account name.
     */
    public static String shown(class_3222 player) {
        if (player == null) return "?";
        String nick = plain(player);
        return nick == null || nick.isEmpty() ? player.method_5820() : nick;
    }
}
