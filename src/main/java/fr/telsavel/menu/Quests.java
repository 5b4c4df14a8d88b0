/*
 * Keeps per-player quest state in quests.json, keyed by UUID string. A fixed catalogue of
 * definitions is turned into stored JSON quests: daily and weekly lists are drawn at random from
 * their category, and the intro, discover and collect lists hold all of their category's
 * definitions. The public methods read or change the player's entry inside JsonStore.update,
 * directly or through state, and first call ensurePeriod so that lists are rerolled lazily once
 * the Paris-time day or week has changed. progress raises matching quests toward their target,
 * claim pays rewards once through Economy and TfBridge, and view adds the seconds left until each
 * reset.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_3222;

public final class Quests {
    private Quests() {}
    private static final String FILE = "quests.json";
    /**
     * Day and week boundaries and the reset timers in view are all computed in this zone, so
     * resets fall at Paris midnight whatever the server's default zone is.
     */
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    /**
     * An immutable definition. questObj copies its values into each player's stored quest, so
     * editing a Def does not change lists that are already stored until they are rerolled or
     * recreated.
     */
    public static final class Def {
        public final String id, cat, label, source;  // cat: daily|weekly|intro|discover|collect
        /**
         * The prog value at which claim accepts the quest; progress caps prog at this value.
         */
        public final int target;
        /**
         * Reward amounts: pd goes to Economy.giveDollars, xp to Economy.awardXp, coins to
         * Economy.addCoins and passXp to TfBridge.addBattlePassXp. claim skips any amount that is
         * zero.
         */
        public final long pd, xp, coins, passXp;
        Def(String id, String cat, String label, String source, int target, long pd, long xp, long coins, long passXp) {
            this.id = id; this.cat = cat; this.label = label; this.source = source; this.target = target;
            this.pd = pd; this.xp = xp; this.coins = coins; this.passXp = passXp;
        }
    }

    /** Catalogue — la progression est branchée sur des "sources" d'events du serveur. */
    private static final Def[] POOL = {
        // Daily x5
        new Def("d_capture",  "daily", "Capturer 5 Pokémon",        "capture", 5,  500, 40, 0, 80),
        new Def("d_wild",     "daily", "Battre 8 Pokémon sauvages", "wild",    8,  400, 35, 0, 70),
        new Def("d_fish",     "daily", "Pêcher 3 Pokémon",          "fish",    3,  350, 30, 0, 60),
        new Def("d_play",     "daily", "Jouer activement 30 min",   "play",    6,  300, 25, 0, 50),
        new Def("d_harvest",  "daily", "Récolter 20 cultures",      "harvest", 20, 250, 20, 0, 40),
        // Weekly x4
        new Def("w_capture",  "weekly","Capturer 30 Pokémon",        "capture", 30, 2500,200, 5, 400),
        new Def("w_trainer",  "weekly","Battre 10 dresseurs",        "trainer", 10, 3000,250, 8, 500),
        new Def("w_hatch",    "weekly","Faire éclore 5 œufs",        "hatch",   5,  2800,220, 6, 450),
        new Def("w_pvp",      "weekly","Gagner 5 combats PvP",       "pvp",     5,  3500,300, 10,600),
        // Intro x3
        new Def("i_join",     "intro", "Ouvrir le menu Traîner-Frontier", "menu", 1, 200, 50, 2, 100),
        new Def("i_kit",      "intro", "Récupérer le kit débutant",  "kit",     1,  200, 40, 0, 80),
        new Def("i_zone",     "intro", "Visiter le Centre Pokémon",  "zone_centre",1,150, 30, 0, 60),
        // Discover x2
        new Def("disc_biome", "discover","Découvrir 5 biomes",       "biome",   5,  800, 80, 2, 150),
        new Def("disc_servers","discover","Visiter 2 serveurs ressources","server",2,600, 60, 1, 120),
        // Collect x2
        new Def("col_ball",   "collect","Obtenir 50 Poké Balls",     "balls",   50, 1000,100,3, 200),
        new Def("col_dex",    "collect","Compléter 10 % du Pokédex", "dex",     10, 1500,150,5, 300),
    };

    /**
     * Returns a deep copy of the player's entry after ensurePeriod, so callers can modify it
     * without touching the store. A missing or non-object entry is replaced by a new one and added
     * back. The one-slot array lets the lambda hand its result out.
     */
    public static JsonObject state(UUID uuid) {
        JsonObject[] res = {null};
        JsonStore.update(FILE, all -> {
            JsonObject s = all.has(uuid.toString()) && all.get(uuid.toString()).isJsonObject()
                    ? all.getAsJsonObject(uuid.toString()) : new JsonObject();
            ensurePeriod(s);
            all.add(uuid.toString(), s);
            res[0] = s.deepCopy();
        });
        return res[0];
    }

    private static void ensurePeriod(JsonObject s) {
        long dayKey = LocalDate.now(PARIS).toEpochDay();
        // Both keys are epoch days. The week key is the epoch day of the Monday on or before
        // today, so every day from Monday to Sunday of one week gives the same key.
        long weekKey = LocalDate.now(PARIS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay();
        // An absent or changed key replaces the whole daily list with 3 fresh quests at prog 0,
        // which discards earlier progress and claims.
        if (!s.has("day") || s.get("day").getAsLong() != dayKey) {
            s.addProperty("day", dayKey); s.add("daily", roll("daily", 3, uuidSeed(s, dayKey)));
        }
        if (!s.has("week") || s.get("week").getAsLong() != weekKey) {
            s.addProperty("week", weekKey); s.add("weekly", roll("weekly", 2, uuidSeed(s, weekKey)));
        }
        // These three categories are only created when absent and are never rerolled here.
        if (!s.has("intro"))    s.add("intro",    fixed("intro"));
        if (!s.has("discover")) s.add("discover", fixed("discover"));
        if (!s.has("collect"))  s.add("collect",  fixed("collect"));
    }

    /**
     * The draw seed is periodKey * 31 plus the _s value that progress and adminReset store, or
     * plus 1 when _s is absent. For example, periodKey 10 with no _s gives 311. Entries with the
     * same _s draw the same quests in the same period.
     */
    private static long uuidSeed(JsonObject s, long periodKey) {
        long seedPart = s.has("_s") ? s.get("_s").getAsLong() : 1L;
        return periodKey * 31 + seedPart;
    }

    /** Tire n quêtes distinctes pour une catégorie. */
    private static JsonArray roll(String cat, int n, long seed) {
        List<Def> all = new ArrayList<>();
        for (Def d : POOL) if (cat.equals(d.cat)) all.add(d);
        // A seeded Random makes the draw repeatable for the same seed.
        Random r = new Random(seed);
        JsonArray arr = new JsonArray();
        // Draws without replacement, because each pick removes the definition it chose, so the n
        // quests are distinct. Daily has 5 definitions for 3 picks and weekly has 4 for 2. A
        // smaller pool gives a shorter array, and an unknown category gives an empty one.
        for (int i = 0; i < n && !all.isEmpty(); i++) arr.add(questObj(all.remove(r.nextInt(all.size())), 0, false));
        return arr;
    }
    private static JsonArray fixed(String cat) {
        JsonArray arr = new JsonArray();
        // Adds every definition of the category in catalogue order, at prog 0 and unclaimed.
        for (Def d : POOL) if (cat.equals(d.cat)) arr.add(questObj(d, 0, false));
        return arr;
    }
    /**
     * Label and rewards are copied into the stored quest, so view and claim work from the stored
     * JSON alone.
     */
    private static JsonObject questObj(Def d, int prog, boolean claimed) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id); o.addProperty("label", d.label); o.addProperty("source", d.source);
        o.addProperty("target", d.target); o.addProperty("prog", prog); o.addProperty("claimed", claimed);
        o.addProperty("pd", d.pd); o.addProperty("xp", d.xp); o.addProperty("coins", d.coins); o.addProperty("passXp", d.passXp);
        return o;
    }

    /** Incrémente les quêtes correspondant à une source (à brancher sur les events serveur). */
    public static void progress(UUID uuid, String source, int amount) {
        // A zero or negative amount changes nothing and does not open the store.
        if (amount <= 0) return;
        JsonStore.update(FILE, all -> {
            JsonObject s = all.has(uuid.toString()) && all.get(uuid.toString()).isJsonObject()
                    ? all.getAsJsonObject(uuid.toString()) : new JsonObject();
            // Stores the UUID's high bits as the seed part before ensurePeriod may roll new lists.
            s.addProperty("_s", uuid.getMostSignificantBits());
            ensurePeriod(s);
            for (String cat : new String[]{"daily", "weekly", "intro", "discover", "collect"}) {
                if (!s.has(cat) || !s.get(cat).isJsonArray()) continue;
                for (var el : s.getAsJsonArray(cat)) {
                    JsonObject q = el.getAsJsonObject();
                    // One source can match quests in several categories. For example, "capture"
                    // advances both d_capture and w_capture in the same call.
                    if (!source.equals(q.get("source").getAsString())) continue;
                    if (q.get("claimed").getAsBoolean()) continue;
                    int prog = q.get("prog").getAsInt() + amount;
                    // Capped at target. With prog 4, amount 3 and target 5, the stored value is 5,
                    // which satisfies claim's check.
                    q.addProperty("prog", Math.min(prog, q.get("target").getAsInt()));
                }
            }
            all.add(uuid.toString(), s);
        });
    }

    public static String claim(class_3222 player, String questId) {
        UUID uuid = player.method_5667();
        // This default message covers an id that appears in no list.
        String[] msg = {"Quête introuvable."};
        JsonStore.update(FILE, all -> {
            JsonObject s = all.has(uuid.toString()) ? all.getAsJsonObject(uuid.toString()) : new JsonObject();
            ensurePeriod(s);
            for (String cat : new String[]{"daily", "weekly", "intro", "discover", "collect"}) {
                if (!s.has(cat)) continue;
                for (var el : s.getAsJsonArray(cat)) {
                    JsonObject q = el.getAsJsonObject();
                    if (!questId.equals(q.get("id").getAsString())) continue;
                    // Each early exit still adds the entry back, so anything ensurePeriod just
                    // rolled is kept.
                    if (q.get("claimed").getAsBoolean()) { msg[0] = "Déjà réclamée."; all.add(uuid.toString(), s); return; }
                    if (q.get("prog").getAsInt() < q.get("target").getAsInt()) { msg[0] = "Objectif non atteint."; all.add(uuid.toString(), s); return; }
                    // The quest is marked claimed before any reward is paid, inside the same
                    // update, so a second claim for this id gets the already-claimed message.
                    q.addProperty("claimed", true);
                    long pd = q.get("pd").getAsLong(), xp = q.get("xp").getAsLong(),
                         coins = q.get("coins").getAsLong(), pass = q.get("passXp").getAsLong();
                    if (pd > 0) Economy.giveDollars(player, pd);
                    if (xp > 0) Economy.awardXp(player, "quest", xp);
                    if (coins > 0) Economy.addCoins(uuid, coins);
                    if (pass > 0) TfBridge.addBattlePassXp(uuid, pass);
                    msg[0] = "Récompense réclamée !";
                    all.add(uuid.toString(), s); return;
                }
            }
            all.add(uuid.toString(), s);
        });
        return msg[0];
    }

    /** Snapshot pour l'API : listes de quêtes + timers. */
    public static JsonObject view(UUID uuid) {
        // Uses state's copy, so adding its arrays to out shares no objects with the store.
        JsonObject s = state(uuid), out = new JsonObject();
        out.add("daily", s.get("daily")); out.add("weekly", s.get("weekly"));
        out.add("intro", s.get("intro")); out.add("discover", s.get("discover")); out.add("collect", s.get("collect"));
        LocalDate today = LocalDate.now(PARIS);
        // Seconds from now until the next Paris midnight, floored at 0.
        out.addProperty("dailyReset",
                Math.max(0, today.plusDays(1).atStartOfDay(PARIS).toEpochSecond() - System.currentTimeMillis() / 1000));
        // TemporalAdjusters.next picks a Monday strictly after today. On a Monday it therefore
        // counts toward the Monday seven days later, which matches the week key that ensurePeriod
        // uses.
        out.addProperty("weeklyReset",
                Math.max(0, today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                        .atStartOfDay(PARIS).toEpochSecond() - System.currentTimeMillis() / 1000));
        return out;
    }

    /** Admin: vide une période (daily/weekly/all) pour la faire retirer au sort. */
    public static String adminReset(UUID uuid, String period) {
        // A null period becomes "all". Input is trimmed and lowercased, so a blank period also
        // resets both lists.
        String p = period == null ? "all" : period.trim().toLowerCase(Locale.ROOT);
        JsonStore.update(FILE, all -> {
            JsonObject s = all.has(uuid.toString()) && all.get(uuid.toString()).isJsonObject()
                    ? all.getAsJsonObject(uuid.toString()) : new JsonObject();
            s.addProperty("_s", uuid.getMostSignificantBits());
            // Removing the key and its list makes ensurePeriod see a new period and roll a fresh
            // list at prog 0.
            if ("daily".equals(p) || "all".equals(p) || p.isEmpty()) { s.remove("day"); s.remove("daily"); }
            if ("weekly".equals(p) || "all".equals(p) || p.isEmpty()) { s.remove("week"); s.remove("weekly"); }
            ensurePeriod(s);
            all.add(uuid.toString(), s);
        });
        return "Quêtes " + p + " rerollées.";
    }

    /** Admin: marque comme complétée (à réclamer) la quête {@code questId}. */
    public static String adminComplete(UUID uuid, String questId) {
        // A blank id is rejected before the store is opened.
        if (questId == null || questId.isBlank()) return "ID quête requis.";
        boolean[] done = {false};
        JsonStore.update(FILE, all -> {
            JsonObject s = all.has(uuid.toString()) && all.get(uuid.toString()).isJsonObject()
                    ? all.getAsJsonObject(uuid.toString()) : new JsonObject();
            ensurePeriod(s);
            for (String cat : new String[]{"daily", "weekly", "intro", "discover", "collect"}) {
                if (!s.has(cat) || !s.get(cat).isJsonArray()) continue;
                for (var el : s.getAsJsonArray(cat)) {
                    JsonObject q = el.getAsJsonObject();
                    if (questId.equals(q.get("id").getAsString())) {
                        // Sets prog to target but leaves claimed as it is. Every list that holds
                        // this id is updated.
                        q.addProperty("prog", q.get("target").getAsInt()); done[0] = true;
                    }
                }
            }
            all.add(uuid.toString(), s);
        });
        return done[0] ? "Quête " + questId + " complétée (à claim)." : "Quête introuvable.";
    }
}
