// Stand-in for the HUD bar mod's Trainer: XP awards raising the trainer level, the XP each level takes, its rank.
package fr.telsavel.hudbar;

import java.util.UUID;
import net.minecraft.class_3222;

public final class Trainer {
    private Trainer() {}

    public static String rank(long level) {
        return level >= 91 ? "Légende" : level >= 61 ? "Maître dresseur" : level >= 31 ? "Dresseur expert"
                : level >= 11 ? "Dresseur confirmé" : "Dresseur débutant";
    }

    /** XP from this level to the next. */
    public static long xpForNext(long level) {
        return 300L + 10L * Math.max(1L, level);
    }

    /** Total XP at which a level (1 to 100) is reached: the sum of xpForNext below it. */
    public static long xpToReach(long level) {
        long l = Math.max(1L, Math.min(100L, level));
        return (l - 1L) * (300L + 5L * l);
    }

    /** Adds XP, raises the level as far as it reaches, and gives the XP added. */
    public static long award(class_3222 player, String reason, long amount) {
        if (amount <= 0) return 0;
        UUID u = player.method_5667();
        long xp = PointsStore.add(u, "xp", amount), level = PointsStore.get(u).level;
        while (level < 100 && xp >= xpToReach(level + 1)) level++;
        PointsStore.set(u, "level", level);
        PointsStore.flush(true);
        return amount;
    }
}
