/*
 * Tracks a monthly pass per player in archipass.json, keyed by UUID string, where the season is
 * the current year-month in the Europe/Paris zone. get loads a record and replaces it with a fresh
 * one whenever the stored season differs from the current one, so methods that read through get
 * see reset progress after a month change. XP gains, purchases and admin edits derive the tier as
 * xp / 1000 capped at 100, then save writes the whole record back. claim checks tier, premium and
 * the per-track claimed list, records the claim, then hands out rewards via deliver; view builds
 * the player-facing object with labels from rewardLabel.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.UUID;

/**
 * Battle pass MENSUEL. {@code archipass.json} :
 * {@code uuid -> {season, xp, tier, premium, claimedFree[], claimedPrem[]}}.
 * 100 paliers · 1000 XP/palier · 50 coins/palier · Premium 1000 coins.
 */
public final class ArchiPass {

    private static final String FILE = "archipass.json";
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    public static final int MAX_TIER = 100;
    public static final long XP_PER_TIER = 1000;
    public static final long PREMIUM_PRICE = 1000;
    public static final long PREMIUM_PLUS_PRICE = 2000;
    public static final int PREMIUM_PLUS_TIERS = 25;

    private ArchiPass() {}

    public static String seasonKey() {
        YearMonth ym = YearMonth.now(PARIS);
        // The month is zero-padded, so month 3 gives a key ending in "-03".
        return ym.getYear() + "-" + String.format("%02d", ym.getMonthValue());
    }
    public static String seasonName() {
        YearMonth ym = YearMonth.now(PARIS);
        String month = ym.getMonth().getDisplayName(TextStyle.FULL, Locale.FRENCH);
        // Java's French month names are lower case, so only the first letter is raised.
        month = month.substring(0, 1).toUpperCase(Locale.FRENCH) + month.substring(1);
        return "Saison de " + month + " " + ym.getYear();
    }
    /** Epoch-ms du début de la saison suivante. */
    public static long seasonEndsMs() {
        // The day after the month's last day is the first of the next month; its Paris midnight in
        // seconds is multiplied by 1000.
        return YearMonth.now(PARIS).atEndOfMonth().plusDays(1)
                .atStartOfDay(PARIS).toEpochSecond() * 1000L;
    }

    public static JsonObject get(UUID uuid) {
        JsonObject root = JsonStore.read(FILE);
        String k = uuid.toString();
        // A missing or non-object entry starts empty; its empty season then forces the reset
        // below.
        JsonObject o = root.has(k) && root.get(k).isJsonObject() ? root.getAsJsonObject(k) : new JsonObject();
        String current = seasonKey();
        String season = o.has("season") ? o.get("season").getAsString() : "";
        if (!current.equals(season)) {                                    // nouvelle saison -> reset
            o = fresh(current);
            final JsonObject reset = o;
            // The reset is written immediately, so every later read sees the new season. Only this
            // player's record is replaced in the stored file.
            JsonStore.update(FILE, r -> r.add(k, reset));
        }
        return o;
    }

    private static JsonObject fresh(String season) {
        // Every field read later through get(...).getAs... is created here, so records from get
        // always have them.
        JsonObject o = new JsonObject();
        o.addProperty("season", season);
        o.addProperty("xp", 0L);
        o.addProperty("tier", 0);
        o.addProperty("premium", false);
        o.add("claimedFree", new JsonArray());
        o.add("claimedPrem", new JsonArray());
        return o;
    }

    public static void save(UUID uuid, JsonObject o) {
        // The whole record replaces what was stored for the player.
        JsonStore.update(FILE, root -> root.add(uuid.toString(), o));
    }

    /** Crédite de l'XP à l'ArchiPass (+25% si premium). */
    public static void addXp(UUID uuid, long amount) {
        if (amount <= 0) return;
        // Multiplicateur d'événement admin, ignoré en cas d'erreur.
        try {
            double xm = AdminEvents.passXpMult();
            // The event multiplier is applied only when above 1.0, and before the premium bonus.
            if (xm > 1.0) amount = Math.round(amount * xm);
        } catch (Throwable ignored) {}
        JsonObject o = get(uuid);
        // Example: 1000 XP with an event multiplier of 2.0 becomes 2000, then 2500 for premium.
        if (o.get("premium").getAsBoolean()) amount = Math.round(amount * 1.25);
        long xp = o.get("xp").getAsLong() + amount;
        // XP keeps growing past the cap while the tier stops: 99500 + 2500 = 102000 gives tier
        // min(100, 102) = 100.
        int tier = (int) Math.min(MAX_TIER, xp / XP_PER_TIER);
        o.addProperty("xp", xp);
        o.addProperty("tier", tier);
        save(uuid, o);
    }

