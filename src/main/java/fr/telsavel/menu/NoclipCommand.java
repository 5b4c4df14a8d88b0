package fr.telsavel.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1656;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Commande /noclip — staff uniquement. Bascule le vol + la traversée des murs
 * pour le joueur. Vol et collisions coupées sont forcés à chaque tick serveur.
 */
public final class NoclipCommand {
    /** Vitesse de vol vanilla. */
    private static final float VANILLA_FLY = 0.05f;
    /** Vitesse « normale » en noclip — lente, pour rester maîtresse du vol. */
    private static final float NOCLIP_FLY  = 0.10f;
    /** Vitesse en sprint en noclip — rapide, pour traverser vite. */
    private static final float NOCLIP_SPRINT = 0.25f;

    /**
     * Concurrent sets: the command, the server tick and beforeMove can reach them from different
     * threads, and tick removes entries while iterating.
     */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();
    /**
     * Holds the fly speed from before noclip, which is restored on disable.
     */
    private static final Map<UUID, Float> SAVED_FLY = new ConcurrentHashMap<>();

    private NoclipCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("noclip").executes(NoclipCommand::run));
    }

    /** Le joueur (par UUID) est-il actuellement en noclip ? */
    public static boolean isActive(java.util.UUID uuid) {
        return uuid != null && ACTIVE.contains(uuid);
    }

    /** Avant un déplacement : coupe les collisions (field_5960) de l'entité si elle est en noclip. */
    public static void beforeMove(Object entityObj) {
        try {
            if (!(entityObj instanceof class_1297 e)) return;
            java.util.UUID uuid = e.method_5667();
            boolean on = uuid != null && ACTIVE.contains(uuid);
            if (!on && clientLocalActive) {
                // Solo intégré : le joueur local du client n'est pas forcément dans ACTIVE ;
                // on le reconnaît via le flag client.
                on = isClientLocalPlayer(e);
            }
            if (on) e.field_5960 = true;
        } catch (Throwable ignored) {}
    }

    // ===== Compat solo intégré =====
    private static volatile boolean clientLocalActive = false;

    /** Posé côté client quand le noclip du joueur local est actif. */
    public static void setClientLocalActive(boolean on) { clientLocalActive = on; }

    public static boolean clientLocalActive() { return clientLocalActive; }

    /** Vrai si l'instance d'entité donnée est le joueur LOCAL du client (lecture réflexive de
     *  {@code Minecraft.player}). Toujours faux sans client chargé. */
    private static boolean isClientLocalPlayer(class_1297 ent) {
        // Compares by identity. Any reflection failure, including running without a client, yields
        // false.
        try {
            Class<?> mcCls = Class.forName("net.minecraft.class_310");
            Object mc = mcCls.getMethod("method_1551").invoke(null);
            if (mc == null) return false;
            Object player = mcCls.getField("field_1724").get(mc);
            return player == ent;
        } catch (Throwable t) { return false; }
    }

    public static void clear(java.util.UUID uuid) {
        if (uuid == null) return;
        ACTIVE.remove(uuid);
    }

    /** Tick serveur : maintient le noclip + le vol pour chaque joueur en noclip ;
     *  oublie les joueurs déconnectés. */
    public static void tick(MinecraftServer server) {
        // When nobody is in noclip, this skips the per-tick player lookups.
        if (ACTIVE.isEmpty() || server == null) return;
        try {
            Iterator<UUID> it = ACTIVE.iterator();
            while (it.hasNext()) {
                UUID id = it.next();
                class_3222 p = server.method_3760().method_14602(id);
                // Offline players are dropped here but their saved speed is kept, so toggling
                // /noclip after reconnecting restores the original speed.
                if (p == null) { it.remove(); continue; }
                applyTick(p);
            }
        } catch (Throwable t) { /* tick monde — on n'abat pas la boucle */ }
    }

    /** Active / désactive. Une exécution alterne. */
    private static int run(CommandContext<class_2168> ctx) {
        class_3222 p;
        try { p = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        if (StaffPerms.listedOf(p) == StaffPerms.Level.NONE) {
            NotifyBridge.send(p, "WARN", "Noclip", "Réservé au staff."); return 0;
        }
        try {
            UUID id = p.method_5667();
            boolean wasOn = ACTIVE.contains(id);
            boolean enable = !wasOn;

            class_1656 ab = p.method_31549();
            if (enable) {
                // The speed is saved before NOCLIP_FLY replaces it. putIfAbsent never overwrites
                // an entry that already exists.
                SAVED_FLY.putIfAbsent(id, ab.method_7252());
                ab.field_7478 = true; ab.field_7479 = true;
                p.field_5960 = true;
                ab.method_7248(NOCLIP_FLY);
                ACTIVE.add(id);
                // Re-pousse les abilities au client.
                p.method_7355();
                syncClient(p, true);
                NotifyBridge.send(p, "SUCCESS", "Noclip",
                    "Noclip activé — vol + traversée des murs (sprint = plus vite).");
            } else {
                ab.field_7479 = false;
                // Outside creative both flags are cleared; in creative field_7478 stays set. Speed
                // falls back to VANILLA_FLY when nothing was saved.
                if (!isCreative(p)) ab.field_7478 = false;
                p.field_5960 = false;
                Float saved = SAVED_FLY.remove(id);
                ab.method_7248(saved != null ? saved : VANILLA_FLY);
                ACTIVE.remove(id);
                p.method_7355();
                syncClient(p, false);
                NotifyBridge.send(p, "SUCCESS", "Noclip", "Noclip désactivé.");
            }
            return 1;
        } catch (Throwable t) {
            NotifyBridge.send(p, "DANGER", "Noclip", "Échec : " + t.getMessage());
            return 0;
        }
    }

    /** Tick d'un joueur en noclip : force le vol + le noclip, vitesse normale en marche,
     *  rapide en sprint. */
    private static void applyTick(class_3222 p) {
        try {
            p.field_5960 = true;                                 // collisions off
            class_1656 ab = p.method_31549();
            // These flags are re-forced every tick, so anything that clears them is undone within
            // one tick.
            if (!ab.field_7478) ab.field_7478 = true;
            if (!ab.field_7479) ab.field_7479 = true;
            // Vitesse selon le sprint. Mise à jour + envoi au client SEULEMENT si la vitesse change
            // (évite de spammer le réseau).
            boolean sprint = false;
            try { sprint = p.method_5624(); } catch (Throwable ignored) {}
            float target = sprint ? NOCLIP_SPRINT : NOCLIP_FLY;
            // Float tolerance. 0.10 and 0.25 differ by far more, so only a real sprint change
            // triggers an update.
            if (Math.abs(ab.method_7252() - target) > 0.001f) {
                ab.method_7248(target);
                p.method_7355();
            }
        } catch (Throwable ignored) {}
    }

    /** Notifie le client de l'état du noclip. */
    private static void syncClient(class_3222 p, boolean on) {
        try {
            // The client learns the state through the menu channel, e.g.
            // {"kind":"noclip","on":true}.
            Net.send(p, "{\"kind\":\"noclip\",\"on\":" + (on ? "true" : "false") + "}");
        } catch (Throwable ignored) {}
    }

    private static boolean isCreative(class_3222 p) {
        try { return p.field_13974.method_14257() == class_1934.field_9220; }
        catch (Throwable t) { return false; }
    }
}
