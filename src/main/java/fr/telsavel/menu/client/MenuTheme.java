/*
 * Holds the menu panel's shared geometry and draws its frame and widgets in logical coordinates
 * through Draw and Icons. layout has to run before the others in a frame: it sets the scale S and
 * the static positions MX, MY and PY and the content box CX, CY, CW and CH. chrome, railBox and
 * the callers then read these values. Colors are ARGB ints, and box, centred and ellipsize are the
 * base of most widgets. TABS, SECTIONS and RAIL_ICONS are indexed by the same section number.
 */
package fr.telsavel.menu.client;

import net.minecraft.class_332;

/**
 * Thème du menu Java ({@link MenuScreen}) : géométrie du panneau et briques de dessin.
 * Tout est en espace logique : MenuScreen applique l'échelle {@link #S}, les champs entiers
 * contiennent déjà le centrage. Le dessin passe uniquement par {@link Draw} et {@link Icons}.
 */
final class MenuTheme {
    private MenuTheme() {}

    /**
     * The top byte is alpha: 0xFF is opaque, while BG (0xF0) and the CARD shades are partly
     * transparent.
     */
    private static final int T = 0xFFECECEC, M = 0xFFA4A4AC, G = 0xFFE91E63, COIN = 0xFFF2C233;
    private static final int BG = 0xF0141419, HEAD = 0xFF1B1B22, EDGE = 0xFF2E2E38, CARD = 0xB01E1E26,
            CARD_HI = 0xC02A2A36, INSET = 0x90000000, LINE = 0x30FFFFFF, GREEN = 0xFF2E9E67, RED = 0xFFC0392B,
            DARK = 0xFF2A2A34, OFF = 0xFF5A5A64, ALT = 0xFF3DA5E9;

    /** Panneau logique (hors rail) : 460 × 270 ; le rail de 9 cases est à sa gauche. */
    private static final int PW = 460, PH = 270, RAIL = 22, GAP = 6, FULL = RAIL + GAP + PW;

    /**
     * Written by layout and read by callers that apply the scale; it stays 1 until layout first
     * runs.
     */
    static float S = 1f;
    /**
     * All of these are written only by layout, which also resets MW to PW.
     */
    static int MX, MW = PW, PY, CX, CY, CW, CH;
    private static int MY;

    /**
     * One row per section index, matching SECTIONS and RAIL_ICONS. In chrome, a sec outside 0..8
     * throws, while a tab outside its row simply leaves no tab highlighted.
     */
    static final String[][] TABS = {
            {"Profil", "Talents", "Rangs", "Kits", "Tags"},
            {"Serveurs", "Spawn"},
            {"Journalières", "Hebdomadaires", "Introduction", "Découverte", "Collections"},
            {"Aperçu", "Membres", "Journal"},
            {"Tous", "Mes warps", "Favoris"},
            {"Acheter", "Mes ventes", "Historique", "Vendre"},
            {"Tout", "Grades", "Clés", "Pass", "Boosts"},
            {"Aperçu", "Classement", "Récompenses"},
            {"Aperçu", "Paliers", "Gagner de l'XP", "Premium"},
    };
    private static final String[] SECTIONS = {"Dresseur", "Monde", "Quêtes", "Guilde", "Warps",
            "Hôtel des ventes", "Boutique", "Ranked", "Battle Pass"};
    private static final String[] RAIL_ICONS = {"trainer", "world", "quest", "guild", "warp",
            "auction", "shop", "ranked", "archipass"};

