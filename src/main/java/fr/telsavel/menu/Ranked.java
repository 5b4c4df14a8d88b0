/*
 * Runs ranked PvP in two modes, solo and double. Each mode has its own elo profile in ranked.json
 * under the key "uuid:mode". queue puts a player at spawn into an in-memory queue. tryMatch runs
 * on each queue call and from tick; it pairs players whose elos lie within a window that widens
 * with waiting time, notifies both and registers the pair with RankedHooks. RankedHooks later
 * calls applyResult to update both profiles. leaderboard and seasonEnds serve the top 100 and the
 * end of the monthly season.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Ranked Battle (Spawn) : élos séparés simple / double (ELO classique),
 * rangs Bronze→Maître, mise en relation par fenêtre d'écart d'élo (élargissable dans le temps),
 * saisons mensuelles. {@code applyResult} met à jour les élos à la fin d'un combat.
 */
public final class Ranked {
    private Ranked() {}
    private static final String FILE = "ranked.json";
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    /**
     * The K factor caps how far one result can move elo; the full 32 is approached only when the
     * winner's expected score is near 0.
     */
    private static final int K = 32;

    public static final class QueueEntry {
        public final UUID uuid;
        public final String name, mode;   // solo | double
        /**
         * Enqueue time in milliseconds. tryMatch sorts by it and widens the elo window from it.
         */
        public final long since;
        public final class_3222 player;
        QueueEntry(class_3222 p, String mode) {
            this.uuid = p.method_5667(); this.name = p.method_5477().getString();
            this.mode = mode; this.since = System.currentTimeMillis(); this.player = p;
        }
    }
    /**
     * Keyed by UUID, so queueing again replaces the entry and restarts its wait.
     */
    private static final Map<UUID, QueueEntry> QUEUE = new ConcurrentHashMap<>();
    /** Copie des entrées en file d'attente. */
    public static Collection<QueueEntry> queueSnapshot() { return List.copyOf(QUEUE.values()); }
    /** Combat ranked en cours. */
    public static final class Match {
        /**
         * A short id made of the first 8 characters of a random UUID; it is also the RankedHooks
         * key.
         */
        public final String id = UUID.randomUUID().toString().substring(0, 8);
        public final String mode; public final UUID a, b; public final String aName, bName;
        public final long started;
        Match(String mode, QueueEntry q1, QueueEntry q2) {
            this.mode = mode; this.a = q1.uuid; this.b = q2.uuid; this.aName = q1.name; this.bName = q2.name;
            this.started = System.currentTimeMillis();
        }
    }
    private static final Map<String, Match> MATCHES = new ConcurrentHashMap<>();

    /* ---- Profil élo ---- */
    public static JsonObject player(UUID uuid, String mode) {
        // Returns the profile found in the read, or defaults (elo 1000, Bronze) that stay unsaved
        // until save is called.
        JsonObject all = JsonStore.read(FILE);
        String k = uuid.toString() + ":" + mode;
        if (all.has(k) && all.get(k).isJsonObject()) return all.getAsJsonObject(k);
        JsonObject o = new JsonObject();
        o.addProperty("elo", 1000); o.addProperty("wins", 0); o.addProperty("losses", 0);
        o.addProperty("streak", 0); o.addProperty("rank", rankName(1000));
        return o;
    }
    public static void save(UUID uuid, String mode, JsonObject p) {
        JsonStore.update(FILE, all -> all.add(uuid.toString() + ":" + mode, p));
    }

    /**
     * Each threshold is an inclusive lower bound: 1099 is Bronze, 1100 is Argent, and 2000 or more
     * is Maître.
     */
    public static String rankName(int elo) {
        if (elo >= 2000) return "Maître";
        if (elo >= 1700) return "Diamant";
        if (elo >= 1500) return "Platine";
        if (elo >= 1300) return "Or";
        if (elo >= 1100) return "Argent";
        return "Bronze";
    }
    /** Prochain palier de rang selon l'élo courant. */
    public static int nextThreshold(int elo) {
        if (elo < 1100) return 1100;
        if (elo < 1300) return 1300;
        if (elo < 1500) return 1500;
        if (elo < 1700) return 1700;
        if (elo < 2000) return 2000;
        // Above the top tier there is no fixed threshold left, so the target is 100 above the
        // current elo; for example, 2150 gives 2250.
        return elo + 100;
    }

