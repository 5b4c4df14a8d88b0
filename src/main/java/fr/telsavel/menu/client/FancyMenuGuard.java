/*
 * Keeps the de.keksuccino.fancymenu customization overlay switched off by rewriting its options
 * through reflection. tick() checks which screen is open and calls suppress() at most every 200 ms
 * on one of the listed web screens and every 1000 ms elsewhere. suppress() forces four options; on
 * a web screen it also detaches that library's mouse captures and removes its menu bar overlay.
 * ensurePresent() looks for the library once and reuses the answer, so when the library is absent
 * each pass stops at a boolean check.
 */
package fr.telsavel.menu.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Désactive l’overlay de personnalisation de FancyMenu.
 */
final class FancyMenuGuard {
    /**
     * tried and present cache the one-time class lookup. lastForceAt holds the time of the last
     * pass, in epoch milliseconds.
     */
    private static boolean tried;
    private static boolean present;
    private static long lastForceAt;

    private FancyMenuGuard() {
    }

    static void tick() {
        class_437 cur = null;
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                cur = mc.field_1755;
            }
        } catch (Throwable ignored) {
        }
        // Any of these screens counts as a web screen and shortens the throttle interval.
        boolean inWeb = cur instanceof WebPauseScreen || cur instanceof WebMenuScreen
                || cur instanceof WebInvScreen || cur instanceof WebChatScreen
                || cur instanceof WebOptionsScreen || cur instanceof WebFrontScreen
                || cur instanceof WebTutoScreen
                || cur instanceof WebLegInfoScreen || cur instanceof WebReportScreen
                || cur instanceof WebTicketScreen;
        long now = System.currentTimeMillis();
        long interval = inWeb ? 200L : 1000L;
        // Example: after a pass at 1000 ms, a call on a web screen at 1150 ms returns early, while
        // one at 1200 ms runs.
        if (now - lastForceAt < interval) {
            return;
        }
        lastForceAt = now;
        suppress(inWeb);
    }

    /** Une passe : force les options FancyMenu ; sur un écran web, détache aussi la souris et retire la barre de menu. */
    static void suppress(boolean web) {
        if (!ensurePresent()) {
            return;
        }
        try {
            Class<?> fm = Class.forName("de.keksuccino.fancymenu.FancyMenu");
            Object options = fm.getMethod("getOptions").invoke(null);
            if (options != null) {
                // Turns the overlay, advanced mode and the debug overlay off and turns modpack
                // mode on. forceBool writes a value only when it differs from the wanted one.
                forceBool(options, "showCustomizationOverlay", false);
                forceBool(options, "modpackMode", true);
                forceBool(options, "advancedCustomizationMode", false);
                forceBool(options, "showDebugOverlay", false);
            }
        } catch (Throwable ignored) {
        }

        if (!web) {
            return;
        }

        // Écran web actif : détache les captures souris de FancyMenu et retire sa barre de menu.
        try {
            Class<?> handler = Class.forName("de.keksuccino.fancymenu.util.rendering.ui.screen.ScreenOverlayHandler");
            // A missing method is skipped on its own, so the menu bar removal below still runs.
            try {
                handler.getMethod("detachMouseCaptures").invoke(null);
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Class<?> ov = Class.forName("de.keksuccino.fancymenu.customization.overlay.CustomizationOverlay");
                Object menuBar = ov.getField("CUSTOMIZATION_MENU_BAR").get(null);
                // A numeric handle goes to removeOverlay(long) when that method exists, otherwise
                // to removeOverlay(Long). A handle that is not a number is passed with its own
                // class as the parameter type.
                if (menuBar instanceof Number) {
                    long ol = ((Number) menuBar).longValue();
                    try {
                        handler.getMethod("removeOverlay", long.class).invoke(null, ol);
                    } catch (NoSuchMethodException ignored) {
                        handler.getMethod("removeOverlay", Long.class).invoke(null, Long.valueOf(ol));
                    }
                } else if (menuBar != null) {
                    handler.getMethod("removeOverlay", menuBar.getClass()).invoke(null, menuBar);
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The lookup runs only once; later calls return the first answer even if the class becomes
     * loadable afterwards.
     */
    private static boolean ensurePresent() {
        if (tried) {
            return present;
        }
        tried = true;
        try {
            Class.forName("de.keksuccino.fancymenu.FancyMenu");
            present = true;
        } catch (Throwable ignored) {
            present = false;
        }
        return present;
    }

    /**
     * Does nothing when the option is null or already holds the wanted Boolean. Any reflection
     * failure leaves the option unchanged.
     */
    private static void forceBool(Object options, String fieldName, boolean want) {
        try {
            Object opt = options.getClass().getField(fieldName).get(options);
            if (opt == null) {
                return;
            }
            Object cur = opt.getClass().getMethod("getValue").invoke(opt);
            if (cur instanceof Boolean && ((Boolean) cur).booleanValue() == want) {
                return;
            }
            opt.getClass().getMethod("setValue", Object.class).invoke(opt, want);
        } catch (Throwable ignored) {
        }
    }
}
