package fr.telsavel.menu;

import java.util.UUID;

import net.minecraft.class_124;

/**
 * Résolveur unique du grade à afficher dans le menu d'un joueur.
 * <p>
 * Applique la priorité : grade payé ({@code grade_*}) &gt; rang soft
 * ({@code rank_*}) &gt; "Joueur" par défaut.
 * <p>
 * Expose l'identité du grade (clé, nom, préfixe, couleur, glyphe, badge id)
 * sous une forme neutre (string + id). La conversion en couleur Minecraft
 * ({@link class_124}) est faite par {@link #formatting()} à partir d'une table
 * clé → couleur et d'une approximation de la couleur hex.
 */
public final class DisplayGrade {

    /** Clé canonique : "joueur", "dresseur", "divin", ... (sans préfixe grade_/rank_). */
    public final String key;
    /** Nom d'affichage en clair, ex "Divin". */
    public final String name;
    /** Préfixe en majuscules, ex "DIVIN". */
    public final String prefix;
    /** Couleur préfixe en hex CSS/texte, ex "#f275b3" ; vide si inconnue. */
    public final String colorHex;
    /** Glyphe de police telsavel associé ; vide si aucun. */
    public final String glyph;
    /** Identifiant de badge au format grade_* (aussi pour les rangs soft et le défaut "Joueur"). */
    public final String badgeId;
    /** true si c'est un grade payé, false si rang soft ou défaut Joueur. */
    public final boolean paid;

    /**
     * Null colour and glyph become empty strings, so callers can test isEmpty() without a null
     * check. Key, name, prefix and badgeId are stored exactly as given.
     */
    private DisplayGrade(String key, String name, String prefix, String colorHex,
                         String glyph, String badgeId, boolean paid) {
        this.key = key;
        this.name = name;
        this.prefix = prefix;
        this.colorHex = colorHex == null ? "" : colorHex;
        this.glyph = glyph == null ? "" : glyph;
        this.badgeId = badgeId;
        this.paid = paid;
    }

    /** Grade "Joueur" par défaut (aucun grade/rang reconnu). */
    public static final DisplayGrade JOUEUR =
            new DisplayGrade("joueur", "Joueur", "JOUEUR", "#3ecfff", "\ue226", "grade_joueur", false);

    /**
     * Résout le grade à afficher pour un joueur : grade payé &gt; rang soft &gt; Joueur.
     *
     * @param uuid l'UUID du joueur (null → Joueur)
     * @return le DisplayGrade résolu (jamais null)
     */
    public static DisplayGrade of(UUID uuid) {
        // A null UUID returns the default before any lookup is made.
        if (uuid == null) return JOUEUR;
        // 1) grade payé (grade_*), priorité la plus haute
        Grades.Def paid = Grades.ofPlayer(uuid);
        // A paid grade always wins. The soft rank is only looked up when Grades.ofPlayer returns
        // null.
        if (paid != null) return fromPaid(paid);
        // 2) rang soft (rank_*)
        SoftRanks.Def soft = SoftRanks.ofPlayer(uuid);
        if (soft != null) return fromSoft(soft);
        // 3) défaut
        return JOUEUR;
    }

    /** Mappe un Grades.Def (grade_*) en DisplayGrade. */
    public static DisplayGrade fromPaid(Grades.Def g) {
        if (g == null) return JOUEUR;
        // replace removes every occurrence, not just a leading one. For example, "grade_divin"
        // gives the key "divin".
        String key = g.id.replace("grade_", "");
        return new DisplayGrade(key, g.name, g.prefix, g.prefixColor, GradeTeams.gradeGlyph(g), g.id, true);
    }

    /** Mappe un SoftRanks.Def (rank_*) en DisplayGrade. badgeId canonique grade_* pour les couleurs. */
    public static DisplayGrade fromSoft(SoftRanks.Def r) {
        if (r == null) return JOUEUR;
        String key = r.id.replace("rank_", "");
        // Soft keys get an "r_" prefix so they never clash with paid keys in formattingOf. The
        // badge id still uses the grade_ form: "rank_elite" gives key "r_elite" and badgeId
        // "grade_elite".
        return new DisplayGrade("r_" + key, r.name, r.prefix, r.prefixColor,
                GradeTeams.softGlyph(r), "grade_" + key, false);
    }

