/*
 * Builds scripted camera sequences as JSON and sends them to one player at a time. send picks the
 * language through SrvLang and asks shots for the sequence named by one of the five constants. It
 * then wraps those shots in a "cine" message for Net, and stop sends the matching stop message.
 * Each sequence method describes its shots through the Shots builder, where move or orbit opens a
 * shot and the chained calls after it fill in that same shot. The coordinate constants are the
 * anchor points that several shots are placed around.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.class_3222;

/** Cinématiques serveur : séquences de plans + textes, jouées client par client. */
public final class Cinematic {
    public static final String INTRO = "intro";
    public static final String REVEAL = "reveal";
    public static final String SPAWN = "spawn";
    public static final String KIT = "kit";
    public static final String CENTER = "center";

    static final double ARENA_X = 4000.0;
    static final double ARENA_Y = 79.0;
    static final double ARENA_Z = 4038.0;
    static final float ARENA_YAW = 180f;
    static final double PC_X = 4000.0;
    static final double PC_Y = 64.0;
    static final double PC_Z = 3908.0;
    static final float PC_YAW = 180f;
    static final double HUB_X = -8.5;
    static final double HUB_Y = 143.0;
    static final double HUB_Z = 225.4;
    static final float HUB_YAW = -180f;

    private Cinematic() { }

    /**
     * Returns false and sends nothing for a null player or for a sequence name that shots does not
     * know; every accepted sequence is marked skippable, and only the intro adds a music key.
     */
    static boolean send(class_3222 player, String seq) {
        if (player == null) {
            return false;
        }
        boolean en = SrvLang.isEn(player);
        JsonArray shots = shots(seq, en);
        if (shots == null || shots.isEmpty()) {
            return false;
        }
        JsonObject json = new JsonObject();
        json.addProperty("kind", "cine");
        json.addProperty("seq", seq);
        json.addProperty("lang", en ? "en" : "fr");
        json.addProperty("skippable", true);
        if (INTRO.equals(seq)) {
            json.addProperty("music", "intro");
        }
        json.add("shots", shots);
        Net.send(player, json.toString());
        return true;
    }

    static void stop(class_3222 player) {
        if (player != null) {
            Net.send(player, "{\"kind\":\"cine\",\"stop\":true}");
        }
    }

    /**
     * Unknown names return null instead of an empty array; send treats both as nothing to play.
     */
    static JsonArray shots(String seq, boolean en) {
        if (INTRO.equals(seq)) {
            return intro(en);
        }
        if (REVEAL.equals(seq)) {
            return reveal(en);
        }
        if (SPAWN.equals(seq)) {
            return spawn(en);
        }
        if (KIT.equals(seq)) {
            return kit(en);
        }
        if (CENTER.equals(seq)) {
            return center(en);
        }
        return null;
    }

    /**
     * Three shots: a move toward the arena, then a long orbit whose radius shrinks from 10 to 6.5
     * while a goes from 0 to 580 and h from 70 to 66.5, then a move that ends looking at the
     * player; the dur values add up to 60900.
     */
    private static JsonArray intro(boolean en) {
        Shots s = new Shots();
        s.move(3500, ARENA_X, 82, 3975, ARENA_X, 72, 3990)
                .ease("out").fade(700, 0)
                .look(ARENA_X, 66, 4000)
                .text(en ? "Welcome to Tra\u00EEner-Frontier" : "Bienvenue sur Tra\u00EEner-Frontier",
                        en ? "Two trainers are already fighting." : "Deux dresseurs sont d\u00E9j\u00E0 en train de se battre.");
        s.orbit(54500, ARENA_X, 4000, 10, 6.5, 0, 580, 70, 66.5)
                .look(ARENA_X, 66.2, 4000)
                .text(en ? "Nidorino vs Gengar" : "Nidorino contre Ectoplasma",
                        en ? "Ash and Misty aren't holding back." : "Sacha et Ondine ne font pas de cadeau.");
        // fade(0, 700) sets fi and fo on this last shot only; fade values set on the first shot do
        // not carry over.
        s.move(2900, ARENA_X, 68, 3994, 4006, 66.4, 4002)
                .lookPlayer().fade(0, 700)
                .text(en ? "Your turn" : "\u00C0 toi",
                        en ? "Pick the Pok\u00E9mon you want to start with." : "Prends le Pok\u00E9mon avec lequel tu veux commencer.");
        return s.build();
    }

    private static JsonArray reveal(boolean en) {
        Shots s = new Shots();
        // A single orbit around (3981, 4000) whose radius widens from 7 to 16 while h rises from
        // 66.5 to 84.
        s.orbit(6200, 3981, 4000, 7, 16, 30, 300, 66.5, 84)
                .lookPlayer().fade(600, 600)
                .text(en ? "Nice pick" : "Bien jou\u00E9",
                        en ? "Keep it close \u2014 you'll go far together." : "Garde-le pr\u00E8s de toi, vous irez loin.");
        return s.build();
    }

