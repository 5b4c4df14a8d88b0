/*
 * Defines the three purchasable grades as fixed Def records, indexes them by id and by lowercased
 * name and tag, and answers access questions from the grade name stored in Profiles. ofPlayer
 * resolves that stored name, rankOf turns it into a number (0 when none), and hasFeature, hasPerm
 * and canPurchase compare against it. apply checks the current rank before writing grade, home
 * limit, tag and prefix color to Profiles, and applyOnline adds per-player visual steps and a
 * notification. Every lookup depends on the static block having filled both maps through put.
 */
package fr.telsavel.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * Grades achetables : définitions (homes, permissions, fonctionnalités, kits, tag) et règles d'accès.
 */
public final class Grades {
    /**
     * Immutable description of one grade. rank orders the grades for every comparison in this
     * class; homes feeds both the home limit written by apply and the numeric home-limit check in
     * hasPerm; prefix serves as the tag and as a second lookup key.
     */
    public static final class Def {
        public final String id;
        public final String name;
        public final String emoji;
        public final int rank;
        public final long priceCoins;
        public final int homes;
        public final int pwarps;
        public final String prefix;
        public final String prefixColor;
        public final Set<String> perms;
        public final Set<String> features;
        /** Commandes /give exécutées à la réception du kit. */
        public final String[] kitDaily;
        /**
         * Commands run by the weekly grade kit, which Kits turns into a kit with a seven-day
         * cooldown.
         */
        public final String[] kitWeekly;
        /**
         * No method of this class reads blurb or perkLines.
         */
        public final String blurb;
        public final List<String> perkLines;

        Def(String id, String name, String emoji, int rank, long priceCoins, int homes, int pwarps,
            String prefix, String prefixColor, Set<String> perms, Set<String> features,
            String[] kitDaily, String[] kitWeekly, String blurb, List<String> perkLines) {
            this.id = id; this.name = name; this.emoji = emoji; this.rank = rank; this.priceCoins = priceCoins;
            this.homes = homes; this.pwarps = pwarps; this.prefix = prefix; this.prefixColor = prefixColor;
            this.perms = perms; this.features = features; this.kitDaily = kitDaily; this.kitWeekly = kitWeekly;
            this.blurb = blurb; this.perkLines = perkLines;
        }
    }

    /**
     * Both maps keep insertion order, so all() lists Challenger, Ranger, Elite. BY_NAME holds two
     * keys per grade, the lowercased name and the lowercased prefix; for the three grades here
     * they coincide, e.g. "Elite" and "ELITE" both give "elite".
     */
    private static final Map<String, Def> BY_ID = new LinkedHashMap<>();
    private static final Map<String, Def> BY_NAME = new LinkedHashMap<>();