    // ---- Admin (console web) : régler le pass d'un joueur ----

    /** Force l'XP de palier d'un joueur (et déduit le palier). {@code premium} optionnel. */
    public static String adminSet(UUID uuid, long xp, Boolean premium) {
        JsonObject o = get(uuid);
        // XP is clamped to 0..100000, which is exactly 100 tiers; 150000 becomes tier 100 with
        // 100000 XP.
        long newXp = Math.max(0, Math.min(100_000, xp));
        o.addProperty("xp", newXp);
        o.addProperty("tier", (int) Math.min(MAX_TIER, newXp / XP_PER_TIER));
        // A null premium keeps the current flag.
        if (premium != null) o.addProperty("premium", premium);
        save(uuid, o);
        return "Pass → palier " + o.get("tier").getAsInt() + " · " + newXp + " XP"
                + (o.get("premium").getAsBoolean() ? " · Premium" : "");
    }

    /** Réinitialise le pass de la saison en cours. */
    public static String adminReset(UUID uuid) {
        // Writes a fresh record directly without going through get.
        save(uuid, fresh(seasonKey()));
        return "ArchiPass réinitialisé (saison " + seasonKey() + ").";
    }

    public static boolean buyPremium(UUID uuid, boolean withTiers) {
        JsonObject o = get(uuid);
        // A player who is already premium and asks for no tiers gets no change; buying with tiers
        // again still adds 25 tiers.
        if (o.get("premium").getAsBoolean() && !withTiers) return true;
        o.addProperty("premium", true);
        if (withTiers) {                                  // +25 paliers offerts
            // 25 tiers of 1000 XP add 25000 XP, with the tier capped at 100.
            long xp = o.get("xp").getAsLong() + PREMIUM_PLUS_TIERS * XP_PER_TIER;
            o.addProperty("xp", xp);
            o.addProperty("tier", (int) Math.min(MAX_TIER, xp / XP_PER_TIER));
        }
        save(uuid, o);
        return true;
    }

    /** Achète l'ArchiPass Premium (+ éventuellement +25 paliers) contre des coins. */
    public static String buyPremiumCoins(net.minecraft.class_3222 p, boolean plus) {
        UUID uuid = p.method_5667();
        long price = plus ? PREMIUM_PLUS_PRICE : PREMIUM_PRICE;
        if (Economy.coins(uuid) < price) return "Coins insuffisants.";
        // Coins are checked, then deducted, before premium is granted.
        Economy.addCoins(uuid, -price);
        buyPremium(uuid, plus);
        return plus ? "ArchiPass Premium + " + PREMIUM_PLUS_TIERS + " paliers activé !"
                : "ArchiPass Premium activé !";
    }

    /** Achète 1000 XP de palier contre des coins. */
    public static String buyTier(net.minecraft.class_3222 p) {
        UUID uuid = p.method_5667();
        long price = 50L;   // 50 coins par palier
        if (Economy.coins(uuid) < price) return "Coins insuffisants (" + price + ").";
        // The coin check comes first, then the cap, and coins are deducted only when both pass.
        if (get(uuid).get("tier").getAsInt() >= MAX_TIER) return "Niveau max atteint.";
        Economy.addCoins(uuid, -price);
        // Goes through addXp, so event and premium multipliers apply and one purchase can give
        // more than 1000 XP.
        addXp(uuid, XP_PER_TIER);
        return "Palier acheté !";
    }

    /** Réclame la récompense de {@code tier} (free ou premium). */
    public static String claim(net.minecraft.class_3222 p, int tier, boolean premium) {
        UUID uuid = p.method_5667();
        JsonObject o = get(uuid);
        // The record is loaded before validation, so even an invalid request can trigger the
        // season reset.
        if (tier < 1 || tier > MAX_TIER) return "Palier invalide.";
        if (o.get("tier").getAsInt() < tier) return "Palier non atteint.";
        if (premium && !o.get("premium").getAsBoolean()) return "Premium requis.";
        String key = premium ? "claimedPrem" : "claimedFree";
        JsonArray claimed = o.getAsJsonArray(key);
        // Free and premium claims are tracked in separate lists, so the same tier can be claimed
        // once on each track.
        for (JsonElement e : claimed) if (e.getAsInt() == tier) return "Déjà réclamé.";
        claimed.add(tier);
        o.add(key, claimed);
        // The claim is saved before delivery.
        save(uuid, o);
        deliver(p, tier, premium);
        return "Récompense palier " + tier + " reçue !";
    }

