package fr.telsavel.menu;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

/**
 * Accès économique via réflexion, 2 sources principales :
 *  - PointsStore                        → coins / moon / xp / level / skill / reach / speed / afk
 *  - CobbleDollars (PlayerExtensionKt)  → solde en dollars, online et offline
 *
 * Si une méthode cible change de nom, l'API renvoie 0 / BigInteger.ZERO (ou null) sans crasher.
 */
public final class Economy {

    /**
     * Classes are named by string and resolved on every call, so this class loads even when
     * PointsStore or CobbleDollars is absent.
     */
    private static final String POINTS          = "fr.telsavel.hudbar.PointsStore";
    // Classe d'extensions CobbleDollars, puis son ancien emplacement.
    private static final String DOLLARS_EXT        = "fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt";
    /**
     * The older location is only tried when the current one is not found.
     */
    private static final String DOLLARS_EXT_LEGACY = "com.github.adriensobrier.cobbledollars.extensions.PlayerExtensionKt";

    private Economy() {}

    // ───── Lecture / écriture de points génériques via PointsStore ─────

    public static long coins(UUID uuid) { return longField(uuid, "coins"); }
    public static long addCoins(UUID uuid, long d) { return addField(uuid, "coins", d); }
    public static long setCoins(UUID uuid, long v) { return setField(uuid, "coins", v); }

    /**
     * Moon is an alias: reads and writes all go to the "afk" field.
     */
    public static long moon(UUID uuid) { return afk(uuid); }
    public static long addMoon(UUID uuid, long d) {
        return addField(uuid, "afk", d);
    }
    public static long setMoon(UUID uuid, long v) {
        return setField(uuid, "afk", v);
    }

    public static long xp(UUID uuid)    { return longField(uuid, "xp"); }
    public static long level(UUID uuid) {
        // The level is floored at 1. This covers the 0 returned when PointsStore cannot be
        // reached.
        long lv = longField(uuid, "level");
        return lv < 1 ? 1 : lv;
    }

    public static long skill(UUID uuid)               { return longField(uuid, "skill"); }
    public static long addSkill(UUID uuid, long d)    { return addField(uuid, "skill", d); }
    public static long setSkill(UUID uuid, long v)    { return setField(uuid, "skill", v); }

    public static long reachLevel(UUID uuid) { return longField(uuid, "reachLevel"); }
    public static long speedLevel(UUID uuid) { return longField(uuid, "speedLevel"); }

    /** Lecture/écriture directe du champ {@code afk} via PointsStore. */
    public static long afk(UUID uuid)                 { return longField(uuid, "afk"); }
    public static long addAfk(UUID uuid, long d)      { return addField(uuid, "afk", d); }
    public static long setAfk(UUID uuid, long v)      { return setField(uuid, "afk", v); }

    /** Force un flush synchrone du PointsStore — à appeler après un écrit qui doit
     *  être immédiatement visible. Best-effort. */
    public static void flushPoints() {
        // Any failure is swallowed, so callers cannot tell whether the flush happened.
        try {
            Class<?> ps = Class.forName(POINTS);
            ps.getMethod("flush", boolean.class).invoke(null, true);
        } catch (Throwable ignored) { }
    }

    /** Rang dresseur basé sur le niveau (via Trainer). */
    public static String rank(long level) {
        try {
            Class<?> t = Class.forName("fr.telsavel.hudbar.Trainer");
            return (String) t.getMethod("rank", long.class).invoke(null, level);
        } catch (Throwable ignored) {
            // These thresholds are used only when Trainer.rank cannot be called. For example,
            // level 61 gives "Maître dresseur".
            if (level >= 91) return "Légende";
            if (level >= 61) return "Maître dresseur";
            if (level >= 31) return "Dresseur expert";
            if (level >= 11) return "Dresseur confirmé";
            return "Dresseur débutant";
        }
    }