    /* ---- Mise en relation ---- */
    public static String queue(class_3222 player, String mode, String location) {
        // From any other location the player gets a pending warp and a transfer to spawn, and this
        // call does not queue them.
        if (!"spawn".equals(location)) {
            // Ne peut pas matcher depuis une autre zone : on transfère en Spawn.
            fr.telsavel.menu.PendingTp.setWarp(player.method_5667(), "spawn", "ranked");
            fr.telsavel.menu.Net.connect(player, "spawn");
            return "Transfert vers Spawn pour le ranked…";
        }
        // An unknown mode falls back to solo.
        if (!"solo".equals(mode) && !"double".equals(mode)) mode = "solo";
        QUEUE.put(player.method_5667(), new QueueEntry(player, mode));
        tryMatch(mode);
        return "File d'attente " + mode + "…";
    }
    public static void leaveQueue(UUID uuid) { QUEUE.remove(uuid); }
    public static boolean inQueue(UUID uuid) { return QUEUE.containsKey(uuid); }

    /** Admin: édite l'élo du joueur pour un mode donné. */
    public static String adminSetElo(UUID uuid, String mode, int elo) {
        if (!"solo".equals(mode) && !"double".equals(mode)) mode = "solo";
        // Clamped to 0..3000, so 3500 is stored as 3000. Only elo and rank change; wins, losses
        // and streak stay.
        elo = Math.max(0, Math.min(3000, elo));
        JsonObject p = player(uuid, mode);
        p.addProperty("elo", elo); p.addProperty("rank", rankName(elo));
        save(uuid, mode, p);
        return "Elo " + mode + " → " + elo + " (" + rankName(elo) + ")";
    }

    /** Tente d'associer deux joueurs dans la fenêtre d'élo. */
    private static void tryMatch(String mode) {
        List<QueueEntry> slice = new ArrayList<>();
        for (QueueEntry e : QUEUE.values()) if (mode.equals(e.mode)) slice.add(e);
        // Only entries of this mode are used, oldest first, so the longest-waiting player picks a
        // partner first.
        slice.sort(Comparator.comparingLong(e -> e.since));
        while (slice.size() >= 2) {
            QueueEntry a = slice.remove(0);
            QueueEntry best = null; int bestDiff = Integer.MAX_VALUE;
            int aElo = player(a.uuid, mode).get("elo").getAsInt();
            // The window is 100 plus the whole seconds waited. For example, 45 s in the queue
            // allows an elo gap of up to 145.
            int window = 100 + (int) ((System.currentTimeMillis() - a.since) / 1000); // s'élargit
            for (QueueEntry b : slice) {
                int diff = Math.abs(player(b.uuid, mode).get("elo").getAsInt() - aElo);
                // The closest elo within the window wins. Because the comparison is strict, a tie
                // keeps the earlier-queued candidate.
                if (diff <= window && diff < bestDiff) { bestDiff = diff; best = b; }
            }
            // When the oldest player has no partner in range the loop stops, and everyone waits
            // for the next call.
            if (best == null) break;
            slice.remove(best);
            // Both players leave the queue before the battle starts, so a later tryMatch cannot
            // pair them again.
            QUEUE.remove(a.uuid); QUEUE.remove(best.uuid);
            Match m = new Match(mode, a, best);
            MATCHES.put(m.id, m);
            startBattle(a.player, best.player, mode, m.id);
        }
    }