    /** Échelle puis placement centré du panneau dans l'écran logique (Draw.w/S × Draw.h/S). */
    static void layout(class_332 g) {
        int sw = Draw.w(g), sh = Draw.h(g);
        // Fits the rail plus the panel (488 wide) and the panel height (270) with a 16 px total
        // margin, clamped to 0.5..2. Example: 854×480 gives min(854/504, 480/286) = min(1.694,
        // 1.678) = 1.678.
        S = Math.max(0.5f, Math.min(2f, Math.min(sw / (float) (FULL + 16), sh / (float) (PH + 16))));
        int lw = (int) (sw / S), lh = (int) (sh / S);
        MW = PW;
        // Centres the full width, rail and gap included, then steps past the rail. Example: at S=2
        // on 1920×1080 the logical screen is 960×540, so MX = (960-488)/2 + 28 = 264 and MY =
        // (540-270)/2 = 135.
        MX = (lw - FULL) / 2 + RAIL + GAP;
        MY = (lh - PH) / 2;
        PY = MY + 40;
        // The content box starts 7 below PY and stops 16 above the panel bottom to leave the
        // footer free. Continuing the example: PY=175, CY=182, CH=135+270-16-182=207, CW=444.
        CX = MX + 8; CY = PY + 7; CW = MW - 16; CH = MY + PH - 16 - CY;
    }

    /** Cadre : fond, en-tête, rail des sections, onglets, fond du contenu, pied. */
    static void chrome(class_332 g, int sec, int tab, int mx, int my) {
        box(g, MX - 1, MY - 1, MW + 2, PH + 2, BG, EDGE);
        String name = SECTIONS[sec];
        for (int i = 0; i < 9; i++) {
            int[] b = railBox(i);
            boolean over = Draw.hit(mx, my, b[0], b[1], b[2], b[2]);
            // Hovering a rail button shows that section's name in the header instead of the
            // current one.
            if (over) name = SECTIONS[i];
            box(g, b[0], b[1], b[2], b[2], i == sec ? G : over ? CARD_HI : BG, i == sec ? G : EDGE);
            Icons.icon(g, RAIL_ICONS[i], b[0] + 3, b[1] + 3, b[2] - 6);
        }
        Draw.rect(g, MX, MY, MW, 22, HEAD);
        Draw.rect(g, MX, MY, 3, 22, G);
        Draw.rect(g, MX, MY + 22, MW, 1, EDGE);
        Draw.text(g, "Terre-Lointaine", MX + 10, MY + 7, G);
        Draw.text(g, name, MX + 18 + Draw.tw("Terre-Lointaine"), MY + 7, T);
        // Tabs overlap by 4 px; the active one is drawn last so its border stays whole.
        String[] labels = TABS[sec];
        int ax = Integer.MIN_VALUE;
        // x also advances past the skipped active tab, so the tabs after it keep their places.
        for (int i = 0, x = MX + 10; i < labels.length; x += tabWidth(labels[i]) - 4, i++) {
            if (i == tab) { ax = x; continue; }
            int w = tabWidth(labels[i]);
            box(g, x, PY - 13, w, 16, Draw.hit(mx, my, x, PY - 13, w, 16) ? CARD : HEAD, EDGE);
            Draw.text(g, labels[i], x + (w - Draw.tw(labels[i])) / 2, PY - 9, M);
        }
        // MIN_VALUE means tab matched no index in this row, and then no tab is highlighted.
        if (ax != Integer.MIN_VALUE) {
            int w = tabWidth(labels[tab]);
            box(g, ax, PY - 13, w, 16, CARD_HI, G);
            Draw.text(g, labels[tab], ax + (w - Draw.tw(labels[tab])) / 2, PY - 9, T);
        }
        Draw.rect(g, MX, PY + 3, MW, 1, EDGE);
        Draw.rect(g, CX - 2, CY - 2, CW + 4, CH + 4, 0x40000000);
        Draw.text(g, "Échap · J : fermer", MX + 10, MY + PH - 11, M);
    }

    static int[] railBox(int i) {
        // Nine squares of RAIL with 4 px gaps, centred on the panel height: (270-198-32)/2 = 20,
        // so button i starts at MY+20+26i. The third value is the side, used for both width and
        // height.
        return new int[]{MX - GAP - RAIL, MY + (PH - 9 * RAIL - 8 * 4) / 2 + i * (RAIL + 4), RAIL};
    }

    /**
     * The label width plus 8 px of padding on each side, never less than 12.
     */
    static int tabWidth(String label) { return Math.max(12, Draw.tw(label) + 16); }