    /** XP nécessaire pour passer du niveau actuel au suivant (via Trainer). */
    public static long xpForNext(long level) {
        try {
            Class<?> t = Class.forName("fr.telsavel.hudbar.Trainer");
            return ((Number) t.getMethod("xpForNext", long.class).invoke(null, level)).longValue();
        } catch (Throwable ignored) {
            // Fallback formula: level 5 needs 300 + 50 = 350. Levels below 1 count as 1, giving
            // 310.
            return 300L + 10L * Math.max(1L, level);
        }
    }

    /** XP cumulée pour atteindre ce niveau (via Trainer). */
    public static long xpToReach(long level) {
        try {
            Class<?> t = Class.forName("fr.telsavel.hudbar.Trainer");
            return ((Number) t.getMethod("xpToReach", long.class).invoke(null, level)).longValue();
        } catch (Throwable ignored) {
            // The level is clamped to 1..100. Level 1 gives 0, level 10 gives 9 × 350 = 3150, and
            // anything above 100 gives 99 × 800 = 79200.
            long lvl = Math.max(1L, Math.min(100L, level));
            return (lvl - 1L) * (300L + 5L * lvl);
        }
    }

    /** Ajoute de l'XP au joueur via Trainer.award. Renvoie sa valeur de retour, 0 en cas d'échec. */
    public static long awardXp(class_3222 sp, String reason, long amount) {
        try {
            Class<?> t = Class.forName("fr.telsavel.hudbar.Trainer");
            Number r = (Number) t.getMethod("award",
                    class_3222.class, String.class, long.class)
                    .invoke(null, sp, reason, amount);
            // A null result fails the cast and is caught, so 0 means either a failure or a zero
            // award.
            return r.longValue();
        } catch (Throwable ignored) { return 0L; }
    }

    // ───── CobbleDollars ─────

    /** Solde CobbleDollars du joueur (BigInteger). Zéro si Cobble$ absent. */
    public static java.math.BigInteger dollars(class_1657 player) {
        if (player == null) return java.math.BigInteger.ZERO;
        try {
            // The catch covers a missing class, a missing method and exceptions thrown by
            // CobbleDollars itself. All of them yield zero, so zero does not distinguish an empty
            // balance from a missing mod.
            Method m = dollarsExt().getMethod("getCobbleDollars", class_1657.class);
            Object v = m.invoke(null, player);
            return toBig(v);
        } catch (Throwable ignored) { return java.math.BigInteger.ZERO; }
    }

    /** Variante tolérante : si player null, lecture hors ligne par UUID. */
    public static java.math.BigInteger dollars(UUID uuid, net.minecraft.server.MinecraftServer server, class_3222 player) {
        // When a player is given, the online read is used and the uuid is ignored.
        if (player != null) return dollars(player);
        return dollarsOffline(uuid, server);
    }

    /** Solde d'un joueur hors ligne. Zéro si Cobble$ absent ou paramètres nuls. */
    public static java.math.BigInteger dollarsOffline(UUID uuid, net.minecraft.server.MinecraftServer server) {
        if (uuid == null || server == null) return java.math.BigInteger.ZERO;
        try {
            Class<?> ext = dollarsExt();
            Method m = ext.getMethod("getOfflineCobbleDollars", UUID.class, net.minecraft.server.MinecraftServer.class);
            return toBig(m.invoke(null, uuid, server));
        } catch (Throwable ignored) {
            // Repli : variante "Legacy" de la méthode.
            try {
                Class<?> ext = dollarsExt();
                // The Legacy method is tried after any failure of the first one, including an
                // exception thrown inside it.
                Method m = ext.getMethod("getOfflineCobbleDollarsLegacy", UUID.class, net.minecraft.server.MinecraftServer.class);
                return toBig(m.invoke(null, uuid, server));
            } catch (Throwable ignored2) { return java.math.BigInteger.ZERO; }
        }
    }

    /** Retire {@code amount} de la balance online ; renvoie true si le débit est appliqué. */
    public static boolean takeDollars(class_1657 player, long amount) {
        // A non-positive amount writes nothing and reports success.
        if (amount <= 0) return true;
        java.math.BigInteger cur = dollars(player);
        // The debit is refused when the balance is lower than the amount. Otherwise the new
        // balance is written as an absolute value computed from this read.
        if (cur.compareTo(java.math.BigInteger.valueOf(amount)) < 0) return false;
        return setDollarsOnline(player, cur.subtract(java.math.BigInteger.valueOf(amount)));
    }