    /**
     * Sends each side the opponent's name and the match id, then registers the pair with
     * RankedHooks so that the victory and disconnect hooks can find it.
     */
    private static void startBattle(class_3222 a, class_3222 b, String mode, String matchId) {
        fr.telsavel.menu.NotifyBridge.send(a, "INFO", "Ranked", mode + " vs " + b.method_5477().getString() + " !");
        fr.telsavel.menu.NotifyBridge.send(b, "INFO", "Ranked", mode + " vs " + a.method_5477().getString() + " !");
        fr.telsavel.menu.NotifyBridge.send(a, "INFO", "Ranked", "Prépare ton équipe — combat " + matchId);
        fr.telsavel.menu.NotifyBridge.send(b, "INFO", "Ranked", "Prépare ton équipe — combat " + matchId);
        // Sonde la présence du BattleBuilder de Cobblemon ; le résultat passe par RankedHooks.onVictory.
        try {
            // The class lookup's result is not kept, and any failure is ignored, so registration
            // below still runs.
            Class.forName("com.cobblemon.mod.common.battles.BattleBuilder");
        } catch (Throwable ignored) {}
        RankedHooks.registerMatch(matchId, a.method_5667(), b.method_5667(), mode);
    }

    /** Applique un résultat de combat ranked (élos ELO + stats). À brancher au victory event. */
    public static void applyResult(UUID winner, UUID loser, String mode) {
        JsonObject w = player(winner, mode), l = player(loser, mode);
        int wE = w.get("elo").getAsInt(), lE = l.get("elo").getAsInt();
        // The winner's expected score. Equal elos give 0.5 and a delta of round(32 × 0.5) = 16, so
        // 1000 against 1000 becomes 1016 and 984. A winner at 1200 against 1000 gets about 0.76
        // and a delta of 8.
        double expW = 1.0 / (1 + Math.pow(10, (lE - wE) / 400.0));
        int delta = (int) Math.round(K * (1 - expW));
        // The loser drops exactly what the winner gains, so the sum of the two elos stays the
        // same.
        int newW = wE + delta, newL = lE - delta;
        w.addProperty("elo", newW); l.addProperty("elo", newL);
        w.addProperty("wins", w.get("wins").getAsInt() + 1); l.addProperty("losses", l.get("losses").getAsInt() + 1);
        w.addProperty("streak", w.get("streak").getAsInt() + 1); l.addProperty("streak", 0);
        w.addProperty("rank", rankName(newW)); l.addProperty("rank", rankName(newL));
        save(winner, mode, w); save(loser, mode, l);
        // Each ranked win also advances the pvp quests and grants 40 battle-pass XP.
        Quests.progress(winner, "pvp", 1);
        TfBridge.addBattlePassXp(winner, 40);
    }

    /* ---- Top & saison ---- */
    public static JsonArray leaderboard(String mode) {
        List<JsonObject> rows = new ArrayList<>();
        JsonObject all = JsonStore.read(FILE);
        String suffix = ":" + mode;
        for (var e : all.entrySet()) {
            // Only keys ending in ":mode" count; the uuid is the key without that suffix.
            if (!e.getKey().endsWith(suffix) || !e.getValue().isJsonObject()) continue;
            // Copied, so adding uuid and pos leaves the stored profile untouched.
            JsonObject o = e.getValue().getAsJsonObject().deepCopy();
            o.addProperty("uuid", e.getKey().substring(0, e.getKey().length() - suffix.length()));
            rows.add(o);
        }
        rows.sort((a, b) -> Integer.compare(b.get("elo").getAsInt(), a.get("elo").getAsInt()));
        JsonArray arr = new JsonArray(); int pos = 0;
        // Positions start at 1 and the list stops after 100 rows.
        for (JsonObject r : rows) { r.addProperty("pos", ++pos); arr.add(r); if (pos >= 100) break; }
        return arr;
    }
    public static long seasonEnds() {
        LocalDate today = LocalDate.now(PARIS);
        // The first day of next month at Paris midnight, returned in epoch milliseconds.
        LocalDate eom = today.with(TemporalAdjusters.lastDayOfMonth()).plusDays(1);
        return eom.atStartOfDay(PARIS).toEpochSecond() * 1000;
    }

    /** Appelé périodiquement. Tente de matcher les files en attente. */
    public static void tick(MinecraftServer server) {
        // Running both modes on every tick lets widening windows produce matches even when nobody
        // new joins the queue.
        tryMatch("solo"); tryMatch("double");
    }
}
