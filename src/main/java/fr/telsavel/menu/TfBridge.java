/*
 * Keeps player and item state in JSON files under one fixed shared directory. Each change reads
 * the file fresh and rewrites it whole. The files hold a token balance map, per-category boost end
 * times, Battle Pass rows, intro states, and an item UID ledger with an append-only event log.
 * Battle Pass changes follow one path: ensureBattlePass loads or builds a player's row,
 * applyBattlePassXp derives the levels from the XP, and writeBattlePass merges the row back into
 * the file. Ledger queries load every row, add player names from two name files, flag suspicious
 * rows, then filter, page and attach recent matching events. Most read failures fall back to empty
 * objects or default values instead of throwing.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lit et écrit les fichiers JSON partagés du dossier TF (jetons, boosts, Battle Pass, intro, ledger UID).
 *
 * <p>Battle Pass : {@link #BP_XP_PER_LEVEL} XP par niveau, max 100, 100 paliers free et 100 paliers premium.
 * On pose l'XP et le niveau en est dérivé.</p>
 */
public final class TfBridge {

    /**
     * Only static members exist, so instances are never needed.
     */
    private TfBridge() {}

    /**
     * Every TF file resolves against this directory, and writers call createDirectories on it
     * first so a missing folder is created on the first write.
     */
    private static final Path ROOT = Path.of("/home/cobblemon/shared/tf");
    private static final Path JETONS = ROOT.resolve("jetons.json");
    private static final Path BOOSTS = ROOT.resolve("boosts.json");
    private static final Path BP = ROOT.resolve("battlepass.json");
    private static final Path INTRO = ROOT.resolve("intro_players.json");

    /**
     * A level is xp / BP_XP_PER_LEVEL capped at 100, so 100_000 XP reaches the top tier; for
     * example 2_500 XP gives level 2 with 500 XP of progress.
     */
    public static final long BP_XP_PER_LEVEL = 1000L;
    /**
     * Coin prices that the buy methods check and debit through Economy; BP_PLUS_LEVELS is the
     * number of levels buyBattlePassPlus grants.
     */
    public static final long BP_PREMIUM_PRICE = 1000L;
    public static final long BP_PLUS_PRICE = 2000L;
    public static final int BP_PLUS_LEVELS = 20;

