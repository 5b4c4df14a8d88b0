package fr.telsavel.menu;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * BOITES PC selon le grade.
 *  - Defaut (joueur) : 40 boites.
 *  - Grade : 40 + le plus grand bonus PC (grade ou rang doux).
 * On etend le PC Cobblemon via PCStore#resize (par reflexion). N'agit que si la capacite
 * actuelle est INFERIEURE a la cible.
 */
public final class GradePc {
    private GradePc() {}

    /** Boites de base sans aucun grade. */
    public static final int BASE_BOXES = 40;

    /** Etend le PC du joueur a BASE_BOXES + bonus du grade. */
    public static void apply(class_3222 sp) {
        if (sp == null) return;
        // The larger bonus applies, not the sum: a grade bonus of 10 and a soft-rank bonus of 5
        // give 50 boxes.
        int bonus = Math.max(Grades.pcBonus(Grades.rankOf(sp.method_5667())),
                SoftRanks.pcBonus(SoftRanks.rankOf(sp.method_5667())));
        resize(sp, BASE_BOXES + bonus);
    }

    /** Variante avec UUID (seul le joueur est utilise). */
    public static void apply(UUID uuid, class_3222 sp) {
        if (sp != null) apply(sp);
    }

    private static void resize(class_3222 sp, int target) {
        // The PC never drops below the base, even with a negative bonus.
        if (target < BASE_BOXES) target = BASE_BOXES;
        try {
            Class<?> cobbCls = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object cobb = cobbCls.getField("INSTANCE").get(null);
            Object storage = cobb.getClass().getMethod("getStorage").invoke(cobb);
            Object pc = storage.getClass().getMethod("getPC", class_3222.class).invoke(storage, sp);
            if (pc == null) return;
            int current = 0;
            // If the box list cannot be read, current stays 0, so a resize is still attempted.
            try { Object boxes = pc.getClass().getMethod("getBoxes").invoke(pc); if (boxes instanceof List<?> l) current = l.size(); } catch (Throwable ignored) {}
            // The PC only grows. One already at or above the target keeps all its boxes.
            if (current >= target) return; // deja assez (ou plus)
            Method resize = null;
            for (Method m : pc.getClass().getMethods())
                if ("resize".equals(m.getName()) && m.getParameterCount() == 3) { resize = m; break; }
            if (resize == null) {
                // Fallback commande : /boxcount add <pseudo> <n> ajoute les boîtes qui manquent.
                int addNeeded = target - Math.max(current, BASE_BOXES);
                if (addNeeded > 0)
                    PendingTp.runCmd(sp, "boxcount add " + sp.method_5820() + " " + addNeeded);
                return;
            }
            // Kotlin : resize$default remplit les paramètres par défaut.
            try {
                Class<?> storeCls = Class.forName("com.cobblemon.mod.common.api.storage.pc.PCStore");
                Method rd = null;
                for (Method m : storeCls.getMethods())
                    if ("resize$default".equals(m.getName())) { rd = m; break; }
                // This is a static Kotlin bridge that takes the store as its first argument. The
                // mask argument tells it which trailing parameters take their defaults.
                if (rd != null) { rd.invoke(null, pc, target, Boolean.FALSE, null, 6, null); return; }
            } catch (Throwable ignored) {}
            // Used when the bridge is absent or throws.
            resize.invoke(pc, target, Boolean.FALSE, null);
        } catch (Throwable t) { System.err.println("[telsavel-menu] GradePc.resize: " + t); }
    }
}
