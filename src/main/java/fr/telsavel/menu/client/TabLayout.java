package fr.telsavel.menu.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout pur et sans dépendance Minecraft (strings déjà résolues) -> 
 * testable sans client.
 */
public final class TabLayout {

    /** Échelles K essayées, de la plus grande à la plus petite. */
    static final double[] KS = { 3.0, 2.5, 2.0, 1.75, 1.5, 1.25, 1.0 };

    /**
     * Every row is 16 units tall; the column capacity and the panel height both come from this
     * value.
     */
    static final int ROW_U = 16;
    /** Hauteur d'un badge (u) = 75 % d'une ligne. */
    static final int BADGE_H_U = 12;
    /** Dimensions des textures source staff / grade. */
    static final int STAFF_SRC_W = 194;
    static final int STAFF_SRC_H = 64;
    static final int GRADE_SRC_W = 191;
    static final int GRADE_SRC_H = 64;
    /** Largeur source par texture de grade. */
    private static final Map<String, Integer> GRADE_SRC_WS;
    static {
        HashMap<String, Integer> m = new HashMap<>();
        m.put("grade_dresseur", 182);
        m.put("grade_explorateur", 191);
        m.put("grade_maitre", 187);
        m.put("grade_champion", 187);
        m.put("grade_divin", 191);
        m.put("grade_voyageur", 190);
        m.put("grade_aventurier", 190);
        m.put("grade_chercheur", 190);
        m.put("grade_veteran", 190);
        m.put("grade_elite", 190);
        m.put("grade_heros", 190);
        m.put("grade_joueur", 190);
        GRADE_SRC_WS = Collections.unmodifiableMap(m);
    }
    /** Marge intérieure entre badges (0 : collées). */
    static final int GAP_U = 0;
    /** Écart entre colonnes. */
    static final int COL_GAP_U = 8;
    static final int PAD_U = 4;
    static final int TITLE_U = 12;
    static final int MARGIN_GUI = 6;
    /** Réserve en haut de l'écran (px). */
    static final int TOP_RESERVE_PX = 66;

    private TabLayout() {
    }

    // ---------- Qualité (dev > founder > admin > modo > guide) ----------

    public static int staffRank(String staff) {
        if ("developpeur".equals(staff)) return 6;
        if ("fonda".equals(staff)) return 5;
        if ("admin".equals(staff)) return 4;
        if ("modo".equals(staff)) return 3;
        if ("guide".equals(staff)) return 1;
        return 0;
    }

    public static int gradeRank(String grade) {
        if (grade == null || "grade_joueur".equals(grade)) return 0;
        switch (grade) {
            case "grade_divin": return 15;
            case "grade_champion": return 14;
            case "grade_maitre": return 13;
            case "grade_explorateur": return 12;
            case "grade_dresseur": return 11;
            case "grade_heros": return 6;
            case "grade_elite": return 5;
            case "grade_veteran": return 4;
            case "grade_chercheur": return 3;
            case "grade_aventurier": return 2;
            case "grade_voyageur": return 1;
            default: return 0;
        }
    }

    // ---------- Dimensions (en unités logiques) ----------

    /**
     * Largeur d'affichage (unités logiques) d'un badge rendu à {@link #BADGE_H_U} de haut :
     * largeur = sw * 12 / sh, arrondie, au moins 1.
     */
    public static int badgeWidth(String id) {
        if (id == null || id.isEmpty()) return 0;
        int[] src = badgeSrc(id);
        int sw = src[0];
        int sh = src[1];
        // Rounded to the nearest unit: grade_dresseur 182x64 gives (12*182 + 32) / 64 = 34, and a
        // staff badge 194x64 gives (2328 + 32) / 64 = 36.
        return Math.max(1, (BADGE_H_U * sw + sh / 2) / sh);
    }

    /** {largeur, hauteur} de la texture source pour un jeton (id de texture HUD). */
    static int[] badgeSrc(String id) {
        // Unknown grade_ ids fall back to width 191. Any other non-empty id, including an
        // unrecognised staff string, gets the staff texture size.
        if (id != null && id.startsWith("grade_")) {
            Integer w = GRADE_SRC_WS.get(id);
            return new int[] { w != null ? w : GRADE_SRC_W, GRADE_SRC_H };
        }
        return new int[] { STAFF_SRC_W, STAFF_SRC_H };
    }