    private static JsonArray spawn(boolean en) {
        Shots s = new Shots();
        s.move(4800, HUB_X, 188, 272, HUB_X, 162, 248)
                .ease("out").fade(1000, 0)
                .look(HUB_X, HUB_Y + 3, HUB_Z)
                .text(en ? "Spawn" : "Le spawn",
                        en ? "Shops, warps, other players \u2014 everything starts here." : "Boutiques, warps, les autres \u2014 tout commence ici.");
        // The second shot circles HUB_X, HUB_Z, narrowing the radius from 24 to 15 and lowering h
        // from 157 to 149.
        s.orbit(5200, HUB_X, HUB_Z, 24, 15, 70, 170, 157, 149)
                .lookPlayer()
                .text(en ? "Lost? Come back here" : "Tu te perds ? Reviens ici",
                        en ? "Just type /spawn." : "Tape /spawn, c'est tout.");
        return s.build();
    }

    private static JsonArray kit(boolean en) {
        Shots s = new Shots();
        s.move(5200, -1.5, 147.5, 233, -5.0, 145.8, 229.5)
                .lookPlayer().fade(500, 600)
                .text(en ? "Starter kit" : "Ton kit",
                        en ? "Balls, potions, food, torches. Type /kit if you need it again." : "Balls, potions, bouffe, torches. /kit si tu en as encore besoin.");
        return s.build();
    }

    private static JsonArray center(boolean en) {
        Shots s = new Shots();
        // Three shots move along the ARENA_X line toward lower z, each starting near where the
        // previous one ends.
        s.move(5000, ARENA_X, 82, 3952, ARENA_X, 73, 3934)
                .ease("out").fade(1000, 0)
                .look(ARENA_X, 71, 3913)
                .text(en ? "Pok\u00E9mon Center" : "Centre Pok\u00E9mon",
                        en ? "Team wiped? Heal up for free." : "\u00C9quipe \u00E0 plat ? Soins gratuits.");
        s.move(4000, ARENA_X, 70, 3930, ARENA_X, 66.6, 3921)
                .look(ARENA_X, 66, 3910)
                .text(en ? "Walk in" : "Entre",
                        en ? "You'll find one in every town." : "Y en a un dans chaque ville.");
        s.move(4600, ARENA_X, 67, 3915, ARENA_X, 66, 3912)
                .lookPlayer().fade(400, 1000)
                .text(en ? "Go explore" : "Vas-y, explore",
                        en ? "Want this again later? /tuto" : "Tu veux revoir \u00E7a ? /tuto");
        return s.build();
    }

    /**
     * A fluent builder holding the shot array and the shot being filled; look, lookPlayer, ease,
     * fade and text write into cur, so a move or orbit must come first because cur is null until
     * then.
     */
    private static final class Shots {
        private final JsonArray arr = new JsonArray();
        private JsonObject cur;

        /**
         * Opens a new straight-path shot, with from and to each stored as an [x, y, z] array.
         */
        Shots move(long dur, double fx, double fy, double fz, double tx, double ty, double tz) {
            cur = new JsonObject();
            cur.addProperty("dur", dur);
            cur.add("from", triple(fx, fy, fz));
            cur.add("to", triple(tx, ty, tz));
            arr.add(cur);
            return this;
        }

        /**
         * Opens a new orbit shot whose centre is stored as [cx, 0, cz]; r, a and h each hold a
         * start and an end value, so intro stores r as [10, 6.5].
         */
        Shots orbit(long dur, double cx, double cz, double r0, double r1,
                double a0, double a1, double h0, double h1) {
            cur = new JsonObject();
            cur.addProperty("dur", dur);
            cur.add("orbit", triple(cx, 0, cz));
            cur.add("r", pair(r0, r1));
            cur.add("a", pair(a0, a1));
            cur.add("h", pair(h0, h1));
            arr.add(cur);
            return this;
        }

        /**
         * Calling the same setter twice on one shot keeps only the last value, since addProperty
         * and add replace an existing key.
         */
        Shots look(double x, double y, double z) {
            cur.add("look", triple(x, y, z));
            return this;
        }

        Shots lookPlayer() {
            cur.addProperty("lookPlayer", true);
            return this;
        }

        Shots ease(String name) {
            cur.addProperty("ease", name);
            return this;
        }

        /**
         * Stored under the short keys fi and fo.
         */
        Shots fade(long in, long out) {
            cur.addProperty("fi", in);
            cur.addProperty("fo", out);
            return this;
        }

        Shots text(String title, String body) {
            cur.addProperty("title", title);
            cur.addProperty("body", body);
            return this;
        }

        /**
         * Returns the live array rather than a copy; each sequence method creates its own Shots,
         * so separate calls never share it.
         */
        JsonArray build() {
            return arr;
        }

        private static JsonArray triple(double a, double b, double c) {
            JsonArray arr = new JsonArray();
            arr.add(a);
            arr.add(b);
            arr.add(c);
            return arr;
        }

        private static JsonArray pair(double a, double b) {
            JsonArray arr = new JsonArray();
            arr.add(a);
            arr.add(b);
            return arr;
        }
    }
}
