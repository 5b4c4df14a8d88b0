package fr.telsavel.menu.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_743;

/**
 * Cinématiques côté client : joue les payloads {@code "cine"} du serveur (Cinematic) plan par plan,
 * au rythme des ticks client (50 ms, interpolé entre deux ticks au rendu), la vue portée par une
 * entité caméra. Répond {@code CINE|hello|1} une fois par connexion, {@code CINE|done|<seq>} quand
 * le dernier plan est écoulé et {@code CINE|skip|<seq>} quand un écran s'ouvre pendant une
 * séquence passable. Lance et coupe la musique ({@link CineAudio}).
 */
public final class CineCamera {
    private CineCamera() {}

    /** Un plan : déplacement (from → to) ou orbite (orbit, r, a en degrés, h), début en ms. */
    private record Shot(long start, long dur, double[] from, double[] to, double[] orbit, double[] r, double[] a,
                        double[] h, boolean easeOut, long fi, long fo, double[] look, boolean lookPlayer,
                        String title, String body) {}

    private static final List<Shot> shots = new ArrayList<>();
    private static boolean playing, skippable;
    private static String seq = "", lang = "fr";
    private static long total, ticks, lastTickAt;
    /** Connexion à laquelle le hello a été envoyé (une nouvelle connexion le renvoie). */
    private static Object handler;
    private static class_1297 cam;