    static void card(class_332 g, int x, int y, int w, int h) { box(g, x, y, w, h, CARD, LINE); }

    static void cardHover(class_332 g, int x, int y, int w, int h) { box(g, x, y, w, h, CARD_HI, G); }

    static void plate(class_332 g, int x, int y, int w, int h) {
        Draw.rect(g, x, y, w, h, INSET);
        Draw.rect(g, x, y, w, 1, 0xC0000000);
        Draw.rect(g, x, y + h - 1, w, 1, LINE);
    }

    static void title(class_332 g, int x, int y, String text, boolean sub) {
        if (sub) { Draw.text(g, text, x, y + 1, M); return; }
        Draw.rect(g, x, y, 2, 10, G);
        Draw.text(g, text, x + 6, y + 1, T);
    }

    /**
     * Returns the width so the caller can place the next item to the left of it.
     */
    static int pillAutoRight(class_332 g, int right, int y, String text, int color) {
        int w = Draw.tw(text) + 12;
        pill(g, right - w, y, w, 14, text, color);
        return w;
    }

    static void pill(class_332 g, int x, int y, int w, int h, String text, int color) {
        // The border reuses the pill color at half alpha over a half-transparent black fill.
        box(g, x, y, w, h, 0x80000000, (color & 0xFFFFFF) | 0x80000000);
        centred(g, text, x, y, w, h, color);
    }

    static void pinkPill(class_332 g, int x, int y, int w, int h, String text) {
        box(g, x, y, w, h, G, G);
        centred(g, text, x, y, w, h, T);
    }

    static void coinRight(class_332 g, int right, int y, String amount) {
        // Leaves 12 px at the right for the 10 px coin icon and a 2 px gap.
        Draw.text(g, amount, right - 12 - Draw.tw(amount), y, COIN);
        Icons.icon(g, "coin", right - 10, y - 1, 10);
    }

    static void statRow(class_332 g, int x, int y, int w, String label, String value, int color) {
        Draw.rect(g, x, y, w, 14, 0x30000000);
        // The label gets at most half the row, and the value gets what remains after the label and
        // 18 px of padding.
        String l = ellipsize(label, w / 2);
        Draw.text(g, l, x + 6, y + 3, M);
        String v = ellipsize(value, w - 18 - Draw.tw(l));
        Draw.text(g, v, x + w - 6 - Draw.tw(v), y + 3, color);
    }

    /** mode 0 principal (accent), 1 neutre, 2 positif, 3 danger ; le survol éclaircit. */
    static void btn(class_332 g, int x, int y, int w, int h, String label, boolean hover, int mode) {
        int c = mode == 1 ? DARK : mode == 2 ? GREEN : mode == 3 ? RED : G;
        if (hover) c = lighten(c);
        // The border is the lightened fill, or T while hovered; any mode other than 1 to 3 uses
        // the accent.
        box(g, x, y, w, h, c, hover ? T : lighten(c));
        centred(g, label, x, y, w, h, T);
    }

    static void iconBtn(class_332 g, int x, int y, int size, String icon, boolean hover, boolean active) {
        // active takes priority over hover for the fill, but hover still sets the border.
        box(g, x, y, size, size, active ? G : hover ? CARD_HI : CARD, hover ? T : EDGE);
        Icons.icon(g, icon, x + 2, y + 2, size - 4);
    }

    static void dropdown(class_332 g, int x, int y, int w, int h, String label, boolean hover) {
        box(g, x, y, w, h, hover ? CARD_HI : CARD, hover ? G : EDGE);
        // The label leaves 18 px free for the arrow drawn 10 px from the right edge.
        Draw.text(g, ellipsize(label, w - 18), x + 5, y + (h - 8) / 2, T);
        Draw.text(g, "▾", x + w - 10, y + (h - 8) / 2, M);
    }

