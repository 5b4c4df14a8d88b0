package fr.telsavel.menu.client;

import net.minecraft.class_332;

/**
 * Pont chat : transmet les messages reçus à {@link ChatLog}. Aucun rendu web (stub inoffensif).
 */
public final class WebChat {
    private WebChat() { }

    /**
     * Null and empty messages are dropped before they reach ChatLog.
     */
    public static void onMessage(String message) {
        if (message == null || message.isEmpty()) return;
        ChatLog.add(message, false);
    }

    public static boolean render(class_332 graphics) { return false; }

    static void tick() { }
}
