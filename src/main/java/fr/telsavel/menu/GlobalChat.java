package fr.telsavel.menu;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;

/**
 * Tchat mondial : le message est intercepté (jamais broadcasté localement) puis envoyé
 * au client de l'expéditeur sur le canal "telsavel:gchat", en texte brut (sans signature),
 * avec le serveur d'origine, le pseudo affiché et le grade.
 */
public final class GlobalChat {
    private GlobalChat() {}

    /**
     * Separates the six payload fields in this order: server, shown name, text, grade name, grade
     * colour, and the nick flag ("1" or "0").
     */
    static final String SEP = "\u001F";

    /** Intercepte le tchat : vérifie le mute, mémorise, puis envoie au client avec le serveur d'origine. */
    public static void register() {
        // Returning false cancels the normal broadcast; returning true lets vanilla chat handle
        // the message unchanged.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            try {
                String plain = plainOf(message);
                // Unreadable or blank text falls back to normal chat instead of being swallowed.
                if (plain == null || plain.isEmpty()) return true;
                // A muted player's message is dropped, and only the sender gets the notice. An
                // empty reason uses the default text.
                if (Sanctions.isMuted(sender.method_5667())) {
                    String why = Sanctions.muteReason(sender.method_5667());
                    NotifyBridge.send(sender, "DANGER", "Mute",
                            why.isEmpty() ? "Tu ne peux pas parler." : why);
                    return false;
                }
                // Événement quiz : une réponse dans le tchat peut remporter le tour.
                try { ChatEventQuiz.tryAnswerFromChat(sender, plain); }
                catch (Throwable t) { System.err.println("[telsavel-menu] event quiz: " + t); }
                // Pseudo affiché (alias si défini, sinon username).
                String srv = MenuMod.WORLD == null ? "?" : MenuMod.WORLD;
                boolean nicked = Nicknames.active(sender);
                String showName = Nicknames.shown(sender);
                // mémorise le message (identifiant unique pour les signalements)
                ChatReports.remember(ChatIds.of(showName, plain), showName, plain, srv);
                // grade affiché + sa couleur → client
                String gName = "", gHex = "";
                // If the grade lookup fails, the name and colour stay empty instead of the message
                // being lost.
                try {
                    DisplayGrade dg = DisplayGrade.of(sender.method_5667());
                    gName = dg.prefix; gHex = dg.colorHex;
                } catch (Throwable t) {}
                ServerPlayNetworking.send(sender,
                        new GChatPayload(srv + SEP + showName + SEP + plain + SEP + gName + SEP + gHex + SEP + (nicked ? "1" : "0")));
                return false; // tchat GLOBAL : jamais broadcasté localement
            } catch (Throwable t) {
                System.err.println("[telsavel-menu] gchat: " + t);
                // On any failure vanilla chat takes over, so the message still goes through.
                return true;
            }
        });
    }

    /** Texte brut du message (par réflexion, sans dépendre de la signature). */
    private static String plainOf(Object message) {
        try {
            // Only a missing method falls through to the second lookup. Any other failure here
            // goes to the outer catch and returns null.
            try { // method_44862 : contenu brut (String)
                Object o = message.getClass().getMethod("method_44862").invoke(message);
                if (o != null) { String s = String.valueOf(o).trim(); if (!s.isEmpty()) return s; }
            } catch (NoSuchMethodException ignored) {}
            // sinon method_46291 : contenu en texte → chaîne
            Object content = message.getClass().getMethod("method_46291").invoke(message);
            if (content instanceof class_2561 t) return t.getString();
            if (content != null) return String.valueOf(content.getClass().getMethod("getString").invoke(content));
        } catch (Throwable t) { System.err.println("[telsavel-menu] gchat plain: " + t); }
        return null;
    }

    static String label(String srv) {
        if (srv == null) return "?";
        switch (srv) {
            case "spawn": return "Spawn";
            case "ressource1": return "Monde 1";
            case "ressource2": return "Monde 2";
            case "ressource3": return "Lobby";
            default: return srv;
        }
    }
}