    /** Ajoute (ou retire) des jetons. Renvoie le total après opération. */
    public static long addJetons(UUID player, long delta) {
        // A null player or a zero delta returns 0 immediately without reading the file.
        if (player == null || delta == 0) return 0;
        try {
            Files.createDirectories(ROOT);
            // The file is a flat object keyed by UUID string with long balances; the whole map is
            // read, one key changed, and the whole map rewritten.
            JsonObject root = readObj(JETONS);
            String key = player.toString();
            long cur = root.has(key) ? root.get(key).getAsLong() : 0L;
            // Balances are clamped at zero, so removing more than is held leaves 0: a balance of
            // 30 with delta -50 stores 0, not -20.
            long next = Math.max(0, cur + delta);
            root.addProperty(key, next);
            Files.writeString(JETONS, root.toString() + "\n", StandardCharsets.UTF_8);
            return next;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] TfBridge jetons: " + t);
            // -1 marks an I/O or parse failure; stored balances are never negative, so callers can
            // tell the two apart.
            return -1;
        }
    }

    /**
     * A missing file or key gives 0, and so does any failure, including a null player whose
     * toString throws inside the try.
     */
    public static long jetonsOf(UUID player) {
        try {
            JsonObject root = readObj(JETONS);
            return root.has(player.toString()) ? root.get(player.toString()).getAsLong() : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Boosts TF — chaque activation prolonge le timer d'1 h. */
    public static String activateBoost(String category) {
        if (category == null || category.isBlank()) return "Boost invalide.";
        // Categories are stored as upper-case keys, so "shiny" and "SHINY" extend the same timer.
        String cat = category.trim().toUpperCase();
        // ALL/TOUS recurses once per fixed category; only the last category's message is inspected
        // for an "Erreur" prefix before the summary is returned.
        if ("ALL".equals(cat) || "TOUS".equals(cat)) {
            String last = "";
            for (String c : new String[]{"SHINY", "HIDDEN_ABILITY", "IV", "METIER_XP", "LOOT"}) {
                last = activateBoost(c);
            }
            return last.startsWith("Erreur") ? last : "Tous les boosts : +1 h sur chaque timer.";
        }
        try {
            Files.createDirectories(ROOT);
            JsonObject root = readObj(BOOSTS);
            JsonObject b = root.has(cat) && root.get(cat).isJsonObject()
                    ? root.getAsJsonObject(cat) : new JsonObject();
            long now = System.currentTimeMillis();
            long cur = 0L;
            if (b.has("active_until")) {
                // An unreadable active_until is treated as 0, which behaves like an expired timer.
                try { cur = b.get("active_until").getAsLong(); } catch (Throwable ignored) {}
            }
            // Extending from max(now, cur) means an expired or absent timer restarts from now,
            // while a running one stacks: with 20 min left, the new end is now plus 80 min.
            long base = Math.max(now, cur);
            long next = base + 3_600_000L; // 1 h EXACTE
            b.addProperty("active_until", next);
            // last_end is kept as stored, or set to 0 when absent.
            b.addProperty("last_end", b.has("last_end") ? b.get("last_end").getAsLong() : 0L);
            root.add(cat, b);
            Files.writeString(BOOSTS, root.toString() + "\n", StandardCharsets.UTF_8);
            return "Boost " + cat + " : +1 h (reste " + boostLeft(next, now) + ").";
        } catch (Throwable t) {
            return "Erreur boost: " + t.getMessage();
        }
    }

    /**
     * Rounds the remaining time up to whole minutes, with at least 1 ms so the result is never 0
     * min: 3_600_000 ms gives 60 min, shown as "1 h 0 min"; 90_001 ms gives (90_001 + 59_999) /
     * 60_000 = 2, shown as "2 min".
     */
    private static String boostLeft(long activeUntil, long now) {
        long ms = Math.max(1, activeUntil - now);
        long min = (ms + 59_999L) / 60_000L;
        long h = min / 60;
        long m = min % 60;
        return h > 0 ? h + " h " + m + " min" : m + " min";
    }

    /**
     * Writes the BP file directly instead of going through writeBattlePass. It fills any absent
     * fields, sets premium, copies free_level into premium_level and stamps the file's season.
     * Unlike grantBattlePass, it does not refuse a player who already has premium.
     */
    public static String unlockBattlePassPremium(UUID player) {
        if (player == null) return "UUID manquant.";
        try {
            Files.createDirectories(ROOT);
            JsonObject root = readObj(BP);
            if (!root.has("season")) root.addProperty("season", 1);
            JsonObject players = root.has("players") && root.get("players").isJsonObject()
                    ? root.getAsJsonObject("players") : new JsonObject();
            JsonObject state = players.has(player.toString()) && players.get(player.toString()).isJsonObject()
                    ? players.getAsJsonObject(player.toString()) : new JsonObject();
            if (!state.has("xp")) state.addProperty("xp", 0L);
            if (!state.has("free_level")) state.addProperty("free_level", 0);
            if (!state.has("claimed_free")) state.add("claimed_free", new JsonArray());
            if (!state.has("claimed_premium")) state.add("claimed_premium", new JsonArray());
            state.addProperty("premium", true);
            if (!state.has("free_level")) state.addProperty("free_level", 0);
            state.addProperty("premium_level", state.get("free_level").getAsInt());
            // The row's season is overwritten with the season at the file root, which is set to 1
            // just above when absent.
            state.addProperty("season", root.get("season").getAsInt());
            players.add(player.toString(), state);
            root.add("players", players);
            Files.writeString(BP, root.toString() + "\n", StandardCharsets.UTF_8);
            return "Battle Pass Premium débloqué.";
        } catch (Throwable t) {
            return "Erreur BP: " + t.getMessage();
        }
    }

    /** Ajoute de l'XP (boost évènement {@code pass_xp_mult} puis bonus Premium +25%). */
    public static void addBattlePassXp(UUID player, long amount) {
        // The event multiplier applies first and only when above 1.0, then premium adds 25%: 100
        // XP with a 2.0 multiplier becomes 200, and 250 for a premium player.
        if (player == null || amount <= 0) return;
        try {
            // Any failure while reading the event multiplier is ignored and the XP is granted
            // unscaled.
            double passMult = AdminEvents.passXpMult();
            if (passMult > 1.0) amount = Math.round(amount * passMult);
        } catch (Throwable ignored) {}
        try {
            JsonObject state = ensureBattlePass(player);
            if (state.has("premium") && state.get("premium").getAsBoolean()) {
                amount = Math.round(amount * 1.25d);
            }
            // XP itself is not capped here; only the derived level is capped at 100 in
            // applyBattlePassXp, so stored XP can grow past 100_000.
            long xp = (state.has("xp") ? state.get("xp").getAsLong() : 0L) + amount;
            applyBattlePassXp(state, xp);
            writeBattlePass(player, state);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] TfBridge bp xp: " + t);
        }
    }

    /** Premium Battle Pass, coûte des coins Economy (remboursés si refusé). */
    public static String buyBattlePassPremium(UUID player) {
        // The row read here only serves the early refusal; grantBattlePass rereads the file before
        // writing.
        if (player == null) return "Joueur requis.";
        JsonObject state = ensureBattlePass(player);
        if (state.has("premium") && state.get("premium").getAsBoolean()) {
            return "Battle Pass premium déjà actif.";
        }
        // Coins are debited before the grant. If grantBattlePass answers with its "Tu as déjà"
        // refusal, the same amount is credited back. The refund depends on that message prefix, so
        // rewording the refusals changes refund behaviour.
        if (Economy.coins(player) < BP_PREMIUM_PRICE) return "Coins insuffisants (" + BP_PREMIUM_PRICE + ").";
        Economy.addCoins(player, -BP_PREMIUM_PRICE);
        String msg = grantBattlePass(player, 0);
        if (msg.startsWith("Tu as déjà")) {
            Economy.addCoins(player, BP_PREMIUM_PRICE);
        }
        return msg;
    }

    /** Premium + {@link #BP_PLUS_LEVELS} niveaux d’un coup ({@link #BP_PLUS_PRICE} coins). */
    public static String buyBattlePassPlus(UUID player) {
        if (player == null) return "Joueur requis.";
        JsonObject state = ensureBattlePass(player);
        // Players already at level 100 are refused before any coins move; grantBattlePass repeats
        // the same check after the debit.
        int level = state.has("free_level") ? state.get("free_level").getAsInt() : 0;
        if (level >= 100) return "Niveau max atteint.";
        if (Economy.coins(player) < BP_PLUS_PRICE) return "Coins insuffisants (" + BP_PLUS_PRICE + ").";
        Economy.addCoins(player, -BP_PLUS_PRICE);
        // With a positive level count, grantBattlePass does not refuse players who already have
        // premium, so this purchase still applies the levels to them.
        String msg = grantBattlePass(player, BP_PLUS_LEVELS);
        if (msg.startsWith("Tu as déjà")) {
            Economy.addCoins(player, BP_PLUS_PRICE);
        }
        return msg;
    }

    /**
     * Accorde le Premium et/ou des niveaux (XP au seuil).
     * {@code levels <= 0} = Premium seul, refusé s'il est déjà actif.
     */
    public static String grantBattlePass(UUID player, int levels) {
        // With levels <= 0 the call only grants premium and refuses if it is already active. With
        // levels > 0 it refuses only at level 100 and otherwise sets premium as well. In both
        // accepted cases premium is set before the XP is applied, so premium_level follows the new
        // level.
        if (player == null) return "UUID manquant.";
        JsonObject state = ensureBattlePass(player);
        boolean premium = state.has("premium") && state.get("premium").getAsBoolean();
        int level = state.has("free_level") ? state.get("free_level").getAsInt() : 0;
        if (levels <= 0) {
            if (premium) return "Tu as déjà le Battle Pass Premium.";
        } else {
            if (level >= 100) return "Tu as déjà le niveau maximum du Battle Pass.";
        }
        state.addProperty("premium", true);
        long xp = state.has("xp") ? state.get("xp").getAsLong() : 0L;
        if (levels > 0) {
            // Whole levels' worth of XP are added to the current XP, keeping partial progress,
            // then capped at 100_000. For example, 3_400 XP plus 20 levels gives 23_400 XP, which
            // is level 23. Starting from 95_400 XP, the sum of 115_400 is capped to 100_000, which
            // is level 100.
            xp = Math.min(100_000L, xp + ((long) levels * BP_XP_PER_LEVEL));
        }
        applyBattlePassXp(state, xp);
        writeBattlePass(player, state);
        // The level is reread because applyBattlePassXp recomputed free_level on the same object.
        level = state.get("free_level").getAsInt();
        if (levels > 0) {
            return "Battle Pass Premium + " + levels + " niveaux. Niveau " + level + ".";
        }
        return "Battle Pass Premium débloqué.";
    }

    /** Admin : fixe l'XP (et éventuellement le Premium) du Battle Pass. */
    public static String adminSetBattlePass(UUID player, long xp, Boolean premium) {
        JsonObject state = ensureBattlePass(player);
        // XP is clamped to the range 0..100_000: -5 becomes 0 and 250_000 becomes 100_000.
        xp = Math.max(0, Math.min(100_000L, xp)); // max = 100 niveaux
        // A null premium leaves the flag as stored. Setting false leaves premium_level at its last
        // value, because applyBattlePassXp updates it only while premium is true.
        if (premium != null) {
            state.addProperty("premium", premium.booleanValue());
        }
        applyBattlePassXp(state, xp);
        writeBattlePass(player, state);
        int level = state.get("free_level").getAsInt();
        boolean prem = state.has("premium") && state.get("premium").getAsBoolean();
        return "Battle Pass → niveau " + level + " · " + xp + " XP" + (prem ? " · Premium" : "");
    }

    /** Reset Battle Pass du joueur (saison courante). */
    public static String adminResetBattlePass(UUID player) {
        try {
            // The player's row is replaced wholesale with a blank row for the file's current
            // season (1 when absent), which drops claimed lists and premium.
            JsonObject root = readBp();
            int season = root.has("season") ? root.get("season").getAsInt() : 1;
            JsonObject blank = blankBattlePass(season);
            writeBattlePass(player, blank);
            return "Battle Pass réinitialisé (saison " + season + ").";
        } catch (Throwable t) {
            return "Erreur BP: " + t.getMessage();
        }
    }

    /** Vue menu Battle Pass depuis battlepass.json TF. */
    public static JsonObject battlePassView(UUID player) {
        // Read-only: nothing is written. A player with no row is shown a blank row of the current
        // season.
        JsonObject root = readBp();
        int season = root.has("season") ? root.get("season").getAsInt() : 1;
        JsonObject state = battlePassRow(root, player);
        if (state == null) state = blankBattlePass(season);
        long xp = state.has("xp") ? state.get("xp").getAsLong() : 0L;
        int freeLevel = state.has("free_level") ? state.get("free_level").getAsInt() : 0;
        boolean premium = state.has("premium") && state.get("premium").getAsBoolean();

        JsonObject out = new JsonObject();
        out.addProperty("season", "Saison " + season);
        out.addProperty("seasonKey", String.valueOf(season));
        // ends is always reported as 0.
        out.addProperty("ends", 0L);
        out.addProperty("xp", xp);
        out.addProperty("tier", freeLevel);
        out.addProperty("premium", premium);
        out.addProperty("xpPerTier", BP_XP_PER_LEVEL);
        out.addProperty("maxTier", 100);
        out.addProperty("premiumPrice", BP_PREMIUM_PRICE);
        out.addProperty("premiumPlusPrice", BP_PLUS_PRICE);
        out.addProperty("premiumPlusTiers", BP_PLUS_LEVELS);
        // The claimed tier lists are passed through as stored in the row, or as empty arrays when
        // absent.
        out.add("claimedFree", state.has("claimed_free") ? state.get("claimed_free") : new JsonArray());
        out.add("claimedPrem", state.has("claimed_premium") ? state.get("claimed_premium") : new JsonArray());
        JsonArray free = new JsonArray();
        JsonArray prem = new JsonArray();
        // Both arrays have 100 entries, and index 0 holds tier 1, so tier n sits at index n - 1.
        for (int i = 1; i <= 100; i++) {
            free.add("Récompense gratuite");
            prem.add(premiumRewardLabel(i));
        }
        out.add("freeRewards", free);
        out.add("premRewards", prem);
        return out;
    }

    /** Libellé affiché pour un palier premium. */
    private static String premiumRewardLabel(int tier) {
        // Only tiers 25, 50, 75 and 100 have special labels; every other premium tier gets the
        // generic label.
        if (tier == 100) return "Cristal Shiny";
        if (tier == 75) return "Shiny Fossil";
        if (tier == 25 || tier == 50) return "Prestige";
        return "Récompense premium";
    }

    /**
     * Returns null when the root, the players map or the player's entry is missing or is not an
     * object; callers then substitute blankBattlePass.
     */
    private static JsonObject battlePassRow(JsonObject root, UUID player) {
        if (player == null || root == null) return null;
        if (root.has("players") && root.get("players").isJsonObject()) {
            JsonObject players = root.getAsJsonObject("players");
            if (players.has(player.toString()) && players.get(player.toString()).isJsonObject()) {
                return players.getAsJsonObject(player.toString());
            }
        }
        return null;
    }

    /**
     * Read or parse errors yield an empty object, so to readers a corrupt file looks like season 1
     * with no players.
     */
    private static JsonObject readBp() {
        try {
            return readObj(BP);
        } catch (Throwable t) {
            return new JsonObject();
        }
    }

    /**
     * The returned row is only an in-memory object; changes to it persist only once
     * writeBattlePass is called.
     */
    private static JsonObject ensureBattlePass(UUID player) {
        JsonObject root = readBp();
        int season = root.has("season") ? root.get("season").getAsInt() : 1;
        JsonObject state = battlePassRow(root, player);
        if (state == null) state = blankBattlePass(season);
        return state;
    }

    /**
     * A fresh row at level 0 without premium; the shiny claim flags are set only here.
     */
    private static JsonObject blankBattlePass(int season) {
        JsonObject o = new JsonObject();
        o.addProperty("season", season);
        o.addProperty("xp", 0L);
        o.addProperty("free_level", 0);
        o.addProperty("premium_level", 0);
        o.addProperty("premium", false);
        o.add("claimed_free", new JsonArray());
        o.add("claimed_premium", new JsonArray());
        o.addProperty("shiny_fossil_claimed", false);
        o.addProperty("shiny_crystal_claimed", false);
        return o;
    }

    /**
     * Example: 100_500 XP gives min(100, 100) = level 100. premium_level tracks free_level only
     * when premium is already true, which is why callers set the premium flag before calling this.
     */
    private static void applyBattlePassXp(JsonObject state, long xp) {
        state.addProperty("xp", xp);
        int level = (int) Math.min(100L, xp / BP_XP_PER_LEVEL);
        state.addProperty("free_level", level);
        if (state.has("premium") && state.get("premium").getAsBoolean()) {
            state.addProperty("premium_level", level);
        }
    }

    /**
     * Rereads the file so that the root fields and other players' rows are kept, and replaces only
     * this player's entry. Errors are logged rather than thrown, so callers return their success
     * message even if the write failed.
     */
    private static void writeBattlePass(UUID player, JsonObject state) {
        try {
            Files.createDirectories(ROOT);
            JsonObject root = readObj(BP);
            if (!root.has("season")) root.addProperty("season", 1);
            // A row without a season takes the file's season, which is set to 1 when the root has
            // none.
            if (!state.has("season")) state.addProperty("season", root.get("season").getAsInt());
            JsonObject players = root.has("players") && root.get("players").isJsonObject()
                    ? root.getAsJsonObject("players") : new JsonObject();
            players.add(player.toString(), state);
            root.add("players", players);
            Files.writeString(BP, root.toString() + "\n", StandardCharsets.UTF_8);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] TfBridge bp write: " + t);
        }
    }

    /**
     * A missing file, player, row or state field, or any error, including a null player or a row
     * that is not an object, yields "INTRO_NEVER_SEEN".
     */
    public static String introState(UUID player) {
        try {
            JsonObject root = readObj(INTRO);
            JsonObject players = root.has("players") && root.get("players").isJsonObject()
                    ? root.getAsJsonObject("players") : new JsonObject();
            if (!players.has(player.toString())) return "INTRO_NEVER_SEEN";
            JsonObject row = players.getAsJsonObject(player.toString());
            return row.has("state") ? row.get("state").getAsString() : "INTRO_NEVER_SEEN";
        } catch (Throwable t) {
            return "INTRO_NEVER_SEEN";
        }
    }

    /** Enregistre l'état intro du joueur avec l'horodatage. */
    public static void setIntroState(UUID player, String state) {
        if (player == null || state == null) return;
        try {
            Files.createDirectories(ROOT);
            JsonObject root = readObj(INTRO);
            JsonObject players = root.has("players") && root.get("players").isJsonObject()
                    ? root.getAsJsonObject("players") : new JsonObject();
            // The row is replaced rather than merged and holds only the state and the
            // epoch-millisecond time of the change.
            JsonObject row = new JsonObject();
            row.addProperty("state", state);
            row.addProperty("at", System.currentTimeMillis());
            players.add(player.toString(), row);
            root.add("players", players);
            Files.writeString(INTRO, root.toString() + "\n", StandardCharsets.UTF_8);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] TfBridge intro: " + t);
        }
    }

    /** Snapshot ledger (page 0, sans filtre). */
    public static JsonObject ledgerSnapshot() {
        // Equivalent to an empty query on page 0: all rows, newest first, first 40.
        return ledgerQuery("", 0);
    }

    /**
     * Ledger UID TF avec filtres.
     * Syntaxe query : pseudo · UUID · UID · item:{@code clé}
     * owner:{@code pseudo} · state:{@code ACTIVE} · source:{@code raid} · dupe
     */
    public static JsonObject ledgerQuery(String rawQuery, int page) {
        JsonObject out = new JsonObject();
        try {
            Path ledgerPath = ROOT.resolve("item_uid_ledger.json");
            // The expected ledger shape is {"items": {uid: row}}; a missing file or a missing
            // items object gives an empty ledger rather than an error.
            JsonObject root = Files.isRegularFile(ledgerPath) ? readObj(ledgerPath) : new JsonObject();
            JsonObject uids = root.has("items") && root.get("items").isJsonObject()
                    ? root.getAsJsonObject("items") : new JsonObject();
            Map<String, String> names = loadNameIndex();

            String q = rawQuery == null ? "" : rawQuery.trim();
            // Flag words count only as whole whitespace-separated words. In dupe mode the item
            // list is the suspect findings, and the key:value filters do not narrow it.
            boolean dupeMode = matchesFlag(q, "dupe") || matchesFlag(q, "suspect") || matchesFlag(q, "dupes");
            // Only the first occurrence of each key is used, and its value runs to the next
            // whitespace. For "owner:Bob state:active lava", fOwner is "Bob", fState is "active"
            // and the free text is "lava".
            String fUid = extractFilter(q, "uid");
            String fOwner = extractFilter(q, "owner");
            String fItem = extractFilter(q, "item");
            String fState = extractFilter(q, "state");
            String fSource = extractFilter(q, "source");
            // The free text keeps any flag words, and matchRow skips them when matching tokens.
            String free = stripFilters(q);

            JsonObject stateCount = new JsonObject();
            JsonObject itemCount = new JsonObject();
            List<JsonObject> all = new ArrayList<>();
            for (String uid : uids.keySet()) {
                // A non-object value under a uid makes getAsJsonObject throw, which ends the whole
                // query in the err field.
                JsonObject row = uids.getAsJsonObject(uid);
                // Names are added to the in-memory rows only; this method never writes the ledger
                // file.
                enrichNames(row, names);
                all.add(row);
                String st = str(row, "state");
                // Rows without a state are counted under "?"; rows without item_id are left out of
                // the item counts.
                if (st.isEmpty()) st = "?";
                stateCount.addProperty(st, stateCount.has(st) ? stateCount.get(st).getAsInt() + 1 : 1);
                String item = str(row, "item_id");
                if (!item.isEmpty()) {
                    itemCount.addProperty(item, itemCount.has(item) ? itemCount.get(item).getAsInt() + 1 : 1);
                }
            }
            // Sorted newest updated_at first; rows missing the field read as 0 and go last.
            all.sort((a, b) -> Long.compare(longOf(b, "updated_at"), longOf(a, "updated_at")));

            // Findings are computed over the whole ledger, independently of the query filters.
            JsonArray suspects = scanDupes(all);
            out.add("findings", suspects);
            out.addProperty("finding_count", suspects.size());

            List<JsonObject> matches = new ArrayList<>();
            if (dupeMode) {
                for (JsonElement el : suspects) if (el.isJsonObject()) matches.add(el.getAsJsonObject());
            } else {
                for (JsonObject row : all) {
                    if (matchRow(row, fUid, fOwner, fItem, fState, fSource, free, names)) matches.add(row);
                }
            }

            final int pageSize = 40;
            int p = Math.max(0, page);
            // With 40 rows per page, page 2 covers indexes 80..119. A negative page becomes 0, and
            // a page past the end yields an empty slice. With 95 matches, pages is (95 + 39) / 40
            // = 3.
            int start = p * pageSize;
            int end = Math.min(matches.size(), start + pageSize);
            JsonArray slice = new JsonArray();
            for (int i = start; i < end; i++) slice.add(liteRow(matches.get(i)));

            JsonObject detail = null;
            // With a uid filter, detail is the newest row whose uid equals or contains it
            // case-insensitively, even if other filters exclude it. Otherwise a single match is
            // used. Deep copies keep the extra enrichment off the list rows.
            if (fUid != null && !fUid.isBlank()) {
                for (JsonObject row : all) {
                    if (str(row, "uid").equalsIgnoreCase(fUid)
                            || str(row, "uid").toLowerCase(Locale.ROOT).contains(fUid.toLowerCase(Locale.ROOT))) {
                        detail = row.deepCopy();
                        enrichNames(detail, names);
                        break;
                    }
                }
            } else if (matches.size() == 1) {
                detail = matches.get(0).deepCopy();
                enrichNames(detail, names);
            }

            // Events are searched with the free text, or with the uid filter when there is no free
            // text, plus the owner filter; at most 80 are returned, newest first.
            JsonArray events = readEvents(80, free.isEmpty() ? fUid : free, fOwner, names);
            out.addProperty("uid_count", uids.size());
            out.addProperty("match_count", matches.size());
            out.addProperty("page", p);
            out.addProperty("page_size", pageSize);
            out.addProperty("pages", Math.max(1, (matches.size() + pageSize - 1) / pageSize));
            out.add("by_state", stateCount);
            out.add("by_item_top", topCounts(itemCount, 12));
            out.add("items", slice);
            out.add("suspects", suspects);
            out.add("events", events);
            if (detail != null) out.add("detail", detail);

            // config.json is read even when absent, giving an empty object, so farmer_rate
            // defaults to 0.005.
            JsonObject cfg = readObj(ROOT.resolve("config.json"));
            out.addProperty("farmer_rate", cfg.has("farmerSuperBerryChance")
                    ? cfg.get("farmerSuperBerryChance").getAsDouble() : 0.005d);
            out.addProperty("q", q);
            out.addProperty("hint", "Recherche : pseudo · UUID · UID · item:clé · owner:nom · state:ACTIVE · source:raid · dupe");
        } catch (Throwable t) {
            // On failure the result still carries every field added before the error, plus err.
            out.addProperty("err", String.valueOf(t.getMessage()));
        }
        return out;
    }

    /** Admin : change l'état d'un UID TF (historique de la ligne + ligne d'évènement). */
    public static String setUidState(String uid, String newState, UUID actor, String actorName, String reason) {
        // Blank or null uid and state are refused before any file is read.
        if (uid == null || uid.isBlank() || newState == null || newState.isBlank()) {
            return "UID / état manquant.";
        }
        try {
            Path ledgerPath = ROOT.resolve("item_uid_ledger.json");
            JsonObject root = Files.isRegularFile(ledgerPath) ? readObj(ledgerPath) : new JsonObject();
            JsonObject uids = root.has("items") && root.get("items").isJsonObject()
                    ? root.getAsJsonObject("items") : new JsonObject();
            // The uid must be an exact, case-sensitive key of the items object.
            if (!uids.has(uid) || !uids.get(uid).isJsonObject()) return "UID inconnu: " + uid;
            JsonObject row = uids.getAsJsonObject(uid);
            String old = str(row, "state");
            // The new state is stored trimmed and upper-cased, e.g. " invalid " becomes "INVALID".
            row.addProperty("state", newState.trim().toUpperCase(Locale.ROOT));
            row.addProperty("updated_at", System.currentTimeMillis());
            if (actor != null) row.addProperty("last_actor", actor.toString());
            if (actorName != null) row.addProperty("last_actor_name", actorName);
            // Example detail: "ACTIVE → INVALID · reason", or without the " · " part when the
            // reason is blank.
            String detail = old + " → " + row.get("state").getAsString()
                    + (reason == null || reason.isBlank() ? "" : " · " + reason);
            // The order is row history, then the ledger rewrite, then the event line. Event append
            // errors are swallowed, so the ledger change stands even if the log line is lost.
            appendRowHistory(row, "ADMIN", actor, actorName, detail);
            root.add("items", uids);
            Files.writeString(ledgerPath, root.toString() + "\n", StandardCharsets.UTF_8);
            appendEventLine(uid, str(row, "item_id"), "ADMIN", str(row, "state"), str(row, "owner"),
                    actor, detail);
            return "UID " + uid + " : " + detail;
        } catch (Throwable t) {
            return "Erreur: " + t.getMessage();
        }
    }

    // ── Ledger enrichi ────────────────────────────────────────────────

    /** Heuristiques anti-dupe. */
    private static JsonArray scanDupes(List<JsonObject> all) {
        // Runs four passes in falling severity. HIGH is for rows already marked duplicate or
        // invalid. CRITICAL is for ACTIVE rows whose history mentions a consume or destroy. MED is
        // for mint bursts, and LOW for ACTIVE rows without an owner. Later passes add a uid only
        // if flagged.add succeeds, so each uid keeps the first reason found for it.
        JsonArray out = new JsonArray();
        Set<String> flagged = new HashSet<>();
        for (JsonObject row : all) {
            String st = str(row, "state");
            if ("DUPLICATE_SUSPECTED".equals(st) || "INVALID".equals(st)) {
                JsonObject f = liteRow(row);
                f.addProperty("severity", "HIGH");
                f.addProperty("reason", "État " + st);
                out.add(f);
                flagged.add(str(row, "uid"));
            }
        }
        for (JsonObject row : all) {
            if (!"ACTIVE".equals(str(row, "state"))) continue;
            // Matches are case-insensitive substrings of any history entry's type or detail.
            if (!historyMentions(row, "CONSUMED") && !historyMentions(row, "DESTROYED")) continue;
            if (flagged.add(str(row, "uid"))) {
                JsonObject f = liteRow(row);
                f.addProperty("severity", "CRITICAL");
                f.addProperty("reason", "Consommé/détruit puis réactivé");
                out.add(f);
            }
        }
        Map<String, List<JsonObject>> groups = new HashMap<>();
        for (JsonObject row : all) {
            // Rows are grouped by owner plus item_id; rows with an empty owner and the same item
            // share one group.
            String key = str(row, "owner") + "|" + str(row, "item_id");
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(row);
        }
        for (List<JsonObject> group : groups.values()) {
            // In each group sorted by created_at, the rows within 60 s after each row are counted,
            // that row included. At five or more, only that first row is flagged and the group
            // stops. Times 0, 10, 20, 30 and 50 s give close = 5 and flag the row at 0 s.
            group.sort(Comparator.comparingLong(r -> longOf(r, "created_at")));
            for (int i = 0; i < group.size(); i++) {
                long t0 = longOf(group.get(i), "created_at");
                int close = 1;
                for (int j = i + 1; j < group.size()
                        && (longOf(group.get(j), "created_at") - t0) <= 60_000L; j++) close++;
                if (close >= 5) {
                    if (flagged.add(str(group.get(i), "uid"))) {
                        JsonObject f = liteRow(group.get(i));
                        f.addProperty("severity", "MED");
                        f.addProperty("reason", "Burst mint ×" + close + " en 60s (même joueur+item)");
                        out.add(f);
                    }
                    break;
                }
            }
        }
        for (JsonObject row : all) {
            // This pass only reaches uids not already flagged by the earlier passes.
            if ("ACTIVE".equals(str(row, "state")) && str(row, "owner").isEmpty()
                    && flagged.add(str(row, "uid"))) {
                JsonObject f = liteRow(row);
                f.addProperty("severity", "LOW");
                f.addProperty("reason", "ACTIVE sans owner");
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Every given filter must hold, each as a case-insensitive substring test; a null filter is
     * skipped, and a blank one matches anything.
     */
    private static boolean matchRow(JsonObject row, String fUid, String fOwner, String fItem,
                                    String fState, String fSource, String free,
                                    Map<String, String> names) {
        if (fUid != null && !containsIgnore(str(row, "uid"), fUid)) return false;
        if (fItem != null && !containsIgnore(str(row, "item_id"), fItem)) return false;
        if (fState != null && !containsIgnore(str(row, "state"), fState)) return false;
        if (fSource != null && !containsIgnore(str(row, "source"), fSource)) return false;
        if (fOwner != null) {
            String oid = str(row, "owner");
            String on = str(row, "owner_name");
            // Without a stored owner_name, the owner filter can also match the name found in the
            // index for that owner UUID.
            if (on.isEmpty() && names.containsKey(oid.toLowerCase(Locale.ROOT))) {
                on = names.get(oid.toLowerCase(Locale.ROOT));
            }
            if (!containsIgnore(oid, fOwner) && !containsIgnore(on, fOwner)) return false;
        }
        // Every remaining free-text token must appear somewhere in the joined row fields; tokens
        // containing ':' and the flag words are ignored.
        if (free != null && !free.isBlank()) {
            String hay = (str(row, "uid") + " " + str(row, "item_id") + " " + str(row, "state") + " "
                    + str(row, "owner") + " " + str(row, "owner_name") + " " + str(row, "source") + " "
                    + str(row, "detail") + " " + str(row, "last_actor") + " " + str(row, "last_actor_name"))
                    .toLowerCase(Locale.ROOT);
            for (String tok : free.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (tok.isBlank() || tok.contains(":")) continue;
                if ("dupe".equals(tok) || "suspect".equals(tok) || "dupes".equals(tok)) continue;
                if (!hay.contains(tok)) return false;
            }
        }
        return true;
    }

    /**
     * Reads the whole log into memory and walks it from the last line backwards, so results come
     * newest first and stop at limit. Blank or unparsable lines are skipped, and a missing file
     * gives an empty array.
     */
    private static JsonArray readEvents(int limit, String search, String ownerSearch,
                                        Map<String, String> names) {
        JsonArray out = new JsonArray();
        Path events = ROOT.resolve("item_uid_events.jsonl");
        try {
            if (!Files.isRegularFile(events)) return out;
            List<String> lines = Files.readAllLines(events, StandardCharsets.UTF_8);
            String needle = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
            String oNeedle = ownerSearch == null ? "" : ownerSearch.trim().toLowerCase(Locale.ROOT);
            for (int i = lines.size() - 1; i >= 0 && out.size() < limit; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) continue;
                try {
                    JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                    enrichNames(o, names);
                    // The owner search matches on the owner, the owner name, the actor or the
                    // actor name.
                    if (!oNeedle.isEmpty()) {
                        String owner = str(o, "owner");
                        String ownerName = str(o, "owner_name");
                        String actor = str(o, "actor");
                        String actorName = str(o, "actor_name");
                        if (!containsIgnore(owner, oNeedle) && !containsIgnore(ownerName, oNeedle)
                                && !containsIgnore(actor, oNeedle) && !containsIgnore(actorName, oNeedle)) {
                            continue;
                        }
                    }
                    if (!needle.isEmpty()) {
                        String hay = (str(o, "uid") + " " + str(o, "item_id") + " " + str(o, "type") + " "
                                + str(o, "detail") + " " + str(o, "owner") + " " + str(o, "owner_name") + " "
                                + str(o, "actor_name")).toLowerCase(Locale.ROOT);
                        // The needle matches as a whole phrase or, failing that, token by token:
                        // "diamond bob" matches when both words appear anywhere in the joined
                        // fields.
                        if (!hay.contains(needle) && !matchTokens(hay, needle)) continue;
                    }
                    out.add(o);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Tokens containing ':' are ignored, and a needle made only of such tokens matches everything.
     */
    private static boolean matchTokens(String hay, String needle) {
        for (String tok : needle.split("\\s+")) {
            if (tok.isBlank() || tok.contains(":")) continue;
            if (!hay.contains(tok)) return false;
        }
        return true;
    }

    /**
     * Maps lower-cased UUIDs to names. admin-stats.json is read after known_players.json, so its
     * names overwrite earlier ones for the same UUID. Each file's errors are ignored separately.
     */
    private static Map<String, String> loadNameIndex() {
        Map<String, String> names = new HashMap<>();
        try {
            Path known = Path.of("/home/cobblemon/shared/menu/known_players.json");
            if (Files.isRegularFile(known)) {
                JsonObject root = readObj(known);
                // known_players.json may hold players as an array of {uuid, name} objects, or as
                // an object keyed by UUID whose values are objects with a name field or plain
                // strings.
                if (root.has("players") && root.get("players").isJsonArray()) for (JsonElement e : root.getAsJsonArray("players")) {
                    JsonObject pe = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    if (!str(pe, "name").isEmpty()) names.put(str(pe, "uuid").toLowerCase(Locale.ROOT), str(pe, "name"));
                }
                JsonObject players = root.has("players") && root.get("players").isJsonObject()
                        ? root.getAsJsonObject("players") : root;
                for (String uuid : players.keySet()) {
                    try {
                        if (players.get(uuid).isJsonObject()) {
                            String n = str(players.getAsJsonObject(uuid), "name");
                            if (!n.isEmpty()) names.put(uuid.toLowerCase(Locale.ROOT), n);
                        } else if (players.get(uuid).isJsonPrimitive()) {
                            names.put(uuid.toLowerCase(Locale.ROOT), players.get(uuid).getAsString());
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
        try {
            Path stats = Path.of("/home/cobblemon/shared/menu/admin-stats.json");
            if (Files.isRegularFile(stats)) {
                JsonObject root = readObj(stats);
                JsonObject players = root.has("players") && root.get("players").isJsonObject()
                        ? root.getAsJsonObject("players") : new JsonObject();
                for (String uuid : players.keySet()) {
                    if (!players.get(uuid).isJsonObject()) continue;
                    String n = str(players.getAsJsonObject(uuid), "name");
                    if (!n.isEmpty()) names.put(uuid.toLowerCase(Locale.ROOT), n);
                }
            }
        } catch (Exception ignored) {}
        return names;
    }

    /**
     * Names are only added, never replaced. The actor is taken from actor, or from last_actor when
     * actor is empty, and the name found is written to both actor_name and last_actor_name.
     */
    private static void enrichNames(JsonObject row, Map<String, String> names) {
        if (row == null) return;
        String owner = str(row, "owner");
        if (!owner.isEmpty() && !row.has("owner_name")) {
            String pseudo = names.get(owner.toLowerCase(Locale.ROOT));
            if (pseudo != null) row.addProperty("owner_name", pseudo);
        }
        String actor = str(row, "actor");
        if (actor.isEmpty()) actor = str(row, "last_actor");
        if (!actor.isEmpty() && !row.has("actor_name") && !row.has("last_actor_name")) {
            String pseudo = names.get(actor.toLowerCase(Locale.ROOT));
            if (pseudo != null) {
                row.addProperty("actor_name", pseudo);
                row.addProperty("last_actor_name", pseudo);
            }
        }
    }

    /**
     * Copies only the listed keys that are present, so history and any other fields stay out of
     * list and finding views.
     */
    private static JsonObject liteRow(JsonObject row) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{
                "uid", "item_id", "state", "owner", "owner_name", "source", "detail",
                "created_at", "updated_at", "last_actor", "last_actor_name", "world", "severity", "reason"
        }) {
            if (row.has(k)) o.add(k, row.get(k));
        }
        return o;
    }

    /**
     * Sorted by count, highest first, and trimmed to max entries: with max 12 and 30 item ids,
     * only the 12 most frequent remain.
     */
    private static JsonObject topCounts(JsonObject counts, int max) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>();
        for (String key : counts.keySet()) {
            entries.add(Map.entry(key, counts.get(key).getAsInt()));
        }
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        JsonObject out = new JsonObject();
        for (int i = 0; i < Math.min(max, entries.size()); i++) {
            out.addProperty(entries.get(i).getKey(), entries.get(i).getValue());
        }
        return out;
    }

    /**
     * New entries go at the end, and the oldest are removed until at most 40 remain.
     */
    private static void appendRowHistory(JsonObject row, String type, UUID actor, String actorName, String detail) {
        JsonArray hist = row.has("history") && row.get("history").isJsonArray()
                ? row.getAsJsonArray("history") : new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("at", System.currentTimeMillis());
        entry.addProperty("type", type);
        if (actor != null) entry.addProperty("actor", actor.toString());
        if (actorName != null) entry.addProperty("actor_name", actorName);
        if (detail != null) entry.addProperty("detail", detail);
        hist.add(entry);
        while (hist.size() > 40) hist.remove(0);
        row.add("history", hist);
    }

    /**
     * Appends one compact JSON object per line and creates the file if needed; any error is
     * ignored so the caller carries on.
     */
    private static void appendEventLine(String uid, String item, String type, String state, String owner,
                                        UUID actor, String detail) {
        try {
            JsonObject ev = new JsonObject();
            ev.addProperty("at", System.currentTimeMillis());
            ev.addProperty("uid", uid);
            ev.addProperty("item_id", item);
            ev.addProperty("type", type);
            ev.addProperty("state", state);
            if (owner != null && !owner.isBlank()) ev.addProperty("owner", owner);
            if (actor != null) ev.addProperty("actor", actor.toString());
            if (detail != null) ev.addProperty("detail", detail);
            Files.writeString(ROOT.resolve("item_uid_events.jsonl"), ev.toString() + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {}
    }

    /**
     * The match is case-insensitive, and the \b before the key means "xowner:a" does not count as
     * an owner filter; the key is inserted into the regex as given.
     */
    private static String extractFilter(String query, String key) {
        if (query == null || query.isBlank()) return null;
        Matcher m = Pattern.compile("(?i)\\b" + key + ":(\\S+)").matcher(query);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Removes the same five key:value forms and collapses the gaps: "lava owner:Bob  dupe" becomes
     * "lava dupe".
     */
    private static String stripFilters(String query) {
        if (query == null) return "";
        return query.replaceAll("(?i)\\b(uid|owner|item|state|source):\\S+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * The flag must stand alone between whitespace or the string ends, so "dupes" does not match
     * the flag "dupe", and "dupe:x" matches neither.
     */
    private static boolean matchesFlag(String query, String flag) {
        if (query == null || query.isBlank()) return false;
        return Pattern.compile("(?i)(^|\\s)" + flag + "(\\s|$)").matcher(query).find();
    }

    /**
     * A null or blank needle matches everything, which lets callers pass absent filters straight
     * through.
     */
    private static boolean containsIgnore(String hay, String needle) {
        if (needle == null || needle.isBlank()) return true;
        if (hay == null) return false;
        return hay.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }

    /**
     * Rows without a history array never match.
     */
    private static boolean historyMentions(JsonObject row, String needle) {
        if (!row.has("history") || !row.get("history").isJsonArray()) return false;
        for (JsonElement el : row.getAsJsonArray("history")) {
            if (!el.isJsonObject()) continue;
            JsonObject h = el.getAsJsonObject();
            if (containsIgnore(str(h, "detail"), needle) || containsIgnore(str(h, "type"), needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing keys and nested objects or arrays read as ""; JSON null or any conversion error also
     * gives "".
     */
    private static String str(JsonObject row, String key) {
        try {
            return row == null || !row.has(key) || !row.get(key).isJsonPrimitive()
                    ? "" : row.get(key).getAsString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Missing or non-numeric values read as 0; a numeric string primitive such as "42" still
     * parses.
     */
    private static long longOf(JsonObject row, String key) {
        try {
            return row == null || !row.has(key) ? 0L : row.get(key).getAsLong();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * A missing or whitespace-only file gives an empty object; valid JSON that is not an object
     * makes getAsJsonObject throw to the caller.
     */
    private static JsonObject readObj(Path path) throws Exception {
        if (!Files.isRegularFile(path)) return new JsonObject();
        String raw = Files.readString(path, StandardCharsets.UTF_8).trim();
        if (raw.isEmpty()) return new JsonObject();
        return JsonParser.parseString(raw).getAsJsonObject();
    }
}