    /** Saisie : vide et sans focus → indication ; sinon la fin du texte reste visible (+ curseur). */
    static void field(class_332 g, int x, int y, int w, int h, String value, String placeholder, boolean focused) {
        box(g, x, y, w, h, 0xC0000000, focused ? G : EDGE);
        int ty = y + (h - 8) / 2;
        if ((value == null || value.isEmpty()) && !focused) { Draw.text(g, ellipsize(placeholder, w - 10), x + 5, ty, M); return; }
        String s = value == null ? "" : value;
        while (!s.isEmpty() && Draw.tw(s) > w - 12) s = s.substring(1);
        Draw.text(g, s, x + 5, ty, T);
        // The caret shows during the even 500 ms slots, so it blinks with a one-second period.
        if (focused && System.currentTimeMillis() / 500 % 2 == 0) Draw.rect(g, x + 6 + Draw.tw(s), y + 3, 1, h - 6, T);
    }

    static void bar(class_332 g, int x, int y, int w, int h, float frac, boolean alt) {
        Draw.rect(g, x, y, w, h, 0x80000000);
        // frac != frac holds only for NaN, which draws an empty bar; other values are clamped to
        // 0..1.
        float f = frac != frac ? 0f : Math.max(0f, Math.min(1f, frac));
        Draw.rect(g, x, y, (int) (f * w), h, alt ? ALT : G);
    }

    static void dot(class_332 g, int x, int y, boolean on) { Draw.rect(g, x, y, 5, 5, on ? 0xFF3DD68C : OFF); }

    /** {@code s} s'il tient dans {@code maxWidth}, sinon le plus long début suivi de « … » ; null → "". */
    static String ellipsize(String s, int maxWidth) {
        if (s == null || maxWidth <= 0) return "";
        if (Draw.tw(s) <= maxWidth) return s;
        // Tries prefixes from longest to shortest, stripping trailing spaces before adding the
        // ellipsis. At least one character is kept before falling back to a lone "…" or "".
        for (int n = s.length() - 1; n > 0; n--) {
            String t = s.substring(0, n).stripTrailing() + "…";
            if (Draw.tw(t) <= maxWidth) return t;
        }
        return Draw.tw("…") <= maxWidth ? "…" : "";
    }

    /** Milliers séparés par une espace : 1234567 → "1 234 567", −1500 → "-1 500". */
    static String fmt(long n) {
        String d = Long.toString(n);
        boolean neg = d.startsWith("-");
        if (neg) d = d.substring(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            // A space goes before each digit whose remaining count is a multiple of three.
            // Example: for "1234567", spaces go before indexes 1 and 4.
            if (i > 0 && (d.length() - i) % 3 == 0) sb.append(' ');
            sb.append(d.charAt(i));
        }
        return (neg ? "-" : "") + sb;
    }

    private static void centred(class_332 g, String text, int x, int y, int w, int h, int color) {
        // Shortens the text to w - 6 and centres it; the vertical offset assumes text 8 px high.
        String s = ellipsize(text, w - 6);
        Draw.text(g, s, x + (w - Draw.tw(s)) / 2, y + (h - 8) / 2, color);
    }

    /** Fond plein et bord de 1 px. */
    private static void box(class_332 g, int x, int y, int w, int h, int fill, int edge) {
        // The border is drawn over the outer pixel of the fill on each side, so the box takes
        // exactly w × h.
        Draw.rect(g, x, y, w, h, fill);
        Draw.rect(g, x, y, w, 1, edge);
        Draw.rect(g, x, y + h - 1, w, 1, edge);
        Draw.rect(g, x, y, 1, h, edge);
        Draw.rect(g, x + w - 1, y, 1, h, edge);
    }

    private static int lighten(int c) {
        int r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
        // Moves each channel a fifth of the way toward 255 and keeps alpha. Example: G (233, 30,
        // 99) becomes (237, 75, 130), that is 0xFFED4B82.
        return (c & 0xFF000000) | (r + (255 - r) / 5) << 16 | (gr + (255 - gr) / 5) << 8 | (b + (255 - b) / 5);
    }
}
