package fr.telsavel.menu;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

/**
 * Canal réseau du menu in-game : états poussés au joueur + actions effectuées.
 * Payloads JSON en chaîne.
 */
public final class Net {
    private Net() {}

    /**
     * The menu channels are registered outside any try, so a failure there stops registration.
     * Only the shared channels below tolerate a duplicate.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(MenuPayload.ID, MenuPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MenuAction.ID, MenuAction.CODEC);
        // Canaux partagés : peuvent déjà être enregistrés par un autre mod, l'erreur est alors ignorée.
        try { PayloadTypeRegistry.playS2C().register(XferPayload.ID, XferPayload.CODEC); } catch (Throwable ignored) {}
        try { PayloadTypeRegistry.playS2C().register(GChatPayload.ID, GChatPayload.CODEC); } catch (Throwable ignored) {}
        try { PayloadTypeRegistry.playS2C().register(SChatPayload.ID, SChatPayload.CODEC); } catch (Throwable ignored) {}
    }

    /** Envoie un état JSON au joueur. */
    public static void send(class_3222 p, String json) {
        // A null state is still sent as a valid empty JSON object.
        if (json == null) json = "{}";
        // Garde-fou : un payload trop volumineux est remplacé par une vue d'erreur allégée
        // (vue admin vide pour l'admin) plutôt que de risquer le kick.
        if (json.length() > 100_000) {
            if (json.contains("\"kind\":\"admin\"")) {
                json = "{\"kind\":\"admin\",\"err\":\"Données trop volumineuses — ouvre Inventaire/Pokémon séparément.\",\"tab\":\"players\",\"page\":0,\"q\":\"\",\"rows\":[],\"suggestions\":[]}";
            } else {
                json = "{\"kind\":\"err\",\"err\":\"Données trop volumineuses.\"}";
            }
        }
        try { ServerPlayNetworking.send(p, new MenuPayload(json)); } catch (Throwable e) { /* hors play : ignoré */ }
    }

    /** Téléporte un joueur vers un mini-jeu. Couche sécurité (TransferLock) ; puis tente la voie native
     *  (relais Guilde) ; sinon repli « transfer » Minecraft. */
    public static void connect(class_3222 p, String dest) {
        // Each step is guarded on its own, so a missing class never blocks the next step. The
        // inventory save runs before the hand-off.
        try { Class<?> c = Class.forName("fr.telsavel.tf.TransferLock");
              c.getMethod("begin", class_3222.class, String.class).invoke(null, p, dest); } catch (Throwable ignored) {}
        try { Class<?> c = Class.forName("fr.telsavel.invsync.InvSyncMod");
              c.getMethod("save", class_3222.class).invoke(null, p); } catch (Throwable ignored) {}
        try { Class<?> g = Class.forName("fr.telsavel.guild.Net");
              g.getMethod("connect", class_3222.class, String.class).invoke(null, p, dest);
        } catch (Throwable e) {
            // Guilde absente : repli sur le « transfer » MC.
            send(p, "{\"kind\":\"xfer\",\"dest\":\"" + esc(dest) + "\"}");
            try { ServerPlayNetworking.send(p, new XferPayload(dest)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes stay single: a"b\
     * becomes a\"b\\.
     */
    public static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