    static {
        // ═══ Challenger ═══ 2500 pièces (rang 10)
        put(new Def("grade_challenger", "Challenger", "\u2694", 10, 2500L, 6, 8,
                "CHALLENGER", "#5dade2",
                Set.of(
                        "essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete", "essentialcommands.home.limit.6",
                        "essentialcommands.back", "essentialcommands.enderchest"
                ),
                Set.of("pokeheal", "kit_challenger", "prefix", "claim_bonus"),
                new String[]{
                        "give @s cobblemon:great_ball 16",
                        "give @s cobblemon:super_potion 8",
                        "give @s cobblemon:oran_berry 16",
                },
                new String[]{
                        "give @s cobblemon:ultra_ball 8",
                        "give @s cobblemon:hyper_potion 4",
                        "give @s cobblemon:exp_candy_s 4",
                },
                "Accès prioritaire, claims +, /enderchest. — 24,99 €",
                List.of("Tag Challenger · 6 homes · claims bonus", "/enderchest · 1 box cosmétique", "Accès prioritaire serveurs")));

        // ═══ Ranger ═══ 4500 pièces (rang 11)
        put(new Def("grade_ranger", "Ranger", "\uD83D\uDEE1", 11, 4500L, 12, 12,
                "RANGER", "#58d68d",
                Set.of(
                        "essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete", "essentialcommands.home.limit.12",
                        "essentialcommands.back", "essentialcommands.enderchest", "essentialcommands.workbench"
                ),
                Set.of("pokeheal", "kit_ranger", "prefix", "claim_bonus", "craft"),
                new String[]{
                        "give @s cobblemon:ultra_ball 12",
                        "give @s cobblemon:hyper_potion 6",
                        "give @s cobblemon:exp_candy_m 2",
                },
                new String[]{
                        "give @s cobblemon:ultra_ball 16",
                        "give @s cobblemon:max_potion 4",
                        "give @s cobblemon:exp_candy_m 4",
                },
                "Tout Challenger + /craft + claims ++. — 44,99 €",
                List.of("Tout Challenger + Tag Ranger · 12 homes", "/craft · claims étendus",
                        "Kit Ranger")));

        // ═══ Élite ═══ 8000 pièces (rang 12)
        put(new Def("grade_elite", "Elite", "\uD83D\uDC51", 12, 8000L, 24, 16,
                "ELITE", "#f4d03f",
                Set.of(
                        "essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete", "essentialcommands.home.limit.24",
                        "essentialcommands.back", "essentialcommands.enderchest", "essentialcommands.workbench"
                ),
                Set.of("pokeheal", "kit_elite", "prefix", "claim_bonus",
                        "craft", "fly_claim"),
                new String[]{
                        "give @s cobblemon:ultra_ball 24",
                        "give @s cobblemon:max_potion 8",
                        "give @s cobblemon:exp_candy_l 2",
                },
                new String[]{
                        "give @s cobblemon:beast_ball 4",
                        "give @s cobblemon:full_restore 4",
                        "give @s cobblemon:exp_candy_l 4",
                },
                "Tout Ranger + max claims + /fly dans ses claims. — 79,99 €",
                List.of("Tout Ranger + Tag Elite · 24 homes", "/fly uniquement dans tes claims",
                        "Maximum de claims · Kit Elite")));
    }

    private Grades() {}

    /**
     * A later grade with the same id, name or prefix would replace the earlier entry, since
     * Map.put overwrites.
     */
    private static void put(Def d) {
        BY_ID.put(d.id, d);
        BY_NAME.put(d.name.toLowerCase(Locale.ROOT), d);
        BY_NAME.put(d.prefix.toLowerCase(Locale.ROOT), d);
    }

    /**
     * Returns a fresh unmodifiable copy in registration order, so callers cannot change the
     * registry through it.
     */
    public static List<Def> all() { return Collections.unmodifiableList(new ArrayList<>(BY_ID.values())); }

    public static Def byId(String id) { return id == null ? null : BY_ID.get(id); }