    /** Tri : qualité puis grade puis nom (déterministe). */
    public static void sort(List<Entry> list) {
        // Ranks are negated so higher ranks sort first. Unknown staff or grade strings rank 0, the
        // same as none. Names are compared lowercased, and a null name sorts as "".
        list.sort(Comparator
                .comparingInt((Entry e) -> -staffRank(e.staff))
                .thenComparingInt(e -> -gradeRank(e.grade))
                .thenComparing(e -> e.name == null ? "" : e.name.toLowerCase()));
    }

    private static Chip badge(String id) {
        int w = badgeWidth(id);
        if (w <= 0) return null;
        Chip c = new Chip();
        c.id = id;
        c.w = w;
        c.h = BADGE_H_U;
        int[] src = badgeSrc(id);
        c.texW = src[0];
        c.texH = src[1];
        return c;
    }

    /** Construit une ligne : badges puis nom. */
    static Row buildRow(Entry e, Tw t) {
        Row r = new Row();
        r.e = e;
        int x = 0;
        // The staff chip always comes first at x = 0, and the grade chip follows it. The name
        // starts after the last chip.
        if (e.staff != null) {
            Chip c = badge(e.staff);
            if (c != null) {
                c.x = x;
                x += c.w + GAP_U;
                r.staff = c;
            }
        }
        if (e.grade != null) {
            Chip c = badge(e.grade);
            if (c != null) {
                c.x = x;
                x += c.w + GAP_U;
                r.grade = c;
            }
        }
        r.nameX = x;
        // An unknown staff id still gets a chip here, because badgeWidth is non-zero for any
        // non-empty string.
        r.w = x + t.tw(e.name) + 2; // Marge de 2 u contre les écarts de mesure.
        return r;
    }

    /**
     * Plan complet. Essaie K décroissants et retient le premier où tout tient.
     * À défaut, le plus petit K est forcé et les colonnes qui ne tiennent pas sont masquées.
     */
    public static Plan plan(List<Entry> sorted, String headline, int sw, int sh,
            double scale, Tw t) {
        // Staff counts every non-null staff value. Ranked counts only grades with rank > 0, so the
        // player count (total - ranked) includes staff without a grade.
        int staff = 0, ranked = 0;
        for (Entry e : sorted) {
            if (e.staff != null) staff++;
            if (gradeRank(e.grade) > 0) ranked++;
        }
        int total = sorted.size();
        String title = ClientLang.isEnglish()
                ? headline + "   ·   Staff " + staff + "  ·  Ranks " + ranked + "  ·  Players " + (total - ranked)
                : headline + "   ·   Staff " + staff + "  ·  Grades " + ranked + "  ·  Joueurs " + (total - ranked);

        Plan chosen = null;
        for (double k : KS) {
            Plan p = tryK(sorted, title, k, sw, sh, scale, t, false);
            if (p != null) {
                chosen = p;
                break;
            }
        }
        if (chosen == null) {
            // The forced pass never returns null, so plan always returns a plan.
            chosen = tryK(sorted, title, KS[KS.length - 1], sw, sh, scale, t, true);
        }
        return chosen;
    }

    /** Une tentative à K fixé. {@code force} -> garde les colonnes qui tiennent au lieu d'échouer. */
    private static Plan tryK(List<Entry> sorted, String title, double k, int sw, int sh,
            double scale, Tw t, boolean force) {
        // Example: k 3 at GUI scale 2 gives s = 1.5, so a 480-wide screen gives maxW = floor(468 /
        // 1.5) = 312 units.
        double s = k / scale; // Échelle effective en coordonnées logiques.
        int maxW = (int) Math.floor((sw - 2.0 * MARGIN_GUI) / s);
        // The top reserve is given in pixels and is converted to GUI units. It is subtracted
        // before dividing by s.
        int topReservedU = (int) Math.ceil(TOP_RESERVE_PX / scale);
        int maxH = (int) Math.floor((sh - topReservedU - MARGIN_GUI) / s);
        int chrome = PAD_U + TITLE_U + PAD_U;
        // At least one row per column, so the division below is never by zero, even on a very
        // short screen.
        int capPerCol = Math.max(1, (maxH - chrome) / ROW_U);

        int total = sorted.size();
        // Ceiling divisions balance the columns: 20 entries with a capacity of 8 give 3 columns of
        // 7, 7 and 6, not 8, 8 and 4.
        int cols = Math.max(1, (total + capPerCol - 1) / capPerCol);
        // An empty list still keeps one row of panel height.
        int rowsPerCol = total == 0 ? 1 : (total + cols - 1) / cols;

        List<Row> rows = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            rows.add(buildRow(sorted.get(i), t));
        }

