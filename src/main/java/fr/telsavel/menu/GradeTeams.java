package fr.telsavel.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Teams de scoreboard par joueur : le prefixe empile le glyphe STAFF puis le glyphe
 * du badge (grade ou rang doux), rendus en blanc ; la couleur du pseudo suit le staff,
 * sinon le badge. Une team par couple (niveau staff, badge).
 */
public final class GradeTeams {
    private GradeTeams() {}
    private static class_269 board(MinecraftServer s) { return s.method_30002().method_8428(); }

    /** Glyphe du niveau staff (vide si aucun). */
    public static String staffGlyph(StaffPerms.Level l) {
        switch (l) {
            case FOUNDER: return "\ue200";
            case ADMIN:   return "\ue205";
            case MODO:    return "\ue201";
            case DEV:     return "\ue206";
            case GUIDE:   return "\ue202";
            case DESIGNER: return "\ue204";
            default:      return "";
        }
    }

    /** Glyphe du grade. */
    public static String gradeGlyph(Grades.Def d) {
        if (d == null) return "";
        switch (d.id) {
            case "grade_dresseur":    return "\ue210";
            case "grade_explorateur": return "\ue211";
            case "grade_maitre":      return "\ue212";
            case "grade_champion":    return "\ue213";
            case "grade_divin":       return "\ue214";
            default: return "";
        }
    }

    /** Glyphe du rang doux. */
    public static String softGlyph(SoftRanks.Def d) {
        if (d == null) return "";
        switch (d.id) {
            case "rank_voyageur":   return "\ue220";
            case "rank_aventurier": return "\ue221";
            case "rank_chercheur":  return "\ue222";
            case "rank_veteran":    return "\ue223";
            case "rank_elite":      return "\ue224";
            case "rank_heros":      return "\ue225";
            default: return "";
        }
    }

    /** Glyphe du badge affiché du joueur. */
    public static String playerBadgeGlyph(UUID uuid) {
        return DisplayGrade.of(uuid).glyph;
    }

    /** Clé de badge du joueur ("joueur" si aucun grade). Ex : "explorateur". */
    public static String playerBadgeKey(UUID uuid) {
        return DisplayGrade.of(uuid).key;
    }

    private static String staffKey(StaffPerms.Level l) {
        switch (l) {
            case FOUNDER: return "fonda";
            case ADMIN:   return "admin";
            case MODO:    return "modo";
            case DEV:     return "dev";
            case GUIDE:   return "guide";
            case DESIGNER: return "designer";
            default:      return "none";
        }
    }

    /** id de team = niveau staff + cle de badge. */
    private static String teamId(StaffPerms.Level l, String badgeKey) {
        // ADMIN with badge "explorateur" gives "am_b_admin_explorateur". The "am_b_" prefix is
        // what isOurs recognises.
        return "am_b_" + staffKey(l) + "_" + badgeKey;
    }

    /** Couleur du pseudo : celle du staff, sinon celle du badge. */
    private static class_124 nameColor(StaffPerms.Level l, String badgeKey) {
        // The staff colour wins over the badge colour, so DEV and DESIGNER look the same whatever
        // their badge.
        if (l == StaffPerms.Level.FOUNDER) return class_124.field_1061;
        if (l == StaffPerms.Level.ADMIN)   return class_124.field_1065;
        if (l == StaffPerms.Level.MODO)    return class_124.field_1078;
        if (l == StaffPerms.Level.DEV)     return class_124.field_1075;
        if (l == StaffPerms.Level.DESIGNER) return class_124.field_1075;
        if (l == StaffPerms.Level.GUIDE)   return class_124.field_1060;
        // Grades de joueur
        switch (badgeKey) {
            case "dresseur":   return class_124.field_1060;
            case "explorateur": case "joueur": return class_124.field_1060;
            case "maitre":     return class_124.field_1065;
            case "champion":   return class_124.field_1061;
            case "divin":      return class_124.field_1065;
            case "r_voyageur":   return class_124.field_1065;
            case "r_aventurier": return class_124.field_1060;
            case "r_chercheur":  return class_124.field_1078;
            case "r_veteran":    return class_124.field_1061;
            case "r_elite":      return class_124.field_1065;
            case "r_heros":      return class_124.field_1065;
            default:           return class_124.field_1068;
        }
    }

    /** Le prefixe prend une seule couleur : BLANC pour garder les glyphes tels quels. */
    private static class_5250 whiteGlyphPrefix(String s) {
        class_5250 t = class_2561.method_43470(s);
        t.method_10862(class_2583.field_24360.method_36139(0xFFFFFF));
        return t;
    }

    static String prefixGlyphs(StaffPerms.Level staff, String badge) {
        StringBuilder m = new StringBuilder();
        // The staff glyph always comes before the badge glyph, and either one may be empty.
        String sg = staffGlyph(staff); if (!sg.isEmpty()) m.append(sg);
        if (badge != null && !badge.isEmpty()) m.append(badge);
        return m.toString();
    }

    /** Catalogue des badges : {cle, glyphe, titre}. */
    private static List<String[]> badgeCatalog() {
        List<String[]> out = new ArrayList<>();
        // "joueur" covers players without a grade. apply() needs this team to exist for them.
        out.add(new String[]{"joueur", "\ue226", "Joueur"});
        for (Grades.Def d : Grades.all())
            out.add(new String[]{d.id.replace("grade_", ""), gradeGlyph(d), d.name});
        for (SoftRanks.Def d : SoftRanks.all())
            out.add(new String[]{"r_" + d.id.replace("rank_", ""), softGlyph(d), d.name});
        return out;
    }

