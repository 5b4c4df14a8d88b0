/*
 * Mirrors Chunky pre-generation progress onto a HUD sticky note and posts one success toast when
 * generation ends. hook finds the Chunky API by reflection and registers onProgress and onComplete
 * as callbacks. onProgress throttles updates to the chunky-prep sticky, and both callbacks end in
 * finish, which clears the sticky and sends the toast. The static fields active, lastPct and
 * lastPushAt carry state between callbacks, and finish checks them so that a single run yields at
 * most one toast.
 */
package fr.telsavel.menu;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Notes d’info / progression pour le HUD Bridge pendant une pré-génération Chunky.
 *
 * <ul>
 *   <li>Sticky <code>chunky-prep</code> : mise à jour des % + ETA</li>
 *   <li>Toast : message final uniquement quand Chunky a fini</li>
 * </ul>
 *
 * L'API Chunky est appelée par réflexion.
 */
public final class ChunkyNotify {
    private static final String STICKY_ID = "chunky-prep";
    private static final long MIN_INTERVAL_MS = 4000L;

    /**
     * Set only after both callbacks are registered, so a call that found no provider or API can
     * try again later.
     */
    private static boolean hooked;
    private static long lastPushAt;
    private static int lastPct = -1;
    private static boolean active;

    private ChunkyNotify() { }

    /** Enregistre les callbacks Chunky (sans effet si Chunky est absent). */
    public static void hook() {
        if (hooked) {
            return;
        }
        try {
            Class<?> providerType = Class.forName("org.popcraft.chunky.ChunkyProvider");
            Object provider = providerType.getMethod("get").invoke(null);
            if (provider == null) {
                return;
            }
            Method getApi = provider.getClass().getMethod("getApi");
            Object api = getApi.invoke(provider);
            if (api == null) {
                return;
            }
            Method onProgress = api.getClass().getMethod("onGenerationProgress", Consumer.class);
            Method onComplete = api.getClass().getMethod("onGenerationComplete", Consumer.class);

            Consumer<Object> progressHandler = ChunkyNotify::onProgress;
            Consumer<Object> completeHandler = ChunkyNotify::onComplete;
            onProgress.invoke(api, progressHandler);
            onComplete.invoke(api, completeHandler);

            hooked = true;
            System.err.println("[telsavel-menu] Chunky → toast HUD (bossbar silencieuse)");
        } catch (ClassNotFoundException ignored) {
            // Chunky absent
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] ChunkyNotify hook: " + t);
        }
    }

    private static void onProgress(Object progress) {
        try {
            Class<?> cls = progress.getClass();
            String world = String.valueOf(cls.getMethod("world").invoke(progress));
            boolean complete = Boolean.TRUE.equals(cls.getMethod("complete").invoke(progress));
            float pct = ((Number) cls.getMethod("progress").invoke(progress)).floatValue();
            long hours = ((Number) cls.getMethod("hours").invoke(progress)).longValue();
            long minutes = ((Number) cls.getMethod("minutes").invoke(progress)).longValue();
            long seconds = ((Number) cls.getMethod("seconds").invoke(progress)).longValue();

            if (complete) {
                finish(world);
                return;
            }

            // The percentage is rounded and clamped to 0..100, so 42.6 becomes 43, and the result
            // is compared with lastPct for throttling.
            int pct100 = Math.max(0, Math.min(100, Math.round(pct)));
            long now = System.currentTimeMillis();
            // While active, an unchanged percentage is pushed again only after 15 s have passed
            // since the last push; any change of percentage goes out at once.
            if (active && pct100 == lastPct && now - lastPushAt < MIN_INTERVAL_MS) {
                return;
            }
            if (active && pct100 == lastPct && now - lastPushAt < 15000L) {
                return;
            }
            lastPushAt = now;
            lastPct = pct100;
            active = true;

            // The bar fraction uses the unrounded value, so 42.6 gives 0.426.
            double fraction = Math.max(0, Math.min(1, pct / 100.0));
            String title = "Préparation de la carte";
            String body = "Monde : " + worldLabel(world) + " · " + pct100 + " % terminé · "
                    + "reste environ " + eta(hours, minutes, seconds);
            NotifyBridge.broadcastSticky(STICKY_ID, "INFO", title, body, fraction);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] ChunkyNotify progress: " + t);
        }
    }

    private static void onComplete(Object progress) {
        try {
            Class<?> cls = progress.getClass();
            String world = String.valueOf(cls.getMethod("world").invoke(progress));
            finish(world);
        } catch (Throwable t) {
            // When the world cannot be read, finish still runs; worldLabel returns "?" unchanged
            // because it contains no colon.
            finish("?");
        }
    }

    private static void finish(String world) {
        // Nothing happens unless a progress update has been shown, so a complete progress event
        // followed by onComplete gives one toast, and a run with no progress gives none.
        if (!active && lastPct < 0) {
            return;
        }
        active = false;
        lastPct = -1;
        NotifyBridge.broadcastClear(STICKY_ID);
        NotifyBridge.broadcast(
                "SUCCESS",
                "Carte prête",
                "La préparation de " + worldLabel(world) + " est terminée."
        );
    }

    private static String worldLabel(String world) {
        if (world == null) {
            return "monde";
        }
        String low = world.toLowerCase(Locale.ROOT);
        // Nether is tested before End; other namespaced ids keep only their path, so
        // "minecraft:custom" gives "custom".
        if (low.endsWith("overworld") || low.equals("overworld")) {
            return "Overworld";
        }
        if (low.contains("nether")) {
            return "Nether";
        }
        if (low.contains("the_end") || low.endsWith(":end") || low.equals("end")) {
            return "End";
        }
        int colon = low.indexOf(':');
        return colon >= 0 ? world.substring(colon + 1) : world;
    }

    private static String eta(long hours, long minutes, long seconds) {
        // At most two units are shown, starting from the largest non-zero one; 1 h 5 min 30 s
        // prints "1 h 5 min", and all zeros print "quelques secondes".
        if (hours > 0) {
            return hours + " h " + minutes + " min";
        }
        if (minutes > 0) {
            return minutes + " min " + seconds + " s";
        }
        if (seconds <= 0) {
            return "quelques secondes";
        }
        return seconds + " s";
    }
}
