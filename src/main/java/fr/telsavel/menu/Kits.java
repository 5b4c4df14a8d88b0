/*
 * Builds each player's list of claimable kits and handles claiming them, with the next allowed
 * claim time stored per kit in Profiles. allFor assembles three base kits, one daily and one
 * weekly kit for every grade up to the player's rank, and a daily kit for every reached soft rank;
 * list, cmdsOf, cooldownMsOf and claim all search that list by id. The aliases "grade_daily" and
 * "grade_weekly" are rewritten to the current grade's kit before the search. Claiming runs the
 * kit's give commands for the player, then records now plus the cooldown.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;

public final class Kits {
    private Kits() {}

    public static final class Kit {
        public final String id;
        public final String label;
        public final long cooldownMs;   // 0 = starter (une fois), sinon délai entre deux réceptions
        public final String[] cmds;
        /** Rang minimal requis pour voir/recevoir ce kit (0 = libre). Les kits de grade sont cumulatifs. */
        public final int minRank;
        Kit(String id, String label, long cooldownMs, String[] cmds, int minRank) {
            this.id = id; this.label = label; this.cooldownMs = cooldownMs; this.cmds = cmds; this.minRank = minRank;
        }
    }

    /**
     * Durations in milliseconds: H is one hour, so D is 86,400,000 and W is 604,800,000.
     */
    private static final long H = 3_600_000L;
    private static final long D = 24 * H;
    private static final long W = 7 * D;
    private static final long M = 30 * D;

    private static List<Kit> allFor(UUID u) {
        List<Kit> list = new ArrayList<>();
        list.add(new Kit("starter", "Kit Débutant", 0,
                new String[]{
                        "give @s cobblemon:poke_ball 16",
                        "give @s cobblemon:potion 8",
                        "give @s minecraft:cooked_beef 16",
                        "give @s minecraft:torch 32"
                }, 0));
        list.add(new Kit("daily", "Kit Quotidien", 20 * H,
                new String[]{
                        "give @s cobblemon:poke_ball 8",
                        "give @s cobblemon:potion 4",
                        "give @s minecraft:cooked_beef 8"
                }, 0));
        list.add(new Kit("weekly", "Kit Hebdomadaire", W,
                new String[]{
                        "give @s cobblemon:great_ball 8",
                        "give @s cobblemon:super_potion 4",
                        "give @s minecraft:golden_apple 2"
                }, 0));
        // Kits de grade : un kit quotidien et un hebdo pour chaque grade atteint.
        int rank = Grades.rankOf(u);
        // Cumulative: an Elite (rank 12) passes for all three grades and gets six grade kits, with
        // ids like "grade_daily_grade_elite"; a player at rank 0 gets none.
        for (Grades.Def g : Grades.all()) {
            if (g.rank < 1 || g.rank > rank) continue;
            list.add(new Kit("grade_daily_" + g.id, "Kit " + g.name + " (quotidien)", D, g.kitDaily, g.rank));
            list.add(new Kit("grade_weekly_" + g.id, "Kit " + g.name + " (hebdo)", W, g.kitWeekly, g.rank));
        }
        int softRank = SoftRanks.rankOf(u);
        for (SoftRanks.Def r : SoftRanks.all()) {
            if (r.rank < 1 || r.rank > softRank) continue;
            // Soft-rank kits carry minRank 0, so the grade-rank checks in list, cmdsOf and claim
            // never hide them.
            list.add(new Kit("soft_daily_" + r.id, "Kit " + r.name + " (quotidien)", D, r.kitDaily, 0));
        }
        return list;
    }

    public static JsonArray list(UUID u) {
        JsonArray arr = new JsonArray();
        long now = System.currentTimeMillis();
        int playerRank = Grades.rankOf(u);
        for (Kit k : allFor(u)) {
            if (k.minRank > playerRank) continue;
            // The stored value is the next allowed claim time, not the last claim: claim saves now
            // plus the cooldown.
            long last = Profiles.kitCooldown(u, k.id);
            boolean ready;
            if ("starter".equals(k.id)) {
                // starter stays ready only while nothing positive is stored, that is until its
                // first claim.
                ready = (last <= 0L);
            } else {
                ready = last <= now;
            }
            // Example: a stored time 90 minutes ahead gives ready false and remain 5,400,000; a
            // time already past gives remain 0.
            long remain = Math.max(0L, last - now);
            JsonObject o = new JsonObject();
            o.addProperty("id", k.id);
            o.addProperty("label", k.label);
            o.addProperty("ready", ready);
            o.addProperty("remain", remain);
            arr.add(o);
        }
        return arr;
    }

    public static String[] cmdsOf(UUID u, String id) {
        if (id == null || id.isEmpty()) return null;
        // alias back-compat
        if ("grade_daily".equals(id) || "grade_weekly".equals(id)) {
            Grades.Def g = Grades.ofPlayer(u);
            if (g == null) return null;
            id = ("grade_daily".equals(id) ? "grade_daily_" : "grade_weekly_") + g.id;
        }
        for (Kit k : allFor(u)) if (k.id.equals(id)) return (k.minRank > Grades.rankOf(u)) ? null : k.cmds;
        return null;
    }

    /**
     * Cooldown standard d'un kit (ms). 24h si le kit n'est pas trouvé.
     */
    public static long cooldownMsOf(UUID u, String id) {
        if (id == null) return 0L;
        // Ten years of 365 days, 315,360,000,000 ms.
        if ("starter".equals(id)) return 10L * 365L * D; // effectivement impossible à relancer
        // Alias "grade_daily"/"grade_weekly" : résolus vers le kit du grade actuel du joueur.
        if ("grade_daily".equals(id) || "grade_weekly".equals(id)) {
            Grades.Def mine = Grades.ofPlayer(u);
            // Without a grade the alias stays unresolved, matches no kit and falls through to the
            // one-day default.
            if (mine != null) {
                id = ("grade_daily".equals(id) ? "grade_daily_" : "grade_weekly_") + mine.id;
            }
        }
        for (Kit k : allFor(u)) if (k.id.equals(id)) return k.cooldownMs;
        return D;
    }

    /** Réclame un kit avec vérification du cooldown, puis enregistre la prochaine date possible. */
    public static String claim(class_3222 p, String id) {
        UUID u = p.method_5667();
        if ("grade_daily".equals(id) || "grade_weekly".equals(id)) {
            Grades.Def g = Grades.ofPlayer(u);
            if (g != null) {
                id = ("grade_daily".equals(id) ? "grade_daily_" : "grade_weekly_") + g.id;
            }
        }
        Kit k = null;
        for (Kit q : allFor(u)) if (q.id.equals(id)) { k = q; break; }
        // An unknown id, an alias the player has no grade for, and a grade kit above the player's
        // rank all end here, since allFor never lists them.
        if (k == null) return "Kit inconnu ou réservé à un grade supérieur.";
        if (k.minRank > Grades.rankOf(u)) return "Grade insuffisant pour ce kit.";

        long now = System.currentTimeMillis();
        // Looked up with the resolved id, so an alias and the full id share one cooldown entry.
        long last = Profiles.kitCooldown(u, id);
        if ("starter".equals(id) && last > 0L) return "Kit débutant déjà récupéré.";
        if (!"starter".equals(id) && last > now) {
            return formatDuration(last - now) + " restantes.";
        }
        // The cooldown is recorded only after every command has run, and starter gets the same
        // ten-year span as in cooldownMsOf.
        for (String cmd : k.cmds) PendingTp.runCmd(p, cmd);
        Profiles.setKitCooldown(u, id, "starter".equals(id) ? now + 10L * D * 365L : now + k.cooldownMs);
        return "Kit « " + k.label + " » reçu !";
    }

    private static String formatDuration(long ms) {
        // Seconds are truncated and only hours and minutes are shown: 5,400,000 ms gives "1h 30m",
        // and 59,999 ms gives "0m".
        long total = ms / 1000L;
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        if (h > 0) return h + "h " + m + "m";
        return m + "m";
    }
}