        // Title width plus 8 is the minimum panel width. It is checked only after the columns, and
        // a forced plan is clamped to maxW instead.
        int contentMinU = t.tw(title) + 8;
        int contentNeedU = 0;
        int shown = 0;
        List<Integer> colW = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            int a = c * rowsPerCol;
            int b = Math.min(total, a + rowsPerCol);
            int wc = 0;
            for (int i = a; i < b; i++) {
                wc = Math.max(wc, rows.get(i).w);
            }
            int add = (c == 0 ? 0 : COL_GAP_U) + wc;
            // Columns are added left to right, with no gap before the first. In a forced pass,
            // shown ends at the last column that fits. If the first column does not fit, nothing
            // is shown.
            if (2 * PAD_U + contentNeedU + add <= maxW) {
                contentNeedU += add;
                colW.add(wc);
                shown = b;
            } else if (force) {
                break; // Les colonnes restantes sont masquées.
            } else {
                return null; // K suivant.
            }
        }
        if (!force && contentMinU > maxW) {
            return null; // Le titre dépasse l'espace disponible.
        }

        Plan p = new Plan();
        p.k = k;
        p.s = s;
        p.title = title;
        p.rowsPerCol = rowsPerCol;
        p.cols = colW.size();
        // The panel is at least as wide as the title and never wider than maxW.
        p.panelWU = Math.min(maxW, Math.max(contentMinU, contentNeedU + 2 * PAD_U));
        p.panelHU = PAD_U + TITLE_U + PAD_U
                + Math.max(1, Math.min(rowsPerCol, total)) * ROW_U;
        p.hidden = total - shown;
        // Centres the panel in screen pixels, then floors to a whole pixel before converting back
        // to GUI units.
        p.sx = Math.floor((sw - p.panelWU * s) / 2.0 * scale) / scale;
        p.sy = topReservedU;

        // Centrage horizontal du contenu (réparti les colonnes sous le titre).
        int innerU = p.panelWU - 2 * PAD_U;
        // When the title is wider than the columns, the columns are centred under it. Integer
        // division may leave one unit on the right.
        int x = PAD_U + Math.max(0, (innerU - contentNeedU) / 2);
        for (int c = 0; c < colW.size(); c++) {
            int a = c * rowsPerCol;
            int b = Math.min(total, a + rowsPerCol);
            for (int i = a; i < b; i++) {
                Row r = rows.get(i);
                r.col = c;
                r.r = i - a;
                r.x = x;
                r.y = PAD_U + TITLE_U + r.r * ROW_U;
                // Rows are widened to their column width, after the per-row widths have been used
                // to find each column's maximum.
                r.w = colW.get(c);
                p.rows.add(r);
            }
            x += colW.get(c) + COL_GAP_U;
        }
        return p;
    }

    // ---------- Types ----------

    public interface Tw {
        int tw(String s);
    }

    public static final class Entry {
        public String name = "?";
        public String staff; // null si aucun
        public String grade; // null si aucun
        public int nameColor;
    }

    public static final class Chip {
        public String id;
        public int x; // x relatif au bord gauche de la ligne
        public int w;
        public int h;
        public int texW;
        public int texH;
    }

    public static final class Row {
        public Entry e;
        public int col;
        public int r;
        public int x; // placement écran (coordonnées logiques)
        public int y;
        public int w;
        public Chip staff;
        public Chip grade;
        public int nameX;
    }

    public static final class Plan {
        public double k;
        public double s; // échelle logique effective (k / scale)
        public double sx;
        public double sy;
        public int panelWU;
        public int panelHU;
        public int rowsPerCol;
        public int cols;
        public int hidden;
        public String title = "";
        public List<Row> rows = new ArrayList<>();

        public Plan() {
        }
    }
}