    /** Cree toutes les teams si absentes, et (re)pose leur contenu/couleur. */
    public static void ensureTeams(MinecraftServer server) {
        class_269 sb = board(server);
        // Every level and badge pair is created up front, giving 7 times the catalogue size in
        // teams.
        for (StaffPerms.Level l : new StaffPerms.Level[]{StaffPerms.Level.NONE, StaffPerms.Level.GUIDE,
                 StaffPerms.Level.DESIGNER, StaffPerms.Level.DEV, StaffPerms.Level.MODO, StaffPerms.Level.ADMIN, StaffPerms.Level.FOUNDER})
            for (String[] b : badgeCatalog()) {
                String key = b[0], gl = b[1], title = b[2];
                String id = teamId(l, key);
                class_268 t = sb.method_1153(id);
                // Existing teams are reused and their settings rewritten on every run, so changes
                // to the catalogue or colours reach old teams.
                if (t == null) t = sb.method_1171(id);
                // nom affiche de la team = staff et/ou titre, dans la couleur du pseudo
                String label = StaffPerms.label(l);
                // Staff without a grade show only the staff label. Staff with a grade show
                // "label+title".
                String disp = ("joueur".equals(key) || "none".equals(key))
                        ? (l == StaffPerms.Level.NONE ? title : label)
                        : (l == StaffPerms.Level.NONE ? title : label + "+" + title);
                class_124 fmt = nameColor(l, key);
                t.method_1137(class_2561.method_43470(disp).method_27692(fmt));
                String pref = prefixGlyphs(l, gl);
                if (!pref.isEmpty()) t.method_1138(whiteGlyphPrefix(pref));
                else t.method_1138(class_2561.method_43470(""));
                t.method_1141(fmt);
                t.method_1139(class_2561.method_43470(""));
                t.method_1149(class_270.class_272.field_1442);
                t.method_1135(true);
            }
    }

    /**
     * Players in "am_g_" teams and the three fixed names are also moved. Any other team is left
     * untouched.
     */
    private static boolean isOurs(String teamName) {
        return teamName != null && (teamName.startsWith("am_b_") || teamName.startsWith("am_g_")
                || teamName.equals("am_fonda") || teamName.equals("am_modo") || teamName.equals("am_guide"));
    }

    /** Affecte le joueur a SA team (staff + badge) et retire l'ancienne si elle est a nous.
     *  Staff masque (/cmod) ou pseudo actif : traite comme joueur sans staff. */
    public static void apply(class_3222 sp) {
        if (sp == null || sp.field_13995 == null) return;
        MinecraftServer server = sp.field_13995;
        class_269 sb = board(server);
        String me = sp.method_5820();
        StaffPerms.Level staff = StaffPerms.listedOf(sp);
        // Masked staff and nicknamed players go to the NONE-level team, so no staff glyph or
        // colour shows.
        if (Cmod.isOn(sp.method_5667()) || Nicknames.active(sp)) staff = StaffPerms.Level.NONE; // ignore masque/pseudo
        DisplayGrade dg = DisplayGrade.of(sp.method_5667());
        // Profile updates are best effort. A failure here must not block the team change.
        try { // met aussi a jour la couleur et le tag du profil
            UUID u = sp.method_5667();
            Profiles.setPrefixColor(u, dg.colorHex);
            // le tag n'est remplace que s'il est vide ou deja un nom de grade
            String cur = Profiles.tag(u);
            // A custom tag is kept. Only an empty or grade-like tag follows the current grade.
            if (cur.isEmpty() || isGradePrefix(cur)) Profiles.setTag(u, dg.prefix);
        } catch (Throwable ignored) {}
        String badge = dg.key;
        class_268 target = sb.method_1153(teamId(staff, badge));
        // Rebuilding every team once covers any combination that has not been created yet.
        if (target == null) {           // team absente : on cree tout
            ensureTeams(server);
            target = sb.method_1153(teamId(staff, badge));
        }
        // This is still null when the badge key is not in the catalogue. The player then keeps
        // their current team.
        if (target == null) return;
        class_268 cur = sp.method_5781();
        if (cur == target) return;
        // deja dans une de NOS teams -> la retirer. Une team externe -> on ne touche PAS.
        if (cur != null && isOurs(cur.method_1197())) {
            try { sb.method_1157(me, cur); } catch (Throwable ignored) {}
        } else if (cur != null) return; // team externe : on laisse
        sb.method_1172(me, target);
    }

    /** Aligne tous les joueurs connectes. */
    public static void applyAll(MinecraftServer server) {
        ensureTeams(server);
        // ensureTeams has already run once, so each apply() finds its team without a rebuild.
        for (class_3222 sp : server.method_3760().method_14571()) apply(sp);
    }

    /** True si le tag est vide, generique ou un nom de grade/rang (donc pas personnalise). */
    private static boolean isGradePrefix(String tag) {
        if (tag == null || tag.isEmpty()) return true;
        String t = tag.trim();
        // The tag is trimmed and compared case-insensitively, so " joueur " counts as generic.
        if ("JOUEUR".equalsIgnoreCase(t) || "PLAYER".equalsIgnoreCase(t)) return true;
        if (Grades.byName(t) != null) return true;
        return SoftRanks.byName(t) != null;
    }
}