    /** Payload {@code "cine"} : lecture d'une séquence, ou {@code stop}. Un JSON invalide est ignoré. */
    public static void accept(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            if (o.has("stop") && o.get("stop").getAsBoolean()) { release(); return; }
            JsonArray arr = o.has("shots") ? o.getAsJsonArray("shots") : null;
            if (!o.has("seq") || arr == null || arr.isEmpty()) return;
            List<Shot> parsed = new ArrayList<>();
            long t = 0;
            for (JsonElement e : arr) {
                JsonObject s = e.getAsJsonObject();
                long dur = Math.max(1, num(s, "dur"));
                parsed.add(new Shot(t, dur, vec(s, "from", 3), vec(s, "to", 3), vec(s, "orbit", 3), vec(s, "r", 2),
                        vec(s, "a", 2), vec(s, "h", 2), "out".equals(str(s, "ease")), num(s, "fi"), num(s, "fo"), vec(s, "look", 3),
                        s.has("lookPlayer") && s.get("lookPlayer").getAsBoolean(), str(s, "title"), str(s, "body")));
                t += dur;
            }
            // Replaces any running sequence without a reply.
            shots.clear();
            shots.addAll(parsed);
            total = t;
            seq = o.get("seq").getAsString();
            lang = o.has("lang") ? o.get("lang").getAsString() : "fr";
            skippable = o.has("skippable") && o.get("skippable").getAsBoolean();
            ticks = 0;
            lastTickAt = System.currentTimeMillis();
            playing = true;
            place(0);
            CineAudio.onCineStart(o.has("music") ? o.get("music").getAsString() : null);
        } catch (Throwable ignored) {}
    }

    /** Chaque tick client : hello une fois par connexion, avance la séquence, done à la fin. */
    public static void helloOnce(class_310 client) {
        if (client == null) return;
        Object h = client.field_1724 == null ? null : client.method_1562();
        if (h == null) {
            if (handler != null || playing) release();
            handler = null;
            return;
        }
        if (h != handler) {
            release();
            handler = h;
            MenuClient.send("CINE|hello|1");
        }
        if (!playing) return;
        ticks++;
        lastTickAt = System.currentTimeMillis();
        if (ticks * 50 >= total) {
            // Released before the reply, so the next sequence the server sends is not cut.
            String s = seq;
            release();
            MenuClient.send("CINE|done|" + s);
        }
    }

    public static boolean active() { return playing; }

    public static boolean suppressLook() { return playing; }

    /** Pendant une séquence, l'entrée de mouvement est remise à zéro. */
    public static void clearInput(Object input) {
        if (!playing || !(input instanceof class_743 in)) return;
        in.field_3905 = 0f;
        in.field_3907 = 0f;
        in.field_3910 = in.field_3909 = in.field_3908 = in.field_3906 = in.field_3904 = in.field_3903 = false;
    }

    /**
     * Un écran s'ouvre pendant la séquence. Sans connexion : on rend la main, l'écran s'ouvre.
     * Passable : skip envoyé, l'écran est annulé. Sinon l'écran est annulé sans rien envoyer.
     */
    public static boolean requestSkip() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) { release(); return false; }
        if (!skippable) return true;
        String s = seq;
        release();
        MenuClient.send("CINE|skip|" + s);
        return true;
    }

    /** À la place de la HUD : place la vue, bandes noires, titre et texte du plan, fondu. */
    public static boolean renderCinema(class_332 g) {
        if (!playing) return false;
        try {
            long e = Math.min(total, ticks * 50 + Math.min(50, System.currentTimeMillis() - lastTickAt));
            place(e);
            Shot s = shotAt(e);
            int w = Draw.w(g), h = Draw.h(g), bar = h / 9;
            Draw.rect(g, 0, 0, w, bar, 0xFF000000);
            Draw.rect(g, 0, h - bar, w, bar, 0xFF000000);
            if (!s.title().isEmpty()) Draw.text(g, s.title(), (w - Draw.tw(s.title())) / 2, h - bar - 26, 0xFFFFFFFF);
            if (!s.body().isEmpty()) Draw.text(g, s.body(), (w - Draw.tw(s.body())) / 2, h - bar - 13, 0xFFCFCFD6);
            if (skippable) {
                String hint = "en".equals(lang) ? "Esc: skip" : "Échap : passer";
                Draw.text(g, hint, w - Draw.tw(hint) - 8, h - bar + (bar - 8) / 2, 0xFF8A8A94);
            }
            long l = e - s.start();
            double a = s.fi() > 0 && l < s.fi() ? 1 - l / (double) s.fi()
                    : s.fo() > 0 && l > s.dur() - s.fo() ? (l - (s.dur() - s.fo())) / (double) s.fo() : 0;
            if (a > 0) Draw.rect(g, 0, 0, w, h, (int) (Math.min(1, a) * 255) << 24);
        } catch (Throwable ignored) {}
        return true;
    }

    /** Fin de séquence : vue rendue au joueur, musique coupée ; n'envoie jamais rien. */
    private static void release() {
        playing = false;
        shots.clear();
        cam = null;
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1724 != null) mc.method_1504(mc.field_1724);
        } catch (Throwable ignored) {}
        CineAudio.stop();
    }

    /** Place l'entité caméra à la pose du temps {@code e} (créée et prise comme vue au besoin). */
    private static void place(long e) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || shots.isEmpty()) return;
        double[] p = pose(e);
        if (cam == null) {
            cam = new class_1531(mc.field_1687, p[0], p[1], p[2]);
            mc.method_1504(cam);
        }
        // The view sits at the entity's eyes, so the entity is lowered by its eye height.
        cam.method_5808(p[0], p[1] - cam.method_5751(), p[2], (float) p[3], (float) p[4]);
    }

    /** {x, y, z, yaw, pitch} à {@code e} ms du début. */
    private static double[] pose(long e) {
        Shot s = shotAt(e);
        double t = Math.max(0, Math.min(1, (e - s.start()) / (double) s.dur()));
        if (s.easeOut()) t = 1 - Math.pow(1 - t, 3);
        double x, y, z;
        if (s.orbit() != null && s.r() != null && s.a() != null && s.h() != null) {
            double r = lerp(t, s.r()[0], s.r()[1]), a = Math.toRadians(lerp(t, s.a()[0], s.a()[1]));
            x = s.orbit()[0] + r * Math.sin(a);
            y = lerp(t, s.h()[0], s.h()[1]);
            z = s.orbit()[2] - r * Math.cos(a);
        } else {
            double[] f = s.from() != null ? s.from() : playerEye(), to = s.to() != null ? s.to() : f;
            x = lerp(t, f[0], to[0]); y = lerp(t, f[1], to[1]); z = lerp(t, f[2], to[2]);
        }
        double[] at = s.lookPlayer() ? playerEye() : s.look();
        if (at == null) return new double[]{x, y, z, 0, 0};
        double dx = at[0] - x, dy = at[1] - y, dz = at[2] - z;
        return new double[]{x, y, z, Math.toDegrees(Math.atan2(-dx, dz)), -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))};
    }

    /** Dernier plan commencé ; au-delà de la fin, le dernier. */
    private static Shot shotAt(long e) {
        Shot cur = shots.get(0);
        for (Shot s : shots) if (s.start() <= e) cur = s;
        return cur;
    }

    private static double[] playerEye() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return new double[]{0, 64, 0};
        return new double[]{mc.field_1724.method_23317(), mc.field_1724.method_23318() + 1.62, mc.field_1724.method_23321()};
    }

    private static double lerp(double t, double a, double b) { return a + (b - a) * t; }

    private static long num(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsLong() : 0; }

    private static String str(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

    /** Tableau de nombres d'au moins {@code n} valeurs, sinon null. */
    private static double[] vec(JsonObject o, String k, int n) {
        if (!o.has(k) || !o.get(k).isJsonArray() || o.getAsJsonArray(k).size() < n) return null;
        JsonArray a = o.getAsJsonArray(k);
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
        return v;
    }
}
