/*
 * Reports Simple Voice Chat state into a HUD JSON object and changes its microphone settings,
 * reaching the mod's classes only through reflection so the menu still runs when the mod is
 * absent. Presence is detected once and cached. fillHud reads the player state manager, the
 * activation mode and the mic thread, and folds them into one state string. The setters write
 * through the mod's config option objects by calling set and then save. Any reflection failure
 * turns into a fallback value or false instead of an exception.
 */
package fr.telsavel.menu.client;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Pont par RÉFLEXION avec Simple Voice Chat.
 * Les classes ne sont jamais référencées à la compilation. État lu depuis {@code ClientManager} /
 * {@code VoicechatClient.CLIENT_CONFIG}, actions dans {@link #setMode} / {@link #setMuted}.
 */
final class VoiceBridge {

    /**
     * Cached detection result, null until the first check. available() keeps the first answer,
     * even false, while availableFresh() re-detects whenever it is not true.
     */
    private static Boolean present;
    /**
     * Set before the attempt, so the native icons are hidden at most once per session even if the
     * reflection fails.
     */
    private static boolean hidNativeHud;
    /**
     * Once set, the missing-mod toast is not shown again by this class; lastMissingToastMs also
     * requires more than 1500 ms since the previous toast.
     */
    private static boolean missingHintShown;
    private static long lastMissingToastMs;

    private VoiceBridge() {
    }

    static boolean available() {
        if (present == null) {
            present = detect();
        }
        return present;
    }

    /**
     * Asks the Fabric loader for mod id "voicechat" first. If that throws or returns false, it
     * tries to load the client class by name. Throwable is caught so that a NoClassDefFoundError
     * counts as absence.
     */
    private static boolean detect() {
        try {
            if (FabricLoader.getInstance().isModLoaded("voicechat")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            Class.forName("de.maxhenkel.voicechat.VoicechatClient");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Re-détecte le mod s'il n'a pas encore été trouvé. */
    private static boolean availableFresh() {
        if (present == null || !present) {
            present = detect();
        }
        return present;
    }

    /** Remplit {@code voice} dans le HUD : {@code idle|talking|whisper|muted|disabled|disconnected|off}. */
    static void fillHud(JsonObject h) {
        if (!available()) {
            h.addProperty("voice", "off");
            h.addProperty("voiceMode", "none");
            h.addProperty("voiceOk", false);
            return;
        }
        try {
            // Runs before the state is read, so the custom HUD replaces the mod's own icons from
            // the first frame it is filled.
            hideNativeHudOnce();
            Object psm = playerStateManager();
            boolean disabled = invokeBool(psm, "isDisabled");
            boolean disconnected = invokeBool(psm, "isDisconnected");
            boolean muted = invokeBool(psm, "isMuted");
            String mode = activationMode();
            boolean talking = false;
            boolean whisper = false;
            Object vclient = voiceClient();
            // With no voice client, or no mic thread, talking and whisper stay false, so the state
            // can only be disconnected, disabled, muted or idle.
            if (vclient != null) {
                Object micThread = vclient.getClass().getMethod("getMicThread").invoke(vclient);
                if (micThread != null) {
                    talking = invokeBool(micThread, "isTalking");
                    whisper = invokeBool(micThread, "isWhispering");
                }
            }
            // The first matching flag wins: disconnected, then disabled, then muted, then whisper,
            // then talking. Mute is reported only in VOICE mode. For example, muted in PTT mode
            // while whispering gives "whisper", and disconnected while talking gives
            // "disconnected".
            String state;
            if (disconnected) {
                state = "disconnected";
            } else if (disabled) {
                state = "disabled";
            } else if (muted && "VOICE".equals(mode)) {
                state = "muted";
            } else if (whisper) {
                state = "whisper";
            } else if (talking) {
                state = "talking";
            } else {
                state = "idle";
            }
            h.addProperty("voice", state);
            h.addProperty("voiceMode", mode);
            h.addProperty("voiceOk", true);
            // True for both normal talking and whispering.
            h.addProperty("voiceTalking", talking || whisper);
        } catch (Throwable t) {
            h.addProperty("voice", "off");
            h.addProperty("voiceMode", "none");
            h.addProperty("voiceOk", false);
        }
    }

    /** Ouvre l'écran de réglages du chat vocal, sinon affiche un avertissement. */
    static void openSettings(class_310 client, class_437 from) {
        // Re-detects first, so a mod detected later is picked up. A null client also leads to the
        // toast branch, and toast receives that null client.
        if (!availableFresh() || client == null) {
            long now = System.currentTimeMillis();
            if (!missingHintShown && now - lastMissingToastMs > 1500L) {
                missingHintShown = true;
                lastMissingToastMs = now;
                OptionScreens.toast(client,
                        "Simple Voice Chat manquant — ferme le jeu, relance le launcher Traîner-Frontier (Jouer) "
                                + "pour mettre à jour le pack 1.5.119+");
            }
            return;
        }
        try {
            // Tries the settings screen first. The constructor taking the parent screen is
            // preferred, and the no-arg constructor is used only when that constructor does not
            // exist.
            Class<?> cls = Class.forName("de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen");
            class_437 screen;
            try {
                screen = (class_437) cls.getConstructor(class_437.class)
                        .newInstance(from);
            } catch (NoSuchMethodException e2) {
                screen = (class_437) cls.getConstructor().newInstance();
            }
            client.method_1507(screen);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] voice settings: " + t);
            // Any failure with the settings screen falls back to VoiceChatScreen, using the same
            // constructor order. If that also fails, an error toast is shown.
            try {
                Class<?> cls = Class.forName("de.maxhenkel.voicechat.gui.VoiceChatScreen");
                class_437 screen;
                try {
                    screen = (class_437) cls.getConstructor(class_437.class)
                            .newInstance(from);
                } catch (NoSuchMethodException e2) {
                    screen = (class_437) cls.getConstructor().newInstance();
                }
                client.method_1507(screen);
            } catch (Throwable t2) {
                OptionScreens.toast(client, "Impossible d'ouvrir le chat vocal");
            }
        }
    }

    // -------- Actions --------

    /** {@code "PTT"} | {@code "VOICE"} -> micro en push-to-talk / activation vocale. */
    static boolean setMode(String mode) {
        if (!available()) {
            return false;
        }
        try {
            Object cfg = clientConfig();
            Object opt = cfg.getClass().getField("microphoneActivationType").get(cfg);
            Class<?> enumCls = Class.forName(
                    "de.maxhenkel.voicechat.voice.client.MicrophoneActivationType");
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Object val = Enum.valueOf((Class) enumCls, mode.equalsIgnoreCase("VOICE") ? "VOICE" : "PTT");
            opt.getClass().getMethod("set", Object.class).invoke(opt, val);
            // save persists the option; set alone changes only the value in memory.
            opt.getClass().getMethod("save").invoke(opt);
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] voice setMode: " + t);
            return false;
        }
    }

    /** Coupe le micro (état enregistré dans la config). */
    static boolean setMuted(boolean muted) {
        if (!available()) {
            return false;
        }
        try {
            Object psm = playerStateManager();
            // Updates the runtime state first, then persists it through the config option "muted".
            // If the config step fails after the runtime call, the mute stays in effect but the
            // method returns false.
            psm.getClass().getMethod("setMuted", boolean.class).invoke(psm, muted);
            Object cfg = clientConfig();
            Object opt = cfg.getClass().getField("muted").get(cfg);
            opt.getClass().getMethod("set", Object.class).invoke(opt, muted);
            opt.getClass().getMethod("save").invoke(opt);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Chat vocal désactivé globalement (session seulement). */
    static boolean setDisabled(boolean disabled) {
        if (!available()) {
            return false;
        }
        try {
            Object psm = playerStateManager();
            // Changes only the runtime state; nothing is written to the config.
            psm.getClass().getMethod("setDisabled", boolean.class).invoke(psm, disabled);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Masque une seule fois les icônes du HUD natif. */
    private static void hideNativeHudOnce() {
        if (hidNativeHud) {
            return;
        }
        hidNativeHud = true;
        try {
            Object cfg = clientConfig();
            Object opt = cfg.getClass().getField("showHudIcons").get(cfg);
            Object v = opt.getClass().getMethod("get").invoke(opt);
            // Writes and saves only when the option is currently TRUE, so a config that is already
            // hidden is left untouched.
            if (Boolean.TRUE.equals(v)) {
                opt.getClass().getMethod("set", Object.class).invoke(opt, Boolean.FALSE);
                opt.getClass().getMethod("save").invoke(opt);
            }
        } catch (Throwable ignored) {
        }
    }

    // -------- Réflexion --------

    private static String activationMode() {
        try {
            Object cfg = clientConfig();
            Object opt = cfg.getClass().getField("microphoneActivationType").get(cfg);
            Object v = opt.getClass().getMethod("get").invoke(opt);
            // A null value defaults to "PTT"; otherwise String.valueOf gives the enum constant's
            // text, which fillHud compares with "VOICE".
            return v == null ? "PTT" : String.valueOf(v);
        } catch (Throwable t) {
            return "PTT";
        }
    }

    private static Object clientConfig() throws Exception {
        return Class.forName("de.maxhenkel.voicechat.VoicechatClient").getField("CLIENT_CONFIG")
                .get(null);
    }

    private static Object voiceClient() throws Exception {
        return Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager")
                .getMethod("getClient").invoke(null);
    }

    private static Object playerStateManager() throws Exception {
        return Class.forName("de.maxhenkel.voicechat.voice.client.ClientManager")
                .getMethod("getPlayerStateManager").invoke(null);
    }

    /**
     * Returns false for a null target and for any result that is not Boolean.TRUE.
     */
    private static boolean invokeBool(Object target, String method) throws Exception {
        if (target == null) {
            return false;
        }
        Object v = target.getClass().getMethod(method).invoke(target);
        return Boolean.TRUE.equals(v);
    }
}