    private static void deliver(net.minecraft.class_3222 p, int tier, boolean premium) {
        if (premium) {
            // Tiers that are multiples of 10 are also multiples of 5, so premium tier 10 gives 25
            // coins, the tag, 8 Ultra Balls, 2000 dollars and 10 XP.
            if (tier % 10 == 0) { Economy.addCoins(p.method_5667(), 25);
                Profiles.unlockTag(p.method_5667(), "Pass" + seasonKey()); }
            if (tier % 5 == 0) PendingTp.runCmd(p, "give @s cobblemon:ultra_ball 8");
            Economy.giveDollars(p, 200L * tier);
            Economy.awardXp(p, "archipass", 10); // +10 XP sur récompense premium
        } else {
            Economy.giveDollars(p, 100L * tier);
            if (tier % 5 == 0) PendingTp.runCmd(p, "give @s cobblemon:poke_ball 8");
            Economy.awardXp(p, "archipass", 5); // +5 XP
        }
    }

    /** Vue complète (côté joueur). */
    public static JsonObject view(UUID uuid) {
        JsonObject o = get(uuid);
        JsonObject out = new JsonObject();
        out.addProperty("season", seasonName());
        out.addProperty("seasonKey", seasonKey());
        out.addProperty("ends", seasonEndsMs());
        out.addProperty("xp", o.get("xp").getAsLong());
        out.addProperty("tier", o.get("tier").getAsInt());
        out.addProperty("premium", o.get("premium").getAsBoolean());
        out.addProperty("xpPerTier", XP_PER_TIER);
        out.addProperty("maxTier", MAX_TIER);
        out.addProperty("premiumPrice", PREMIUM_PRICE);
        out.addProperty("premiumPlusPrice", PREMIUM_PLUS_PRICE);
        out.addProperty("premiumPlusTiers", PREMIUM_PLUS_TIERS);
        // The claimed arrays are taken as they are from the record returned by get.
        out.add("claimedFree", o.get("claimedFree"));
        out.add("claimedPrem", o.get("claimedPrem"));
        // Libellé du contenu de chaque palier
        com.google.gson.JsonArray rf = new com.google.gson.JsonArray();
        com.google.gson.JsonArray rp = new com.google.gson.JsonArray();
        // Index t-1 of each list holds the label for tier t, 100 entries per list.
        for (int t = 1; t <= MAX_TIER; t++) {
            rf.add(rewardLabel(t, false));
            rp.add(rewardLabel(t, true));
        }
        out.add("freeRewards", rf);
        out.add("premRewards", rp);
        return out;
    }

    /** Libellé de la récompense d'un palier — miroir de {@link #deliver}. */
    private static String rewardLabel(int tier, boolean premium) {
        if (premium) {
            // Checks run in order and the first match is returned: premium 20 gives "25 coins +
            // tag", 15 gives "8 Ultra Balls", 7 gives "1400 ₽".
            if (tier % 10 == 0) return "25 coins + tag";
            if (tier % 5 == 0) return "8 Ultra Balls";
            return (200L * tier) + " ₽";
        }
        if (tier % 5 == 0) return "8 Poké Balls";
        return (100L * tier) + " ₽";
    }

    /** Admin : force xp, tier ou premium. */
    public static void adminSet(UUID uuid, String field, long value) {
        JsonObject o = get(uuid);
        if ("xp".equals(field)) {
            o.addProperty("xp", value);
            o.addProperty("tier", (int) Math.min(MAX_TIER, value / XP_PER_TIER));
        } else if ("tier".equals(field)) {
            // Tier is clamped to 0..100 and XP set to tier × 1000, so 150 becomes tier 100 with
            // 100000 XP.
            int t = (int) Math.min(MAX_TIER, Math.max(0, value));
            o.addProperty("tier", t);
            o.addProperty("xp", (long) t * XP_PER_TIER);
        } else if ("premium".equals(field)) {
            // Any non-zero value sets premium; an unknown field saves the record unchanged.
            o.addProperty("premium", value != 0);
        }
        save(uuid, o);
    }
}