    /**
     * Case-insensitive lookup by name or tag: "ranger", "Ranger" and "RANGER" all resolve to the
     * Ranger grade. Null or empty gives null without touching the map.
     */
    public static Def byName(String name) {
        if (name == null || name.isEmpty()) return null;
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A player with no stored grade, or with a stored name matching no grade, gets null.
     */
    public static Def ofPlayer(UUID uuid) {
        String g = Profiles.grade(uuid);
        return byName(g);
    }

    /**
     * A player without a resolvable grade has rank 0, below every grade, so every rank comparison
     * treats them as having nothing.
     */
    public static int rankOf(UUID uuid) {
        Def d = ofPlayer(uuid);
        return d == null ? 0 : d.rank;
    }

    /**
     * L'utilisateur a-t-il accès à une fonctionnalité premium ? Vérifie le GRADE : rang minimal si la
     * fonctionnalité en a un, sinon la liste des fonctionnalités du grade.
     */
    public static boolean hasFeature(UUID uuid, String feature) {
        if (feature == null || feature.isEmpty()) return false;
        // Features with a minimum rank are decided by rank alone and the grade's feature set is
        // not consulted: "craft" needs 11, so a Challenger (10) is refused and an Elite (12)
        // accepted. Only features unknown to featureMinRank fall back to the feature set.
        int min = featureMinRank(feature);
        if (min <= 0) {
            Def d = ofPlayer(uuid);
            if (d != null && d.features.contains(feature)) return true;
            return false;
        }
        return rankOf(uuid) >= min;
    }

    /** Rang minimal requis pour une fonctionnalité premium. */
    public static int featureMinRank(String f) {
        // Each rank here is that of the first grade listing the feature in its features set; any
        // other name yields 0.
        return switch (f) {
            case "pokeheal", "kit_challenger",
                    "prefix", "claim_bonus" -> 10;
            case "kit_ranger", "craft" -> 11;
            case "kit_elite", "fly_claim" -> 12;
            default -> 0;
        };
    }

    /** Bonus de cases au PC par palier. */
    public static int pcBonus(int rank) {
        // Only the three grade ranks give extra PC slots; rank 0 or any other value gives none.
        return switch (rank) {
            case 10 -> 8;
            case 11 -> 12;
            case 12 -> 16;
            default -> 0;
        };
    }

    /** Toujours 0, quel que soit le rang. */
    public static int breedMinutes(int rank) {
        return 0;
    }

    public static String featureNeedLabel(String feature) {
        // Names the lowest grade that unlocks a feature, e.g. "fly_claim" needs 12 and gives
        // "Elite"; features without a minimum rank get the generic label.
        return switch (featureMinRank(feature)) {
            case 10 -> "Challenger";
            case 11 -> "Ranger";
            case 12 -> "Elite";
            default -> "premium";
        };
    }

    /**
     * Le joueur possède-t-il une permission particulière (issue de son grade) ?
     */
    public static boolean hasPerm(UUID uuid, String perm) {
        Def d = ofPlayer(uuid);
        if (d == null) return false;
        if (d.perms.contains(perm)) return true;
        // Home limit fallback : toute limite inférieure ou égale au nombre de homes du grade est accordée
        if (perm.startsWith("essentialcommands.home.limit.")) {
            try {
                // Example: a Ranger (12 homes) asking for "essentialcommands.home.limit.8" parses
                // need 8 and is granted, "...limit.20" is refused, and a non-numeric suffix is
                // caught and ends in false.
                int need = Integer.parseInt(perm.substring("essentialcommands.home.limit.".length()));
                return d.homes >= need;
            } catch (NumberFormatException ignored) {}
        }
        return false;
    }

    public static boolean canPurchase(UUID uuid, Def d) {
        // A strictly lower rank is required: a Ranger (11) may buy Elite (12) but not Challenger
        // or Ranger again; a player with no grade (0) may buy any.
        if (d == null) return false;
        // OK si le joueur n'est pas encore à ce rang
        return rankOf(uuid) < d.rank;
    }

    /** Applique le grade au profil du joueur (grade, homes, tag, couleur du préfixe). */
    public static String apply(UUID uuid, Def grade) {
        if (grade == null) return "Grade inconnu.";
        Def current = ofPlayer(uuid);
        // Refuses without touching the profile when the current grade is equal or higher, so a
        // lower grade never overwrites a better one.
        if (current != null && current.rank >= grade.rank) {
            if (current.rank == grade.rank) {
                return "Tu as déjà le grade « " + current.name + " ».";
            }
            return "Tu as déjà un grade supérieur (« " + current.name + " »).";
        }
        // Reached only for an upgrade; each write takes its value from the new grade, and the tag
        // is unlocked before it is set as the active tag.
        Profiles.setGrade(uuid, grade.name, grade.pwarps);
        Profiles.setHomeLimit(uuid, grade.homes);
        Profiles.unlockTag(uuid, grade.prefix);
        Profiles.setTag(uuid, grade.prefix);
        Profiles.setPrefixColor(uuid, grade.prefixColor);
        return "Grade « " + grade.emoji + " " + grade.name + " » activé !";
    }

    /** Applique + détails online visuels + message. */
    public static void applyOnline(class_3222 player, Def grade) {
        // apply's message is sent whether it reports success or a refusal, and the visual steps
        // below run in both cases.
        String msg = apply(player.method_5667(), grade);
        // Each step has its own catch, so a failure in team or PC setup never stops the later
        // steps or the notification.
        try { GradeTeams.apply(player); } catch (Throwable ignored) {}
        try { GradePc.apply(player); } catch (Throwable ignored) {}
        try { NotifyBridge.send(player, "SUCCESS", "Grade", msg); } catch (Throwable ignored) {}
    }

    /** Résout un grade depuis "offerData" : nom ou tag, sinon identifiant. */
    public static Def fromOfferData(String offerData) {
        // Name or tag is tried before id: "ELITE" resolves through BY_NAME, while "grade_elite"
        // misses it and is found in BY_ID.
        Def d = byName(offerData);
        if (d != null) return d;
        return byId(offerData);
    }
}
