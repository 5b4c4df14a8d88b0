package fr.telsavel.menu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridge entre les combats et l'Arène Ranked.
 * <p>Quand un PvP lancé par la matchmaking Ranked se termine, on appelle
 * {@link #onVictory(UUID)} avec l'UUID du vainqueur. On regarde si ce combat était ranked
 * et on déclenche {@code Ranked.applyResult} pour ELO + stats + battle pass.
 */
public final class RankedHooks {
    private RankedHooks() {}

    /** Combat ranked en cours : les deux joueurs et le mode. */
    public static final class MatchInfo {
        public final UUID a, b; public final String mode;
        MatchInfo(UUID a, UUID b, String mode) { this.a = a; this.b = b; this.mode = mode; }
    }
    private static final Map<UUID, String> PLAYER_MATCH = new ConcurrentHashMap<>();
    private static final Map<String, MatchInfo> MATCHES = new ConcurrentHashMap<>();

    /** Nombre de combats ranked actifs. */
    public static int activeCount() { return MATCHES.size(); }

    /** Enregistre un match entre deux joueurs. */
    public static void registerMatch(String matchId, UUID a, UUID b, String mode) {
        MATCHES.put(matchId, new MatchInfo(a, b, mode));
        PLAYER_MATCH.put(a, matchId); PLAYER_MATCH.put(b, matchId);
    }

    /** Appelé à la victoire d'un joueur. */
    public static void onVictory(UUID winner) {
        // Players with no registered match are ignored.
        String mid = PLAYER_MATCH.get(winner);
        if (mid == null) return;
        // Removing the match first means a second call for the same match returns here and is not
        // applied twice.
        MatchInfo info = MATCHES.remove(mid);
        if (info == null) return;
        PLAYER_MATCH.remove(info.a); PLAYER_MATCH.remove(info.b);
        // The loser is whichever of the pair is not the winner.
        UUID loser = winner.equals(info.a) ? info.b : info.a;
        Ranked.applyResult(winner, loser, info.mode);
    }

    /** Appelé si l'un des deux joueurs déconnecte — l'autre gagne par abandon. */
    public static void onDisconnect(UUID leaver) {
        String mid = PLAYER_MATCH.get(leaver);
        if (mid == null) return;
        MatchInfo info = MATCHES.get(mid);
        if (info == null) return;
        // The other player of the pair is reported as the winner through the normal victory path.
        UUID winner = leaver.equals(info.a) ? info.b : info.a;
        onVictory(winner);
    }
}
