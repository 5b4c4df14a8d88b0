package fr.telsavel.menu.client;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import net.minecraft.class_310;

/**
 * Audio de l'intro. Le cue {@code "intro"} lit {@code cine_intro.wav} et coupe la musique du
 * jeu pendant la lecture ; {@link #stop} arrête le son et restaure la musique.
 */
public final class CineAudio {

    /**
     * Multiplied by the game's music volume, so the intro never plays louder than this fraction.
     */
    private static final float VOLUME = 0.24f; // plafond du volume de l'intro
    private static Clip clip;
    /**
     * Non-null only between duckVanillaMusic and restoreVanillaMusic.
     */
    private static Object musicOpt;      // option "musique" mise en sourdine
    private static Object musicSaved;    // valeur d'origine à restaurer au stop

    private CineAudio() {}

    public static void onCineStart(String cue) {
        // stop() also restores music ducked by a previous cue. Without it, the volume read below
        // would be 0.
        stop(); // évite le chevauchement si re-déclenchement
        if (cue == null) return;
        if ("intro".equals(cue)) {
            // Mémorise le volume de la musique du jeu, puis la coupe (restaurée au stop),
            // et joue la musique d'entrée à ce volume.
            final float vol = gameMusicVolume();
            duckVanillaMusic();
            playIntro(vol);
        }
    }

    /** Coupe la musique d'entrée et restaure le volume de musique du jeu. */
    public static void stop() {
        try { if (clip != null) { clip.stop(); clip.close(); } } catch (Throwable ignored) {}
        clip = null;
        restoreVanillaMusic();
    }

    private static void playIntro(float vol) {
        InputStream is = null;
        AudioInputStream src = null, play = null;
        Clip c = null;
        try {
            is = CineAudio.class.getResourceAsStream("/assets/telsavel-menu/sounds/cine_intro.wav");
            if (is == null) { System.err.println("[telsavel-menu] cine audio: wav manquant"); return; }
            // Buffered because format detection needs mark/reset on the stream.
            src = AudioSystem.getAudioInputStream(new BufferedInputStream(is));
            AudioFormat f = src.getFormat();
            // convertit en PCM signé 16 bits si la conversion est possible
            AudioFormat target = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(),
                16, f.getChannels(), f.getChannels() * 2, f.getSampleRate(), false);
            play = AudioSystem.isConversionSupported(target, f)
                ? AudioSystem.getAudioInputStream(target, src) : src;
            c = AudioSystem.getClip();
            c.open(play);
            setVolume(c, VOLUME * vol);
            // Published only after open succeeds, so stop() never sees a half-opened clip.
            clip = c;
            c.start();
        } catch (Throwable t) {
            if (c != null && clip != c) closeQuietly(c);
            System.err.println("[telsavel-menu] cine audio: " + t);
        } finally {
            closeQuietly(play);
            closeQuietly(src);
            closeQuietly(is);
        }
    }

    private static void closeQuietly(AutoCloseable res) {
        if (res == null) return;
        try { res.close(); } catch (Throwable ignored) {}
    }

    /** Volume effectif de la musique du jeu [0..1] (maître × musique, lu via réflexion). */
    private static float gameMusicVolume() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) return 1f;
            Object opts = mc.getClass().getField("field_1690").get(mc); // options
            Class<?> sc = Class.forName("net.minecraft.class_3419"); // SoundCategory
            Object master = sc.getField("field_15250").get(null);
            Object music = sc.getField("field_15253").get(null);
            double m = slider(opts, sc, master);
            double u = slider(opts, sc, music);
            // Example: master 0.5 and music 0.8 give 0.4. Any failure gives full volume.
            return (float) Math.max(0.0, Math.min(1.0, m * u));
        } catch (Throwable t) { return 1f; }
    }

    /** Valeur d'un réglage sonore : options.method_1632(category).method_41753(). */
    private static double slider(Object opts, Class<?> sc, Object category) throws Exception {
        Object opt = opts.getClass().getMethod("method_1632", sc).invoke(opts, category);
        Object v = opt.getClass().getMethod("method_41753").invoke(opt);
        return v instanceof Number n ? n.doubleValue() : 1.0;
    }

    private static void setVolume(Clip c, float vol) {
        try {
            if (!c.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
            FloatControl fc = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
            // The 0.001 floor keeps log10 finite (-60 dB). Example: 0.24 * 0.4 = 0.096 gives about
            // -20.4 dB.
            float clamped = Math.max(0.001f, Math.min(1f, vol));
            float db = (float) (20.0 * Math.log10(clamped));
            // Clamped to the range the line supports.
            fc.setValue(Math.max(fc.getMinimum(), Math.min(fc.getMaximum(), db)));
        } catch (Throwable ignored) {}
    }

    /** Mémorise le volume de la catégorie musique (via réflexion) et le coupe. */
    private static void duckVanillaMusic() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            Object opts = mc.getClass().getField("field_1690").get(mc); // options
            Class<?> sc = Class.forName("net.minecraft.class_3419"); // SoundCategory
            Object music = sc.getField("field_15253").get(null); // MUSIC
            Object opt = opts.getClass().getMethod("method_1632", sc).invoke(opts, music);
            musicSaved = opt.getClass().getMethod("method_41753").invoke(opt);
            musicOpt = opt;
            // If this write fails, restoring later simply writes back the unchanged value.
            opt.getClass().getMethod("method_41748", Object.class).invoke(opt, 0.0);
        } catch (Throwable ignored) {}
    }

    /** Restaure le volume de musique du jeu (valeur mémorisée par {@link #duckVanillaMusic}). */
    private static void restoreVanillaMusic() {
        Object opt = musicOpt, saved = musicSaved;
        // Cleared before restoring, so a second stop() does nothing.
        musicOpt = null;
        musicSaved = null;
        if (opt == null || saved == null) return;
        try { opt.getClass().getMethod("method_41748", Object.class).invoke(opt, saved); }
        catch (Throwable ignored) {}
    }
}
