/*
 * Works out the UI language code for the menu and can push that code into the running client once.
 * code() caches the result of resolve() for 1.5 seconds. resolve() tries these sources in order:
 * the telsavel.ui.lang system property, config/telsavel-ui.lang, the JVM user.language, the object
 * from method_1526, the public fields and getters of field_1690, and the lang: line of
 * options.txt; if all fail it falls back to "fr_fr". syncMinecraftOnce() writes the resolved code
 * to options.txt and into the live client by reflection, then calls invalidate() so the next
 * code() call resolves afresh. Each lookup swallows its own errors and yields null, so the next
 * source is tried.
 */
package fr.telsavel.menu.client;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class ClientLang {
    /**
     * The last resolved code and the time it was stored, in epoch milliseconds; a null code means
     * the next code() call must resolve again.
     */
    private static volatile String cached;
    private static volatile long cachedAt;

    private ClientLang() {
    }

    /** Code de langue courant, réévalué toutes les ~1,5 s. */
    public static String code() {
        // cached is read once into a local, so the null check and the return use the same value
        // even if invalidate() runs in between. Example: a code stored at t=10000 is returned by a
        // call at t=11400, while a call at t=11500 resolves again.
        long now = System.currentTimeMillis();
        String c = cached;
        if (c != null && now - cachedAt < 1500L) {
            return c;
        }
        String next = resolve();
        cached = next;
        cachedAt = now;
        return next;
    }

    public static boolean isEnglish() {
        // Returns false for the "fr_fr" fallback and for any other code that does not start with
        // "en".
        return code().startsWith("en");
    }

    /**
     * Zeroing both fields makes the next code() call run resolve() whatever the clock says.
     */
    public static void invalidate() {
        cached = null;
        cachedAt = 0L;
    }

    private static String resolve() {
        // An explicit system property beats every other source. The empty default makes
        // normalize() return null, so the chain goes on.
        String explicit = normalize(System.getProperty("telsavel.ui.lang", ""));
        if (explicit != null) {
            return explicit;
        }

        // This source can only yield "en_us" or "fr_fr", because readUiLang accepts nothing else.
        String launcher = fromUiLangFile();
        if (launcher != null) {
            return launcher;
        }

        // The JVM locale is checked before the game's own settings. For example, user.language=en
        // gives "en_us" through normalize() even when options.txt says fr_fr.
        String jvm = fromJvm();
        if (jvm != null) {
            return jvm;
        }

        String manager = fromLanguageManager();
        if (manager != null) {
            return manager;
        }

        String options = fromGameOptions();
        if (options != null) {
            return options;
        }

        String fileLang = fromOptionsTxt();
        if (fileLang != null) {
            return fileLang;
        }

        // Reached only when every source returned null.
        return "fr_fr";
    }

    /**
     * Set once a sync attempt ends, whether it succeeded or failed, so later calls return at once.
     * It stays false when the client instance is still null, so the sync can be retried later.
     */
    private static volatile boolean syncedMc;

    /**
     * Aligne options.txt, les options MC et le LanguageManager sur la langue résolue,
     * une seule fois.
     */
    public static void syncMinecraftOnce() {
        if (syncedMc) {
            return;
        }
        try {
            String code = code();
            class_310 mc = class_310.method_1551();
            if (mc == null) {
                return;
            }
            // When the object from method_1526 already reports the same code, only options.txt is
            // aligned and the reflective writes are skipped.
            String cur = fromLanguageManager();
            if (code.equals(cur)) {
                syncedMc = true;
                writeOptionsLang(code);
                return;
            }
            writeOptionsLang(code);
            // Sets the code on each public String field of field_1690 whose name contains "lang",
            // and on field_1885 and field_1846. A set that fails is skipped on its own and does
            // not stop the others.
            Object options = mc.getClass().getField("field_1690").get(mc);
            if (options != null) {
                for (Field f : options.getClass().getFields()) {
                    String fn = f.getName().toLowerCase();
                    if (f.getType() == String.class
                            && (fn.contains("lang") || "field_1885".equals(f.getName())
                            || "field_1846".equals(f.getName()))) {
                        try {
                            f.set(options, code);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Options are saved through method_1640. The method named write is tried only when
                // method_1640 does not exist; any other failure goes to the outer catch.
                try {
                    options.getClass().getMethod("method_1640").invoke(options);
                } catch (NoSuchMethodException e) {
                    try {
                        options.getClass().getMethod("write").invoke(options);
                    } catch (Throwable ignored) {
                    }
                }
            }

            // Applies the code with the first public method that takes one String and whose name
            // equals a candidate or contains "language". The first call that succeeds marks the
            // sync done, drops the cache and returns; an exception under one candidate name moves
            // on to the next name.
            Object lm = mc.getClass().getMethod("method_1526").invoke(mc);
            if (lm != null) {
                for (String name : new String[]{"method_4665", "setLanguage", "method_2931"}) {
                    try {
                        for (Method m : lm.getClass().getMethods()) {
                            if ((m.getName().equals(name) || m.getName().toLowerCase().contains("language"))
                                    && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                                m.invoke(lm, code);
                                syncedMc = true;
                                invalidate();
                                System.err.println("[telsavel-menu] langue MC → " + code);
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // Recharge la langue via le LanguageManager avec les ressources du client.
                try {
                    // Resources come from method_1478, or from method_1522 when that returns null.
                    // They go to the first single-argument method whose name contains "reload", or
                    // that is named method_2932, that accepts them without throwing.
                    Object resources = mc.getClass().getMethod("method_1478").invoke(mc);
                    if (resources == null) {
                        resources = mc.getClass().getMethod("method_1522").invoke(mc);
                    }
                    for (Method m : lm.getClass().getMethods()) {
                        if ((m.getParameterCount() == 1 && m.getName().toLowerCase().contains("reload"))
                                || (m.getName().equals("method_2932") && m.getParameterCount() == 1)) {
                            try {
                                m.invoke(lm, resources);
                                break;
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            // Reached when no String setter succeeded. The sync is still marked done, so it is not
            // tried again on each later call.
            syncedMc = true;
            invalidate();
            System.err.println("[telsavel-menu] langue MC alignée → " + code + " (options)");
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] sync langue: " + t);
            // A failure also ends further attempts, so this error is logged once.
            syncedMc = true;
        }
    }

    /**
     * Rewrites options.txt as key:value lines in first-seen order, with lang set to the code. Each
     * line is split at its first colon, so a value that contains colons stays whole; a repeated
     * key keeps its last value in the position of its first occurrence.
     */
    private static void writeOptionsLang(String code) {
        try {
            Path opt = gameDir().resolve("options.txt");
            LinkedHashMap<String, String> lines = new LinkedHashMap<>();
            if (Files.isRegularFile(opt)) {
                for (String ln : Files.readAllLines(opt, StandardCharsets.UTF_8)) {
                    int idx = ln.indexOf(':');
                    if (idx > 0) {
                        lines.put(ln.substring(0, idx), ln.substring(idx + 1));
                    }
                }
            }
            // Leaves the file untouched when lang already holds the code.
            if (code.equals(lines.get("lang"))) {
                return;
            }
            lines.put("lang", code);
            StringBuilder sb = new StringBuilder();
            for (var e : lines.entrySet()) {
                sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
            }
            Files.writeString(opt, sb.toString(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps any value to a lower-case code with underscores. English hints become "en_us" and
     * French hints become "fr_fr". Other values that contain an underscore and have at most 12
     * characters pass unchanged. Everything else, including null, blank text and the text "null",
     * becomes null. Example: " EN-GB " becomes "en_gb", which starts with "en", so the result is
     * "en_us"; "de-DE" becomes "de_de" and is kept as is.
     */
    private static String normalize(Object raw) {
        if (raw == null) {
            return null;
        }
        String s = String.valueOf(raw).trim().toLowerCase().replace('-', '_');
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        // The English test runs first, so a value that contains both an English and a French hint
        // resolves to "en_us".
        if (s.startsWith("en") || s.contains("en_us") || s.contains("english")) {
            return "en_us";
        }
        if (s.startsWith("fr") || s.contains("fr_fr") || s.contains("french") || s.contains("fran")) {
            return "fr_fr";
        }
        if (s.contains("_") && s.length() <= 12) {
            return s;
        }
        return null;
    }

    /** Langue lue dans config/telsavel-ui.lang. */
    private static String fromUiLangFile() {
        try {
            Path game = gameDir();
            return readUiLang(game.resolve("config").resolve("telsavel-ui.lang"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the loader's game directory. If that call throws, it uses the first Path or File
     * returned by method_1478 or method_1479 on the client. It throws when neither gives a
     * directory, and callers treat that as no result. An invoke failure other than a missing
     * method goes straight to the caller.
     */
    private static Path gameDir() throws Exception {
        try {
            return FabricLoader.getInstance().getGameDir();
        } catch (Throwable ignored) {
            class_310 mc = class_310.method_1551();
            if (mc == null) {
                throw new IllegalStateException("no client");
            }
            for (String name : new String[]{"method_1478", "method_1479"}) {
                try {
                    Method gd = mc.getClass().getMethod(name);
                    Object path = gd.invoke(mc);
                    if (path instanceof Path p) {
                        return p;
                    }
                    if (path instanceof File f) {
                        return f.toPath();
                    }
                } catch (NoSuchMethodException ignored2) {
                }
            }
            throw new IllegalStateException("no game dir");
        }
    }

    /**
     * Only a file whose trimmed, lower-cased content starts with "en" or "fr" counts. Any other
     * content, a missing file or a read error returns null, so resolve() moves on.
     */
    private static String readUiLang(Path p) {
        try {
            if (!Files.isRegularFile(p)) {
                return null;
            }
            String v = Files.readString(p, StandardCharsets.UTF_8).trim().toLowerCase();
            if (v.startsWith("en")) {
                return "en_us";
            }
            if (v.startsWith("fr")) {
                return "fr_fr";
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String fromJvm() {
        return normalize(System.getProperty("user.language", ""));
    }

    /**
     * Calls the first existing getter with no arguments among the listed names on the object from
     * method_1526. If the result does not normalize, it asks that result for a method_1446,
     * getCode or code accessor. A missing getter moves on to the next name; any other exception
     * ends the search with null.
     */
    private static String fromLanguageManager() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) {
                return null;
            }
            Object lm = mc.getClass().getMethod("method_1526").invoke(mc);
            if (lm == null) {
                return null;
            }
            for (String name : new String[]{
                    "method_4668", "method_4669", "method_4670", "getLanguage", "getCode", "method_1446"
            }) {
                try {
                    Method m = lm.getClass().getMethod(name);
                    Object r = m.invoke(lm);
                    String code = normalize(r);
                    if (code != null) {
                        return code;
                    }
                    if (r != null) {
                        for (String codeName : new String[]{"method_1446", "getCode", "code"}) {
                            try {
                                Method cm = r.getClass().getMethod(codeName);
                                code = normalize(cm.invoke(r));
                                if (code != null) {
                                    return code;
                                }
                            } catch (NoSuchMethodException ignored) {
                            }
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Public fields are checked first, then public methods with no arguments whose name contains
     * "lang". Every value passes through normalize(), so a non-String value is judged by its
     * String.valueOf text.
     */
    private static String fromGameOptions() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) {
                return null;
            }
            Object options = mc.getClass().getField("field_1690").get(mc);
            if (options == null) {
                return null;
            }
            for (Field f : options.getClass().getFields()) {
                if (f.getName().toLowerCase().contains("lang")
                        || "field_1885".equals(f.getName())
                        || "field_1846".equals(f.getName())) {
                    String code = normalize(f.get(options));
                    if (code != null) {
                        return code;
                    }
                }
            }
            for (Method m : options.getClass().getMethods()) {
                String nm = m.getName().toLowerCase();
                if (m.getParameterCount() == 0
                        && (nm.contains("lang") || nm.contains("language"))) {
                    try {
                        String code = normalize(m.invoke(options));
                        if (code != null) {
                            return code;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only the first line starting with lang: is used. If its value does not normalize, the result
     * is null and later lines are not read.
     */
    private static String fromOptionsTxt() {
        try {
            Path opt = gameDir().resolve("options.txt");
            if (!Files.isRegularFile(opt)) {
                return null;
            }
            for (String line : Files.readAllLines(opt, StandardCharsets.UTF_8)) {
                if (line.startsWith("lang:")) {
                    return normalize(line.substring(5).trim());
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
