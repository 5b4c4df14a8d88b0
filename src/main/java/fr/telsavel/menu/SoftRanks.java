package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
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
 * Catalogue des rangs SOFT achetés en Pokédollars, de Voyageur (1) à Héros (6).
 *
 * Chaque rang porte ses permissions EC, ses fonctionnalités Telsavel, son kit
 * quotidien, ses extensions (homes, pages PC, places de reproduction, slots GTS) et
 * son préfixe. Le rang est CUMULATIF : un rang N donne accès aux fonctionnalités des
 * rangs 1..N ({@link #hasFeature}). Persistance via {@code Profiles}.
 */
public final class SoftRanks {

    /** Définition d'un rang soft. */
    public static final class Def {
        public final String id;          // identifiant interne
        public final String name;        // label du joueur
        public final String prefix;      // préfixe équipé
        public final String prefixColor; // couleur hex du préfixe
        public final int rank;           // 1=Voyageur .. 6=Héros — pour le gating CUMULATIF
        public final long pricePd;
        public final int homes;          // homes maximum
        public final int pcBonus;        // +pages PC
        public final int breedSpaces;    // places de reproduction
        public final int gtsSlots;       // slots GTS
        public final int breedMinutes;   // durée de reproduction (info affichage)
        public final int repairHours;
        public final Set<String> perms;  // permissions EC
        public final Set<String> features; // fonctionnalités Telsavel (gates directs)
        public final String[] kitDaily;  // commandes du kit quotidien ("give @s modId:item count")
        public final List<String> perkLines; // libellés d'avantages (affichage menu)

        Def(String id, String name, String prefix, String prefixColor, int rank, long pricePd, int homes,
                int pcBonus, int breedSpaces, int gtsSlots, int breedMinutes, int repairHours,
                Set<String> perms, Set<String> features, String[] kitDaily, List<String> perkLines) {
            this.id = id;
            this.name = name;
            this.prefix = prefix;
            this.prefixColor = prefixColor;
            this.rank = rank;
            this.pricePd = pricePd;
            this.homes = homes;
            this.pcBonus = pcBonus;
            this.breedSpaces = breedSpaces;
            this.gtsSlots = gtsSlots;
            this.breedMinutes = breedMinutes;
            this.repairHours = repairHours;
            this.perms = perms;
            this.features = features;
            this.kitDaily = kitDaily;
            this.perkLines = perkLines;
        }
    }

    /** Catalogue ordonné par rang croissant. */
    private static final Map<String, Def> BY_ID = new LinkedHashMap<>();
    private static final Map<String, Def> BY_NAME = new LinkedHashMap<>();

    static {
        // Insertion order here fixes the order of all(), catalogJson and the first match in
        // byRank, so entries must stay in ascending rank with one Def per rank value.
        put(new Def("rank_voyageur", "Voyageur", "VOYAGEUR", "#b45309", 1, 200_000L, 2, 5, 2, 2, 40, 0,
                Set.of("essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete",
                        "essentialcommands.home.limit.2", "essentialcommands.tpahere"),
                Set.of("tphere", "top", "kit_voyageur", "prefix", "breed"),
                new String[]{"give @s cobblemon:poke_ball 12", "give @s cobblemon:potion 6",
                        "give @s cobblemon:oran_berry 8", "give @s minecraft:cooked_beef 16", "give @s minecraft:torch 32"},
                List.of("Kit Voyageur · /tphere · /top",
                        "2 homes · +5 pages PC · 2 espaces repro · 2 slots GTS", "Reproduction 40 min")));
        put(new Def("rank_aventurier", "Aventurier", "AVENTURIER", "#0d9488", 2, 600_000L, 3, 7, 3, 3, 35, 0,
                Set.of("essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete",
                        "essentialcommands.home.limit.3", "essentialcommands.tpahere", "essentialcommands.anvil",
                        "essentialcommands.workbench"),
                Set.of("tphere", "top", "anvil", "head", "kit_aventurier", "prefix", "breed"),
                new String[]{"give @s cobblemon:great_ball 10", "give @s cobblemon:super_potion 6",
                        "give @s cobblemon:exp_candy_s 4", "give @s cobblemon:oran_berry 12", "give @s minecraft:golden_apple 1"},
                List.of("Tout Voyageur · Kit Aventurier · /anvil · /head",
                        "3 homes · +7 pages PC · 3 espaces repro · 3 slots GTS", "Reproduction 35 min")));
        put(new Def("rank_chercheur", "Chercheur", "CHERCHEUR", "#38bdf8", 3, 1_200_000L, 4, 10, 4, 4, 30, 12,
                Set.of("essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete",
                        "essentialcommands.home.limit.4", "essentialcommands.tpahere", "essentialcommands.anvil",
                        "essentialcommands.workbench", "essentialcommands.back"),
                Set.of("tphere", "top", "anvil", "head", "back", "repair", "kit_chercheur", "prefix", "breed"),
                new String[]{"give @s cobblemon:ultra_ball 8", "give @s cobblemon:hyper_potion 4",
                        "give @s cobblemon:exp_candy_m 4", "give @s cobblemon:protein 2", "give @s minecraft:map 1"},
                List.of("Tout Aventurier · Kit Chercheur · /back · /repair (12 h)",
                        "4 homes · +10 pages PC · 4 espaces repro · 4 slots GTS", "Reproduction 30 min")));
        put(new Def("rank_veteran", "Vétéran", "VÉTÉRAN", "#ec4899", 4, 2_400_000L, 5, 15, 5, 5, 25, 6,
                Set.of("essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete",
                        "essentialcommands.home.limit.5", "essentialcommands.tpahere", "essentialcommands.anvil",
                        "essentialcommands.workbench", "essentialcommands.back"),
                Set.of("tphere", "top", "anvil", "head", "back", "repair", "hat", "kit_veteran", "prefix", "breed"),
                new String[]{"give @s cobblemon:ultra_ball 12", "give @s cobblemon:max_potion 4",
                        "give @s cobblemon:exp_candy_m 6", "give @s cobblemon:destiny_knot 1", "give @s cobblemon:everstone 1"},
                List.of("Tout Chercheur · Kit Vétéran · /hat · /repair (6 h)",
                        "5 homes · +15 pages PC · 5 espaces repro · 5 slots GTS", "Reproduction 25 min")));
        put(new Def("rank_elite", "Élite", "ÉLITE", "#f97316", 5, 5_000_000L, 6, 20, 6, 6, 15, 3,
                Set.of("essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete",
                        "essentialcommands.home.limit.6", "essentialcommands.tpahere", "essentialcommands.anvil",
                        "essentialcommands.workbench", "essentialcommands.back"),
                Set.of("tphere", "top", "anvil", "head", "back", "repair", "hat", "pokeheal", "kit_elite", "prefix", "breed"),
                new String[]{"give @s cobblemon:ultra_ball 16", "give @s cobblemon:full_restore 4",
                        "give @s cobblemon:exp_candy_l 4", "give @s cobblemon:lucky_egg 1", "give @s cobblemon:ability_capsule 1"},
                List.of("Tout Vétéran · Kit Élite · /pokeheal · /repair (3 h)",
                        "6 homes · +20 pages PC · 6 espaces repro · 6 slots GTS", "Reproduction 15 min")));
        put(new Def("rank_heros", "Héros", "HÉROS", "#e2e8f0", 6, 10_000_000L, 8, 25, 8, 8, 8, -1,
                Set.of("essentialcommands.home.set", "essentialcommands.home.tp", "essentialcommands.home.delete",
                        "essentialcommands.home.limit.8", "essentialcommands.tpahere", "essentialcommands.anvil",
                        "essentialcommands.workbench", "essentialcommands.back"),
                Set.of("tphere", "top", "anvil", "head", "back", "repair", "repair_all", "hat", "pokeheal",
                        "hatch", "kit_heros", "prefix", "breed"),
                new String[]{"give @s cobblemon:beast_ball 8", "give @s cobblemon:full_restore 8",
                        "give @s cobblemon:exp_candy_l 8", "give @s cobblemon:rare_candy 2", "give @s cobblemon:ability_patch 1",
                        "give @s cobblemon:master_ball 1"},
                List.of("Tout Élite · Kit Héros · /hatch · /repair all (3 h)",
                        "8 homes · +25 pages PC · 8 espaces repro · 8 slots GTS", "Reproduction 8 min")));
    }

    /**
     * Both the lowercased name and the lowercased prefix resolve to the same Def, e.g. "Vétéran"
     * and "VÉTÉRAN" both give the key "vétéran". If two ranks ever share a key, the later put
     * silently wins.
     */
    private static void put(Def d) {
        BY_ID.put(d.id, d);
        // apply stores def.name in the profile and ofPlayer resolves it back through this map.
        // Renaming a Def's name therefore makes existing stored ranks resolve to null, which means
        // rank 0.
        BY_NAME.put(d.name.toLowerCase(Locale.ROOT), d);
        BY_NAME.put(d.prefix.toLowerCase(Locale.ROOT), d);
    }

    private SoftRanks() {}

    /** Tous les rangs soft, par rang croissant. */
    public static List<Def> all() { return Collections.unmodifiableList(new ArrayList<>(BY_ID.values())); }

    /**
     * byId has no name or prefix fallback. buy adds that fallback itself.
     */
    public static Def byId(String id) { return id == null ? null : BY_ID.get(id); }

    /** Recherche par nom/préfixe (insensible à la casse). */
    public static Def byName(String name) {
        // Null and empty both mean "no soft rank", so ofPlayer returns null for a player without
        // one.
        if (name == null || name.isEmpty()) return null;
        return BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    /** Le rang soft équipé du joueur, ou null (sans rang soft acheté). */
    public static Def ofPlayer(UUID uuid) { return byName(Profiles.softRank(uuid)); }

    /** Le rang NUMÉRIQUE du joueur : 0 si aucun rang soft acheté, sinon son placement (1..6). */
    public static int rankOf(UUID uuid) {
        Def d = ofPlayer(uuid);
        // Rank 0 covers both "never bought" and a stored name that no longer matches any Def.
        return d == null ? 0 : d.rank;
    }

    /**
     * Vrai si le joueur est au rang requis pour la fonctionnalité donnée. Le rang est
     * CUMULATIF : être rang N débloque les fonctionnalités des rangs 1..N. Une
     * fonctionnalité absente de la table ({@link #featureMinRank}) est cherchée dans
     * les fonctionnalités du rang équipé.
     */
    public static boolean hasFeature(UUID uuid, String feature) {
        if (feature == null || feature.isEmpty()) return false;
        // Categorized features are cumulative. For example, "anvil" needs 2, so a rank 5 player
        // passes.
        int need = featureMinRank(feature);
        if (need > 0) return rankOf(uuid) >= need;
        // Repli (feature non catégorisée) : présence pure dans features du rang équipé.
        Def d = ofPlayer(uuid);
        return d != null && d.features.contains(feature);
    }

    /**
     * Le rang minimal (1..6) qui déverrouille la fonctionnalité, acquise ensuite à tout
     * rang supérieur. 0 ⇒ non catégorisée (→ repli hasFeature).
     */
    public static int featureMinRank(String feature) {
        // Switching on a String throws NullPointerException for null, so callers must pass
        // non-null. hasFeature checks this itself.
        switch (feature) {
            case "tphere": case "top": case "kit_voyageur": case "prefix": case "breed":
                return 1; // Voyageur
            case "anvil": case "head": case "kit_aventurier":
                return 2; // Aventurier
            case "back": case "repair": case "kit_chercheur":
                return 3; // Chercheur
            case "hat": case "kit_veteran":
                return 4; // Vétéran
            case "pokeheal": case "kit_elite":
                return 5; // Élite
            case "hatch": case "repair_all": case "kit_heros":
                return 6; // Héros
            default:
                return 0;
        }
    }

    /** Libellé du rang minimal pour une fonctionnalité donnée (menu/logs). */
    public static String featureNeedLabel(String feature) {
        int r = featureMinRank(feature);
        switch (r) {
            case 1: return "Voyageur";
            case 2: return "Aventurier";
            case 3: return "Chercheur";
            case 4: return "Vétéran";
            case 5: return "Élite";
            case 6: return "Héros";
            // Uncategorized features get the generic word "rang" instead of a rank name.
            default: return "rang";
        }
    }

    /** Pages PC bonus par rang (0 si aucun rang acheté). Tout rang acheté donne ≥ +5. */
    public static int pcBonus(int rank) {
        // Rank 0 and out-of-range values find no Def and give 0 extra pages.
        Def d = byRank(rank);
        return d == null ? 0 : d.pcBonus;
    }

    /** Minutes de reproduction au rang donné (0 si rang inconnu). */
    public static int breedMinutes(int rank) {
        Def d = byRank(rank);
        return d == null ? 0 : d.breedMinutes;
    }

    /** Le rang soft de placement donné (1..6). Null si inconnu. */
    public static Def byRank(int rank) {
        // This is a linear scan over six entries. It returns the first Def with that rank, so it
        // relies on rank values staying unique.
        for (Def d : BY_ID.values()) if (d.rank == rank) return d;
        return null;
    }

    /**
     * Vrai si le rang soft équipé du joueur donne la permission EC {@code perm}.
     * Pour les {@code home.limit.N}, on autorise dès lors que le rang donne ≥ N homes.
     */
    public static boolean hasPerm(UUID uuid, String perm) {
        Def d = ofPlayer(uuid);
        if (d == null) return false;
        // An exact permission match is checked first. For home.limit.N, the stored permission only
        // lists the rank's own N.
        if (d.perms.contains(perm)) return true;
        // home.limit.N : accordé si le rang donne au moins N homes.
        if (perm != null && perm.startsWith("essentialcommands.home.limit.")) {
            try {
                // The suffix after "home.limit." is read as N. For example, Chercheur gives 4
                // homes, so limit.3 and limit.4 pass and limit.5 fails. A non-numeric suffix is
                // refused.
                int need = Integer.parseInt(perm.substring("essentialcommands.home.limit.".length()));
                return d.homes >= need;
            } catch (NumberFormatException nope) { return false; }
        }
        return false;
    }

    /**
     * Vrai si {@code uuid} peut ACHETER {@code def} : son rang actuel est STRICTEMENT
     * inférieur au palier de l'offre. Sans rang, tout rang est achetable.
     */
    public static boolean canPurchase(UUID uuid, Def def) {
        if (def == null) return false;
        // The rank must be strictly higher. Any higher tier can be bought directly, even skipping
        // tiers, e.g. going from no rank straight to Héros.
        return rankOf(uuid) < def.rank;
    }

    /**
     * Achat : vérifie le solde, déduit les Pokédollars, applique le rang via {@link #apply}
     * puis {@link #applyOnline}. Retourne un message utilisateur.
     */
    public static String buy(class_3222 sp, String id) {
        Def d = byId(id);
        // The argument may be the internal id, the display name or the prefix, in any case.
        if (d == null) d = byName(id); // tolérance : id interne ou nom/préfixe
        if (d == null) return "Rang inconnu.";
        UUID u = sp.method_5667();
        // canPurchase is checked before any money is touched, so a refusal never charges the
        // player.
        if (!canPurchase(u, d)) {
            Def cur = ofPlayer(u);
            if (cur != null && cur.rank == d.rank) return "Tu as déjà le rang « " + cur.name + " ».";
            return "Tu as déjà un rang supérieur (« " + (cur != null ? cur.name : "?") + " »).";
        }
        // The balance is a BigInteger, so the long price is widened before comparing. The full
        // tier price is charged, with no credit for a rank already held.
        if (Economy.dollars(sp).compareTo(BigInteger.valueOf(d.pricePd)) < 0)
            return "Pokédollars insuffisants (" + d.pricePd + " requis).";
        // The separate balance check only produces the "insufficient" message. Actual debiting
        // still depends on takeDollars succeeding.
        if (!Economy.takeDollars(sp, d.pricePd)) return "Paiement impossible.";
        // apply repeats the rank check because it is also reachable without payment.
        String res = apply(u, d);
        applyOnline(sp, d, res);
        return res;
    }

    /**
     * Pose le rang {@code def} SANS paiement. Un rang inférieur ou égal au rang actuel
     * est refusé. Persiste le rang, déverrouille le préfixe, re-pose le tag et la couleur
     * via {@link DisplayGrade#of(UUID)}, et applique la limite de homes plancher du rang
     * (sans jamais baisser une limite déjà acquise). Retourne un message.
     */
    public static String apply(UUID u, Def def) {
        if (def == null) return "Rang inconnu.";
        Def cur = ofPlayer(u);
        // Cumulatif : descendre ou reprendre le même rang est refusé.
        if (cur != null && cur.rank >= def.rank)
            return cur.rank == def.rank
                    ? "Tu as déjà le rang « " + cur.name + " »."
                    : "Tu as déjà un rang supérieur (« " + cur.name + " »).";
        // The rank is persisted before the prefix is unlocked and the tag is set from
        // DisplayGrade.of(u).
        Profiles.setSoftRank(u, def.name, def.homes, def.gtsSlots, def.breedSpaces);
        // Préfixe exclusif + affichage : on déverrouille le préfixe puis on re-pose le tag
        // et sa couleur d'après DisplayGrade.of().
        Profiles.unlockTag(u, def.prefix);
        DisplayGrade dg = DisplayGrade.of(u);
        Profiles.setTag(u, dg.prefix);
        Profiles.setPrefixColor(u, dg.colorHex);
        // Plancher = max(limite actuelle, homes du palier, homes du grade) : le rang acheté
        // ne réduit jamais une limite déjà posée.
        Grades.Def g = Grades.ofPlayer(u);
        // Example: current limit 3, buying Chercheur (4 homes), grade with 6 homes gives a floor
        // of 6. A grade with 2 homes gives 4. The limit only ever goes up here.
        int floor = Math.max(Profiles.homeLimit(u), def.homes);
        if (g != null) floor = Math.max(floor, g.homes);
        Profiles.setHomeLimit(u, floor);
        return "Rang « " + def.name + " » activé !";
    }

    /**
     * Applique en jeu les avantages du rang (équipes, PC) au joueur connecté et lui
     * notifie le résultat. Sans effet si le joueur est null.
     */
    public static void applyOnline(class_3222 sp, Def def, String result) {
        if (sp == null) return;
        // Les erreurs d'application sont ignorées : l'achat reste valide.
        try {
            GradeTeams.apply(sp);
        } catch (Throwable ignored) {
        }
        try {
            GradePc.apply(sp);
        } catch (Throwable ignored) {
        }
        // Only a non-empty result is shown, so a null message sends no notification.
        if (result != null && !result.isEmpty()) {
            NotifyBridge.send(sp, "SUCCESS", "Rang", result);
        }
    }

    /**
     * Catalogue JSON pour l'UI, pour le joueur {@code u} : chaque rang avec prix, placement
     * (1..6), état possédé/courant et achetabilité ({@code canBuy} si le rang dépasse le
     * rang actuel).
     */
    public static JsonArray catalogJson(UUID u) {
        // The rank is read once so that every entry is judged against the same value. Example:
        // with rank 3, entries 1–3 are owned and locked, 3 is current, and 4–6 have canBuy set.
        int cur = rankOf(u);
        JsonArray arr = new JsonArray();
        for (Def d : all()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            boolean owned = cur >= d.rank;  // rang déjà placé (acquis ou supérieur par cumul)
            boolean current = cur == d.rank; // CE rang est équipé
            o.addProperty("name", d.name);
            o.addProperty("prefix", d.prefix);
            o.addProperty("rank", d.rank);
            o.addProperty("price", d.pricePd);
            o.addProperty("owned", owned);
            o.addProperty("current", current);
            // locked always equals owned, and canBuy mirrors canPurchase (cur < rank) for the same
            // player.
            boolean locked = cur >= d.rank;       // déjà placé (acquis ou supérieur) → pas re-achetable
            boolean canBuy = !locked;
            o.addProperty("locked", locked);
            o.addProperty("canBuy", canBuy);
            JsonArray perks = new JsonArray();
            for (String perk : d.perkLines) perks.add(perk);
            o.add("perks", perks);
            arr.add(o);
        }
        return arr;
    }
}
