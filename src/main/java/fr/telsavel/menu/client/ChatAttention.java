/*
 * Prefixes chat lines of the form "[TARGET] AUTHOR » content" with a clickable marker that runs a
 * report command (/flag in English, /signaler otherwise), built from an id derived from author and
 * content, and shows a hover hint. The message comes back unchanged if hasCp is set, if it is
 * null, if it already starts with "[!]" or the marker, or if it does not fit the shape and length
 * limits.
 */
package fr.telsavel.menu.client;

import fr.telsavel.menu.ChatIds;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

final class ChatAttention {

    private ChatAttention() {}

    static class_2561 decorate(class_2561 msg, boolean hasCp) {
        if (hasCp || msg == null) return msg;
        String plain = msg.getString();
        if (plain == null || plain.startsWith("[!]") || plain.startsWith("\ue203")) return msg;
        // Forme stricte [CIBLE] AUTEUR » contenu.
        int cb = plain.indexOf("] ");
        int sep = plain.indexOf(" » ");
        // Example: "[G] Bob » hi" gives cb=2 and sep=7. The author is "Bob" and the content is
        // "hi". At least one character must separate "] " from " » ".
        if (cb < 1 || sep <= cb + 2 || !plain.startsWith("[")) return msg;
        String author = stripBadges(plain.substring(cb + 2, sep).trim());
        String content = plain.substring(sep + 3).trim();
        if (author.isEmpty() || content.isEmpty()) return msg;
        if (author.indexOf(' ') >= 0 && author.length() > 32) return msg; // auteur avec espace et trop long
        // Caps of 32 characters for the author and 256 for the content, measured after trimming.
        if (author.length() > 32 || content.length() > 256) return msg;

        String id = ChatIds.of(author, content);
        String cmd = ClientLang.isEnglish() ? "/flag " + id : "/signaler " + id;
        String hint = ClientLang.isEnglish() ? "Report this message" : "Signaler ce message";

        class_5250 warn = class_2561.method_43470("\ue203 ");
        warn.method_10862(class_2583.field_24360
            .method_36139(0xFFFFFF)
            .method_10958(new class_2558(class_2558.class_2559.field_11750, cmd))
            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hint))));

        // An empty root holds the marker and then the original message as siblings, so the
        // marker's click and hover style stays on the marker.
        class_5250 out = class_2561.method_43470("");
        out.method_10852(warn);
        out.method_10852(msg);
        return out;
    }

    private static String stripBadges(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Private-use code points U+E000–U+F8FF are dropped from the author before the id is
            // built.
            if (cp >= 0xE000 && cp <= 0xF8FF) continue; // PUA d'icônes
            if (b.length() == 0 && Character.isWhitespace(cp)) continue; // espace de tête
            b.appendCodePoint(cp);
        }
        return b.toString().trim();
    }
}
