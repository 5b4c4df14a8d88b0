/*
 * Forwards notifications to fr.telsavel.notify.Notify by reflection, looking up the class and
 * method on every call and swallowing any failure. Only the player overload translates title and
 * body through SrvLang and falls back to a coloured chat line; the UUID, broadcast, sticky and
 * clear methods pass their strings untranslated and simply do nothing when the call fails.
 */
package fr.telsavel.menu;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Relais vers telsavel-notify (réflexif, soft). */
public final class NotifyBridge {
    private NotifyBridge() {}

    /**
     * Title and body are translated for this player first. If telsavel-notify is absent or
     * throws, the same text is shown through fallback.
     */
    public static void send(class_3222 p, String kind, String titre, String corps) {
        // A null player returns before any translation or lookup.
        if (p == null) return;
        String title = SrvLang.auto(p, titre);
        String body = SrvLang.auto(p, corps);
        try {
            Class.forName("fr.telsavel.notify.Notify")
                 .getMethod("sendRaw", class_3222.class, String.class, String.class, String.class)
                 .invoke(null, p, kind, title, body);
            // The return skips the fallback only when the reflective call completed; any
            // throwable, including one thrown inside Notify, reaches fallback.
            return;
        } catch (Throwable ignored) {}
        fallback(p, kind, title, body);
    }

    /** Notification adressée par UUID. No-op si telsavel-notify absent. */
    public static void send(UUID uuid, String kind, String titre, String corps) {
        // No fallback exists here because there is no player object to send chat to, and the
        // strings are not translated.
        if (uuid == null) return;
        try {
            Class.forName("fr.telsavel.notify.Notify")
                 .getMethod("sendRawUuid", UUID.class, String.class, String.class, String.class)
                 .invoke(null, uuid, kind, titre, corps);
        } catch (Throwable ignored) {}
    }

    /** Diffusion serveur (kind/titre/corps bruts). No-op si telsavel-notify absent. */
    public static void broadcast(String kind, String titre, String corps) {
        try {
            Class.forName("fr.telsavel.notify.Notify")
                 .getMethod("broadcastRaw", String.class, String.class, String.class)
                 .invoke(null, kind, titre, corps);
        } catch (Throwable ignored) {}
    }

    /** Carte persistante à clé unique, durée en minutes. No-op si telsavel-notify absent. */
    public static void broadcastSticky(String kind, String titre, String corps, String key, double ttlMinutes) {
        // The key identifies the card, so broadcastClear with the same key removes it.
        try {
            Class.forName("fr.telsavel.notify.Notify")
                 .getMethod("broadcastStickyRaw", String.class, String.class, String.class, String.class, double.class)
                 .invoke(null, kind, titre, corps, key, ttlMinutes);
        } catch (Throwable ignored) {}
    }

    /** Retire une carte sticky pour tous. */
    public static void broadcastClear(String key) {
        try {
            Class.forName("fr.telsavel.notify.Notify")
                 .getMethod("broadcastClear", String.class)
                 .invoke(null, key);
        } catch (Throwable ignored) {}
    }

    private static void fallback(class_3222 p, String kind, String titre, String corps) {
        try {
            String c;
            // Kind is matched case-insensitively and null counts as INFO; unknown kinds and INFO
            // get white, e.g. "purchase" maps to green like SUCCESS.
            switch (kind == null ? "INFO" : kind.toUpperCase()) {
                case "SUCCESS":
                case "PURCHASE": c = "§a"; break;
                case "WARN":     c = "§e"; break;
                case "DANGER":   c = "§c"; break;
                case "STAFF":    c = "§d"; break;
                case "TICKET":   c = "§b"; break;
                default:         c = "§f"; break;
            }
            // For kind WARN, title "Pseudo" and body "Réservé au staff." the line reads "§e[!]
            // §fPseudo §7— Réservé au staff."; an empty or null body leaves only the title part.
            String line = c + "[!] §f" + (titre == null ? "" : titre);
            if (corps != null && !corps.isEmpty()) line += " §7— " + corps;
            p.method_7353(class_2561.method_43470(line), false);
        } catch (Throwable ignored) {}
    }
}