    /** Ajoute {@code amount} à la balance online. */
    public static void giveDollars(class_1657 player, long amount) {
        // The write result is not reported back to the caller.
        if (amount <= 0 || player == null) return;
        java.math.BigInteger cur = dollars(player);
        setDollarsOnline(player, cur.add(java.math.BigInteger.valueOf(amount)));
    }

    /**
     * Gestion admin des dollars. Fonctionne ONLINE et OFFLINE :
     *  <ul>
     *    <li>Online : écriture via {@code setCobbleDollars}.</li>
     *    <li>Offline : {@code addOfflineCobbleDollars(uuid, server, delta)}.</li>
     *  </ul>
     * Le solde retourné est relu depuis la source après écriture.
     *
     * @param action "set" (valeur absolue), "add" (delta positif) ; "sub"/"remove"/"take" → add négatif.
     * @param amount montant ; pour "set" c'est la cible, sinon le delta signé selon {@code action}.
     * @return le nouveau solde vérifié, ou {@code null} si Cobble$ absent / écriture refusée.
     */
    public static java.math.BigInteger adjustDollars(UUID uuid, net.minecraft.server.MinecraftServer server,
                                                     class_3222 player, String action, long amount) {
        if (uuid == null || server == null) return null;
        String a = action == null ? "add" : action.trim().toLowerCase(java.util.Locale.ROOT);
        // "sub", "remove" and "take" always subtract, whatever the sign of amount. Any other
        // unknown action follows the add path, so a negative amount with "add" also subtracts.
        if ("sub".equals(a) || "remove".equals(a) || "take".equals(a)) { a = "add"; amount = -Math.abs(amount); }

        java.math.BigInteger cur = (player != null) ? dollars(player) : dollarsOffline(uuid, server);

        if ("set".equals(a)) {
            // A negative target becomes 0.
            java.math.BigInteger target = java.math.BigInteger.valueOf(Math.max(0L, amount));
            if (player != null) {
                if (!setDollarsOnline(player, target)) return null;
                return dollars(player);
            }
            // Offline : delta relatif vers la cible, puis solde re-lu depuis la source.
            // Si delta 0, rien à écrire.
            java.math.BigInteger delta = target.subtract(cur);
            // Offline writes are deltas, not absolute values. A zero delta skips the write and
            // returns the balance just read.
            if (delta.signum() == 0) return cur;
            return offlineAdjust(uuid, server, delta) ? dollarsOffline(uuid, server) : null;
        }
        // add / sub : delta signé
        java.math.BigInteger next = cur.add(java.math.BigInteger.valueOf(amount));
        // The result is floored at zero. For example, balance 50 minus 80 gives 0, which is an
        // offline delta of -50.
        if (next.signum() < 0) next = java.math.BigInteger.ZERO;
        if (player != null) {
            if (!setDollarsOnline(player, next)) return null;
            return dollars(player);
        }
        java.math.BigInteger delta = next.subtract(cur);
        if (delta.signum() == 0) return cur;
        return offlineAdjust(uuid, server, delta) ? dollarsOffline(uuid, server) : null;
    }