    /**
     * Couleur Minecraft pour le menu : approximation hex → {@link class_124}, avec
     * repli sur une table par clé si aucune couleur hex n'est définie.
     *
     * @return un code couleur Minecraft, jamais null (défaut {@link class_124#field_1068})
     */
    public net.minecraft.class_124 formatting() {
        return formattingOf(this.colorHex, this.key);
    }

    /** Variante statique : couleur MC depuis une clé canonique + l'hex du grade. */
    public static net.minecraft.class_124 formattingOf(String hexColor, String key) {
        // 1) couleur associée à la clé, utilisée en repli
        net.minecraft.class_124 byKey = null;
        if (key != null) {
            switch (key) {
                case "dresseur": case "r_voyageur": byKey = net.minecraft.class_124.field_1060; break; // vert
                case "explorateur": case "r_aventurier": case "joueur": byKey = net.minecraft.class_124.field_1060; break;
                case "maitre": case "r_chercheur": byKey = net.minecraft.class_124.field_1075; break;   // aqua
                case "champion": case "r_veteran": byKey = net.minecraft.class_124.field_1061; break;   // rouge
                case "divin": case "r_elite": case "r_heros": byKey = net.minecraft.class_124.field_1065; break; // or
                default: byKey = null;
            }
        }
        // 1bis) si l'hex est renseigné, il prime sur la clé
        if (hexColor != null && !hexColor.isEmpty()) {
            net.minecraft.class_124 fromHex = nearestFormatting(hexColor);
            if (fromHex != null) return fromHex;
        }
        if (byKey != null) return byKey;
        // 2) repli sur l'hex si la clé n'a rien donné
        if (hexColor != null && !hexColor.isEmpty()) {
            net.minecraft.class_124 fromHex = nearestFormatting(hexColor);
            if (fromHex != null) return fromHex;
        }
        return net.minecraft.class_124.field_1068; // blanc/neutre
    }

    /** Couleur RGB 0xFFRRGGBB selon l'hex du grade (défaut bleu clair). */
    public int argb() {
        return argbOf(this.colorHex);
    }

    /** Variante statique de {@link #argb()}. */
    public static int argbOf(String hexColor) {
        // A missing hex gives 0xff3ecfff, the same colour as JOUEUR's "#3ecfff".
        if (hexColor == null || hexColor.isEmpty()) return 0xff3ecfff;
        String h = hexColor.trim();
        if (h.startsWith("#")) h = h.substring(1);
        try {
            // Six digits get an opaque alpha: "#f275b3" gives 0xfff275b3. Eight digits are read as
            // AARRGGBB, and the long-to-int cast keeps the bit pattern. Other lengths or bad
            // digits fall back to the default.
            if (h.length() == 6) return 0xff000000 | Integer.parseInt(h, 16);
            if (h.length() == 8) return (int) Long.parseLong(h, 16);
        } catch (Exception ignored) { }
        return 0xff3ecfff;
    }

    /**
     * Plus proche {@link class_124} MC selon la teinte du RGB hex.
     * Heuristique légère par seuils sur les composantes.
     */
    private static net.minecraft.class_124 nearestFormatting(String hexColor) {
        int argb = argbOf(hexColor);
        // Alpha is ignored. The tests below run in order and the first match wins. For example,
        // "#f275b3" (r 242, g 117, b 179) fails the gold test on g and matches the pink test.
        // "#3ecfff" (r 62, g 207, b 255) matches the cyan test.
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // Or / chaud : r haut, g moyen, b bas
        if (r > 180 && g > 140 && b < 100) return net.minecraft.class_124.field_1065; // gold
        // Rose / magenta
        if (r > 200 && g < 120 && b > 140) return net.minecraft.class_124.field_1061; // rouge
        // Rouge
        if (r > 200 && g < 100 && b < 100) return net.minecraft.class_124.field_1061;
        // Vert
        if (g > 160 && r < 120 && b < 140) return net.minecraft.class_124.field_1060;
        // Cyan / bleu clair
        if (b > 160 && g > 140 && r < 120) return net.minecraft.class_124.field_1060; // vert
        if (b > 180 && r < 100) return net.minecraft.class_124.field_1078;            // bleu
        if (r > 180 && g > 180 && b < 100) return net.minecraft.class_124.field_1065; // gold pâle
        return net.minecraft.class_124.field_1068; // white neutre
    }
}
