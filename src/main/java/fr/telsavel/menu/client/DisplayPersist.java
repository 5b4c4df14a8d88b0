/*
 * Keeps the fullscreen choice in step between the game options, the window and the fullscreen key
 * in options.txt. tick() first runs a startup phase: from tick 40 it forces windowed mode, and if
 * the window still reports fullscreen it tries once more at tick 100, then marks the state
 * settled. Once settled, tick() watches the window and, on each change, saves the options and
 * writes the key. onVideoScreenClosed() settles at once and writes the value taken from the
 * options object.
 */
package fr.telsavel.menu.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Mémorise le mode Plein écran choisi dans Options → Graphismes.
 *
 * Source de vérité : options.txt (clé {@code fullscreen}) + fenêtre GLFW.
 */
public final class DisplayPersist {
    /**
     * Tick counts for the first forced windowed apply and for its single retry.
     */
    private static final int FIRST_APPLY_TICK = 40;
    private static final int RETRY_APPLY_TICK = 100;
    /**
     * ticks counts tick() calls made with a non-null client. appliedOnce and settled track the
     * startup phase, and lastWindowFs holds the last window state that was saved.
     */
    private static int ticks;
    private static boolean appliedOnce;
    private static boolean settled;
    private static Boolean lastWindowFs;

    private DisplayPersist() {
    }

    static void tick(class_310 mc) {
        if (mc == null) {
            return;
        }
        ticks++;
        if (!settled) {
            // Example: the first apply runs at tick 40. If the window still reports fullscreen,
            // nothing more happens until tick 100, when the retry runs and settles whatever the
            // result.
            boolean apply = (!appliedOnce && ticks >= FIRST_APPLY_TICK)
                    || (appliedOnce && ticks >= RETRY_APPLY_TICK);
            if (apply) {
                try {
                    applyFullscreen(mc, false);
                    writeOptions(mc);
                    writeFullscreenKey(false);
                    appliedOnce = true;
                    boolean actual = isWindowFullscreen(mc);
                    System.err.println("[telsavel-menu] display: launch windowed apply windowFs=" + actual);
                    // Settles as soon as the window is windowed, or at the retry whatever the
                    // result, so the startup phase always ends.
                    if (!actual || ticks >= RETRY_APPLY_TICK) {
                        settled = true;
                        lastWindowFs = actual;
                        System.err.println("[telsavel-menu] display: settled — F11 libre");
                    }
                } catch (Throwable t) {
                    System.err.println("[telsavel-menu] display persist: " + t);
                    // An error also settles, so the forced apply is not repeated on every tick.
                    settled = true;
                }
            }
            return;
        }
        try {
            boolean win = isWindowFullscreen(mc);
            // A null lastWindowFs makes the first settled tick save once. After that, only a
            // change in the window state triggers a save.
            if (lastWindowFs == null || lastWindowFs != win) {
                lastWindowFs = win;
                writeOptions(mc);
                writeFullscreenKey(win);
                System.err.println("[telsavel-menu] display: joueur → fullscreen=" + win + " (sauvé)");
            }
        } catch (Throwable ignored) {
        }
    }

    /** Après fermeture de l'écran Options → Graphismes. */
    public static void onVideoScreenClosed(class_310 mc) {
        try {
            // The key gets the value from the options object, while lastWindowFs takes the window
            // state, so tick() saves again only when the window changes later.
            boolean fs = getFullscreen(mc);
            settled = true;
            lastWindowFs = isWindowFullscreen(mc);
            writeOptions(mc);
            writeFullscreenKey(fs);
            System.err.println("[telsavel-menu] display: Graphismes → options.txt fullscreen=" + fs);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] display save on video close: " + t);
        }
    }

    /** Lecture brute de la clé fullscreen dans options.txt. */
    static Boolean readFullscreenFromDisk() {
        // Returns null when the file or the key is missing. The first fullscreen: line whose value
        // is true or false, in any case, decides; lines with other values are passed over.
        try {
            Path opt = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            if (!Files.isRegularFile(opt)) {
                return null;
            }
            for (String ln : Files.readAllLines(opt, StandardCharsets.UTF_8)) {
                if (ln.startsWith("fullscreen:")) {
                    String v = ln.substring("fullscreen:".length()).trim();
                    if ("true".equalsIgnoreCase(v)) {
                        return Boolean.TRUE;
                    }
                    if ("false".equalsIgnoreCase(v)) {
                        return Boolean.FALSE;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] read options.txt fullscreen: " + t);
            return null;
        }
    }

    /**
     * Replaces every fullscreen: line in place and appends one only if none existed; all other
     * lines are kept unchanged.
     */
    static void writeFullscreenKey(boolean fullscreen) {
        try {
            Path opt = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            List<String> lines = new ArrayList<>();
            boolean done = false;
            if (Files.isRegularFile(opt)) {
                for (String ln : Files.readAllLines(opt, StandardCharsets.UTF_8)) {
                    if (ln.startsWith("fullscreen:")) {
                        lines.add("fullscreen:" + (fullscreen ? "true" : "false"));
                        done = true;
                    } else {
                        lines.add(ln);
                    }
                }
            }
            if (!done) {
                lines.add("fullscreen:" + (fullscreen ? "true" : "false"));
            }
            Files.write(opt, lines, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] write fullscreen key: " + t);
        }
    }

    /**
     * Reads the value of the option object returned by method_42447. Any reflection failure reads
     * as false.
     */
    static boolean getFullscreen(class_310 mc) {
        try {
            Object gameOpts = OptionScreens.gameOptions(mc);
            Object video = gameOpts.getClass().getMethod("method_42447").invoke(gameOpts);
            Object value = video.getClass().getMethod("method_41753").invoke(video);
            return Boolean.TRUE.equals(value);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A missing window or any failure counts as windowed.
     */
    static boolean isWindowFullscreen(class_310 mc) {
        try {
            Object window = mc.getClass().getMethod("method_22683").invoke(mc);
            if (window == null) {
                return false;
            }
            return Boolean.TRUE.equals(window.getClass().getMethod("method_4498").invoke(window));
        } catch (Throwable t) {
            return false;
        }
    }

    static void applyFullscreen(class_310 mc, boolean enable) throws Exception {
        Object gameOpts = OptionScreens.gameOptions(mc);
        Object video = gameOpts.getClass().getMethod("method_42447").invoke(gameOpts);
        Object cur = video.getClass().getMethod("method_41753").invoke(video);
        // The option is set only when it differs from the target, and method_4500 is called on the
        // window only when the window state differs from the target.
        if (Boolean.TRUE.equals(cur) != enable) {
            video.getClass().getMethod("method_41748", Object.class).invoke(video, enable);
        }
        Object window = mc.getClass().getMethod("method_22683").invoke(mc);
        if (window == null) {
            return;
        }
        boolean actual = Boolean.TRUE.equals(
                window.getClass().getMethod("method_4498").invoke(window));
        if (actual != enable) {
            window.getClass().getMethod("method_4500").invoke(window);
        }
    }

    /**
     * Saves the game options through method_1640; a failure is logged and ignored.
     */
    static void writeOptions(class_310 mc) {
        try {
            Object gameOpts = OptionScreens.gameOptions(mc);
            gameOpts.getClass().getMethod("method_1640").invoke(gameOpts);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] options write: " + t);
        }
    }

}
