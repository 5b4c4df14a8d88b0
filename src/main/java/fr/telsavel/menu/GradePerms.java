package fr.telsavel.menu;

import java.util.Set;

import me.lucko.fabric.api.permissions.v0.PermissionCheckEvent;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_3222;

/**
 * Accorde les permissions d'essentialcommands selon le GRADE du joueur.
 * Utilise l'api de permissions (PermissionCheckEvent).
 */
public final class GradePerms {
    private GradePerms() {}

    /** Permissions donnees gratuitement a tout joueur sans grade. */
    private static final Set<String> FREE = Set.of(
            "essentialcommands.home.set", "essentialcommands.home.tp",
            "essentialcommands.home.delete", "essentialcommands.home.limit.1",
            "essentialcommands.tpa", "essentialcommands.tpahere",
            "essentialcommands.tpaccept", "essentialcommands.tpdeny",
            "essentialcommands.spawn.tp", "essentialcommands.back");

    public static void register() {
        PermissionCheckEvent.EVENT.register((source, permission) -> {
            try {
                // Only essentialcommands nodes are decided here. Every other node is left to other
                // handlers.
                if (permission == null || !permission.startsWith("essentialcommands."))
                    return TriState.DEFAULT;
                // entité de la source : nom intermédiaire, sinon getEntity()
                Object ent = null;
                // The entity method is tried by both names. Console and non-player sources get
                // DEFAULT.
                try { ent = source.getClass().getMethod("method_9228").invoke(source); }
                catch (NoSuchMethodException e) {
                    try { ent = source.getClass().getMethod("getEntity").invoke(source); }
                    catch (Throwable ignore) {}
                }
                if (!(ent instanceof class_3222 sp)) return TriState.DEFAULT;
                // Les commandes de pseudo restent réservées au staff.
                if (permission.startsWith("essentialcommands.nickname"))
                    return StaffPerms.of(sp) != StaffPerms.Level.NONE
                            ? TriState.TRUE : TriState.FALSE;
                if (Grades.hasPerm(sp.method_5667(), permission)
                        || SoftRanks.hasPerm(sp.method_5667(), permission))
                    return TriState.TRUE;           // a son grade -> autorise
                if (FREE.contains(permission)) return TriState.TRUE; // gratuit sans grade
                // Homes : sans grade -> 1 seul home. Avec un grade -> jusqu'au quota du grade.
                if (permission.startsWith("essentialcommands.home.limit.")) {
                    try {
                        // "essentialcommands.home.limit.3" parses to 3 and is granted only if the
                        // profile's home limit is at least 3. A non-numeric suffix gives DEFAULT.
                        int n = Integer.parseInt(permission.substring("essentialcommands.home.limit.".length()));
                        // Zero and negative limits are granted too.
                        if (n <= 1) return TriState.TRUE; // 1 home = gratuit
                        if (Profiles.homeLimit(sp.method_5667()) >= n)
                            return TriState.TRUE; // assez de homes pour son grade
                    } catch (NumberFormatException ignored) {}
                    return TriState.DEFAULT;
                }
                return TriState.DEFAULT;
            } catch (Throwable t) {
                System.err.println("[telsavel-menu] GradePerms: " + t);
                // An error always yields DEFAULT and never TRUE.
                return TriState.DEFAULT;
            }
        });
    }
}
