/*
 * Keeps the latest 80 chat lines, each already serialized as a JSON object, and joins them into
 * one snapshot with a focus flag. The dirty flag is set by add or markDirty and cleared by json,
 * so callers can skip rebuilding when nothing changed. Every method locks the class, so producers
 * and readers may run on different threads.
 */
package fr.telsavel.menu.client;

import java.util.ArrayList;
import java.util.List;

final class ChatLog {
    private static final int MAX = 80;
    private static final List<String> LINES = new ArrayList<>();
    private static boolean dirty = true;

    private ChatLog() {}

    static synchronized void add(String text, boolean system) {
        if (text == null) return;
        String t = text.trim();
        if (t.isEmpty()) return;
        // Escapes backslash and quote and turns CR and LF into spaces; other control characters
        // are dropped, so a"b becomes {"t":"a\"b"}.
        StringBuilder json = new StringBuilder(t.length() + 24);
        json.append("{\"t\":\"");
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            switch (c) {
                case '\\', '"' -> json.append('\\').append(c);
                case '\n', '\r' -> json.append(' ');
                default -> { if (c >= ' ' || c == '\u00A7') json.append(c); }
            }
        }
        json.append('"');
        // The sys key appears only for system lines.
        if (system) json.append(",\"sys\":true");
        json.append('}');
        LINES.add(json.toString());
        while (LINES.size() > MAX) LINES.remove(0);
        dirty = true;
    }

    /** Snapshot JSON des dernières lignes. Remet le drapeau sale à zéro. */
    static synchronized String json(boolean focused) {
        // Clearing happens before the lock is released, so a later add marks it dirty again.
        dirty = false;
        StringBuilder b = new StringBuilder(256 + LINES.size() * 40);
        // Example output: {"focus":true,"msgs":[{"t":"hi"},{"t":"ok","sys":true}]}.
        b.append("{\"focus\":").append(focused).append(",\"msgs\":[");
        for (int i = 0; i < LINES.size(); i++) {
            if (i > 0) b.append(',');
            b.append(LINES.get(i));
        }
        b.append("]}");
        return b.toString();
    }

    static synchronized boolean dirty() { return dirty; }
    static synchronized void markDirty() { dirty = true; }
}
