package fr.telsavel.menu;

/** Identifiants courts dérivés de deux chaînes. */
public final class ChatIds {

    private ChatIds() {}

    /** Hachage FNV-1a 32 bits des deux valeurs (séparées par un saut de ligne), en hexadécimal. */
    public static String of(String serverId, String playerUuid) {
        String input = (serverId == null ? "" : serverId) + "\n"
            + (playerUuid == null ? "" : playerUuid);
        int hash = 0x811c9dc5;
        // Hashes UTF-16 chars, not bytes; int overflow wraps modulo 2^32, and %08x prints
        // negatives as eight hex digits.
        for (int i = 0; i < input.length(); i++) {
            hash ^= input.charAt(i);
            hash *= 0x01000193;
        }
        return String.format("%08x", hash);
    }
}