    /** Écrit une nouvelle balance online. Préfère {@code setCobbleDollars} (set absolu) ;
     *  sinon hausse via earnCobbleDollars. */
    private static boolean setDollarsOnline(class_1657 player, java.math.BigInteger amount) {
        if (player == null || amount == null) return false;
        // Negative amounts are written as zero.
        java.math.BigInteger v = (amount.signum() < 0) ? java.math.BigInteger.ZERO : amount;
        try {
            dollarsExt().getMethod("setCobbleDollars", class_1657.class, java.math.BigInteger.class)
                    .invoke(null, player, v);
            return true;
        } catch (Throwable ignored) {
            // Échec du set absolu : hausse via earnCobbleDollars.
            try {
                java.math.BigInteger cur = dollars(player);
                java.math.BigInteger delta = v.subtract(cur);
                // When the absolute set fails, an increase is applied by earning the difference,
                // passing false as the flag.
                if (delta.signum() > 0) {
                    dollarsExt().getMethod("earnCobbleDollars", class_1657.class, java.math.BigInteger.class, boolean.class)
                            .invoke(null, player, delta, false);
                    return true;
                }
                // When the balance is already at the target there is nothing to write. A decrease
                // calls setCobbleDollars again.
                if (delta.signum() >= 0) return true; // déjà à la cible
                // Baisse : nouvelle tentative de set absolu.
                dollarsExt().getMethod("setCobbleDollars", class_1657.class, java.math.BigInteger.class)
                        .invoke(null, player, v);
                return true;
            } catch (Throwable ignored2) { return false; }
        }
    }

    /** Ajuste la balance d'un joueur OFFLINE via {@code addOfflineCobbleDollars} (delta
     *  signé). Renvoie false si la méthode est absente ou l'écriture refusée. */
    private static boolean offlineAdjust(UUID uuid, net.minecraft.server.MinecraftServer server, java.math.BigInteger delta) {
        if (uuid == null || server == null || delta == null) return false;
        try {
            Class<?> ext = dollarsExt();
            Object r = ext.getMethod("addOfflineCobbleDollars", UUID.class, net.minecraft.server.MinecraftServer.class, java.math.BigInteger.class)
                    .invoke(null, uuid, server, delta);
            // A non-Boolean return, including null from a void method, counts as success. Only an
            // explicit false is a refusal.
            return !(r instanceof Boolean) || (Boolean) r;
        } catch (Throwable ignored) { return false; }
    }

    /** Classe d'extensions Cobble$ : emplacement actuel d'abord, repli sur l'ancien. */
    private static Class<?> dollarsExt() throws ClassNotFoundException {
        try { return Class.forName(DOLLARS_EXT); }
        catch (ClassNotFoundException e) { return Class.forName(DOLLARS_EXT_LEGACY); }
    }

    private static java.math.BigInteger toBig(Object v) {
        // Non-BigInteger numbers go through longValue, so any fraction is dropped. Other values
        // are parsed from their text, and unparseable text gives 0.
        if (v instanceof java.math.BigInteger bi) return bi;
        if (v instanceof Number n) return java.math.BigInteger.valueOf(n.longValue());
        if (v == null) return java.math.BigInteger.ZERO;
        try { return new java.math.BigInteger(String.valueOf(v)); }
        catch (Exception ignored) { return java.math.BigInteger.ZERO; }
    }

    // ───── Helpers PointsStore ─────

    private static long addField(UUID uuid, String field, long delta) {
        try {
            Class<?> ps = Class.forName(POINTS);
            Method m = ps.getMethod("add", UUID.class, String.class, long.class);
            Object res = m.invoke(null, uuid, field, delta);
            // Every add or set is followed by a synchronous flush.
            flushPoints();
            return ((Number) res).longValue();
        } catch (Throwable ignored) {
            // On failure this returns the stored value, which may be the unchanged value or 0 if
            // the read also fails.
            return longField(uuid, field);
        }
    }

    private static long setField(UUID uuid, String field, long value) {
        try {
            Class<?> ps = Class.forName(POINTS);
            Method m = ps.getMethod("set", UUID.class, String.class, long.class);
            Object res = m.invoke(null, uuid, field, value);
            flushPoints();
            return ((Number) res).longValue();
        } catch (Throwable ignored) {
            return longField(uuid, field);
        }
    }
    private static long longField(UUID uuid, String field) {
        try {
            Class<?> ps = Class.forName(POINTS);
            Method get = ps.getMethod("get", UUID.class);
            Object holder = get.invoke(null, uuid);
            // The field is read by name as a public field of the holder returned by
            // PointsStore.get. A null holder or a missing field gives 0.
            return ((Number) holder.getClass().getField(field).get(holder)).longValue();
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
