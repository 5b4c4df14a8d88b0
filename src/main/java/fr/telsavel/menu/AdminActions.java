package fr.telsavel.menu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Staff panel actions (ADMIN and ADM_* strings from the admin page and the site queue). The gate
 * is checked here for every action, because WebAdminOps may hand over a GUIDE.
 */
public final class AdminActions {
    /** Frozen players, with where they were frozen. */
    private static final Map<UUID, Object> FROZEN = new ConcurrentHashMap<>();

    private AdminActions() {}

    public static boolean isFrozen(UUID uuid) {
        return uuid != null && FROZEN.containsKey(uuid);
    }

    public static void handle(class_3222 staff, String[] a) {
        if (staff == null || a == null || a.length == 0) return;
        String act = a[0];
        if (!StaffPerms.can(staff, StaffPerms.Level.MODO)) return;
        if ("ADM_TAB".equals(act)) {
            Net.send(staff, AdminApi.open(staff, f(a, 1), pi(f(a, 2), 0), tail(a, 3)));
        } else if ("ADMIN".equals(act)) {
            switch (f(a, 1)) {
                case "player" -> Net.send(staff, AdminApi.playerSection(staff, f(a, 2), f(a, 3), pi(f(a, 4), 0)));
                case "guild" -> Net.send(staff, AdminApi.guildSection(staff, pi(f(a, 2), -1), f(a, 3)));
                case "search" -> Net.send(staff, AdminApi.searchCatalog(staff, f(a, 2), tail(a, 3)));
                default -> { }
            }
        }
    }

    /** Field i, or "" when missing. */
    private static String f(String[] a, int i) { return i < a.length && a[i] != null ? a[i] : ""; }

    /** Fields from i to the end, rejoined with "|". */
    private static String tail(String[] a, int i) {
        return i >= a.length ? "" : String.join("|", java.util.Arrays.copyOfRange(a, i, a.length));
    }

    private static int pi(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }
}
