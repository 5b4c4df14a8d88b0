/*
 * Builds a tabbed, scrollable menu from a JSON snapshot (JsonMini) passed to the constructor and
 * to update, with nine sections picked by the snapshot's sec and tab values. Each draw rebuilds
 * the hits list, which pairs rectangles with command strings, while the section is drawn, and
 * reach records how far the content goes so the scrollbar can be sized. A left click walks hits
 * newest first. Commands starting with @ change client-side state: the focused field, filters,
 * price, duration or a pending confirmation. Every other command goes to MenuClient.send. Clicks
 * and wheel events therefore act on the layout and scroll bounds of the previous draw, and key and
 * character input edit whichever field focus names.
 */
package fr.telsavel.menu.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import org.lwjgl.glfw.GLFW;

/** Menu principal en GUI graphique.
 *  Les éléments cliquables sont un tableau de (rect, cmd) rempli à chaque rendu et résolu au clic.
 *  Une commande qui commence par {@code @} est une action locale (mode des boutons, saisie…). */
public final class MenuScreen extends class_437 {

    /**
     * Each entry is one clickable rectangle in logical coordinates plus the command it triggers.
     * clip marks boxes inside the scrollable content area. Such a box only accepts a click when
     * the pointer is also inside that area, so a row scrolled behind the tab strip cannot catch
     * clicks meant for the tabs.
     */
    private record Hit(int x, int y, int w, int h, String cmd, boolean clip) {}

    /**
     * Cleared and refilled on every draw, then read in reverse by the click handler, so entries
     * added later win where boxes overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Logical pointer position stored by renderLogical, so hit and over can test hover without
     * every drawing method passing the coordinates along.
     */
    private int mx, my;
    /**
     * scroll is the content offset in logical pixels. contentBottom is raised by reach during a
     * draw and then turned into maxScroll, which also bounds the wheel handler.
     */
    private int scroll, maxScroll, contentBottom;
    /**
     * Start at -1 so the first draw always counts as a section and tab change and resets scroll
     * and the pending confirmation.
     */
    private int lastSec = -1, lastTab = -1;
    /**
     * Replaced as a whole by update, and read afresh on every draw, so a new snapshot shows on the
     * next draw without touching client-side fields.
     */
    private JsonMini data;

    // état UI du client (conservé entre les rendus)
    private String search = "", price = "1000", warpName = "", guildName = "", inviteName = "", focus = "";
    private int hours = 24;
    /**
     * hdvType cycles all → item → poke and hdvSort cycles recent → cheap → dear, both inside run.
     * warpCat and warpSort step through WARP_CATS and WARP_SORTS and are sent with PWARP_FILTER.
     */
    private String hdvType = "all", hdvSort = "recent", warpCat = "tous", warpSort = "recent";
    /**
     * confirm holds the command waiting for a second click, and confirmAt is when it was armed.
     * renderLogical drops it once more than 6000 ms have passed.
     */
    private String confirm = ""; private long confirmAt;
    /**
     * Chooses which snapshot object the Ranked view reads ("solo" or "double") and which queue
     * command the match button sends.
     */
    private int rankedMode; // 0 = Solo, 1 = Double
    private int passOffset; // première palier visible de la piste
    /**
     * drawSell refreshes held from Icons.heldItem at most every 500 ms. It is split on '|' and
     * needs at least three parts to count as an item.
     */
    private String held = ""; private long heldAt; // objet en main (rafraîchi à la volée pour l'hôtel des ventes)

    /**
     * Colour ints shared by all sections: T for main text, M for secondary text, G for highlights
     * and the scrollbar thumb, COIN for the shop balance.
     */
    private static final int T = 0xFFECECEC, M = 0xFFA4A4AC, G = 0xFFE91E63, COIN = 0xFFF2C233;

    /**
     * The snapshot is parsed once here, and again only when update is called.
     */
    public MenuScreen(String json) { super(class_2561.method_43470("Terre-Lointaine")); this.data = new JsonMini(json); }

    /**
     * Swaps the snapshot only. Typed text, filters, scroll and confirmation stay as they are until
     * renderLogical sees a section or tab change.
     */
    public void update(String json) { this.data = new JsonMini(json); }

    @Override public boolean method_25421() { return false; }
    @Override public void method_57734(class_332 ctx, int mouseX, int mouseY, float delta) { /* fond appliqué manuellement */ }

    /**
     * Drawing entry point. Layout runs first, then a rectangle covering the whole surface, then
     * the whole panel in logical units scaled by MenuTheme.S. The pointer is divided by the same
     * factor so hover tests compare like with like. For example, with S = 2 a pointer at (300,
     * 200) becomes (150, 100).
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Runs ahead of any read of MenuTheme.S or the panel constants in this draw.
        MenuTheme.layout(g);
        float S = MenuTheme.S;
        Draw.rect(g, 0, 0, Draw.w(g), Draw.h(g), 0x99000000); // voile assombrissant le monde derrière
        // The cast truncates, so with S = 1.5 a pointer at x 301 gives logical x 200.
        int lmx = (int) (mouseX / S), lmy = (int) (mouseY / S);
        // tout le panneau est rendu dans l'espace logique (taille fixe), puis mis à l'échelle
        class_4587 mv = g.method_51448();
        // The scaling call is bracketed by method_22903 and method_22909. The third factor is 1,
        // so only x and y are scaled.
        mv.method_22903(); mv.method_22905(S, S, 1f);
        // The finally runs method_22909 even if a section throws, keeping the calls on mv paired.
        try { renderLogical(g, lmx, lmy); }
        finally { mv.method_22909(); }
    }

    /**
     * Refills hits from scratch, then draws the chrome, the rail and tab hit zones, the scrolled
     * section, the scrollbar and the Ranked toggle, in that order. Rail and tab hits go in first
     * and are therefore tested last on click. Content hits are clipped, so outside the content
     * area the rail and tabs still receive the click.
     */
    private void renderLogical(class_332 g, int lmx, int lmy) {
        this.mx = lmx; this.my = lmy;
        hits.clear();
        // Clamped to 0..8 so the switch and the MenuTheme.TABS lookup stay in range. For example,
        // a value of 12 becomes 8, which is drawn by drawPass.
        int sec = clamp(data.num("sec"), 0, 8);
        // Clamped to the number of tab labels of that section. For example, with 4 labels a tab
        // value of 9 becomes 3.
        int tab = clamp(data.num("tab"), 0, MenuTheme.TABS[sec].length - 1);
        // Any change of section or tab resets scroll and the pending confirmation. Search text and
        // focus are cleared only when the section itself changes, so moving between auction tabs
        // keeps the query.
        if (sec != lastSec || tab != lastTab) { scroll = 0; confirm = ""; if (sec != lastSec) { search = ""; focus = ""; } lastSec = sec; lastTab = tab; }

        // The nine rail boxes that follow come from MenuTheme.railBox and are square with side
        // b[2]. Each sends OPEN|i|0, opening section i at its first tab.
        MenuTheme.chrome(g, sec, tab, lmx, lmy);

        // marges encadrées (rail / onglets / pied) — cliquables au-dessus du contenu
        for (int i = 0; i < 9; i++) { int[] b = MenuTheme.railBox(i); hits.add(new Hit(b[0], b[1], b[2], b[2], "OPEN|" + i + "|0", false)); }
        // Tab boxes follow the strip's running x. Each tab advances by width - 4, and its box is
        // inset 4 px on the left and 8 px narrower in total. For example, starting at MX+10 with a
        // 60 px tab, the box spans MX+14 to MX+66 and the next tab starts at MX+66.
        String[] labels = MenuTheme.TABS[sec];
        int tw = MenuTheme.MX + 10, ty = MenuTheme.PY - 16 + 3;
        for (int i = 0; i < labels.length; i++) {
            int w = MenuTheme.tabWidth(labels[i]);
            hits.add(new Hit(tw + 4 - 0, ty, (w - 4) - 4, 16, "TAB|" + sec + "|" + i, false));
            tw += w - 4;
        }

        // expiration d'une confirmation d'achat (6 s)
        if (confirm.length() > 0 && System.currentTimeMillis() - confirmAt > 6000) confirm = "";

        // zone de contenu scrollable
        int cx = MenuTheme.CX, cy = MenuTheme.CY, cw = MenuTheme.CW, ch = MenuTheme.CH;
        // Reset to the top of the viewport. Sections call reach with already scrolled y values,
        // which is why scroll is added back when maxScroll is computed.
        contentBottom = cy;
        float S = MenuTheme.S;
        // Unlike everything else in the panel, the clip rectangle is given in scaled pixels:
        // logical values times S, rounded. For example, cx 100 with S 1.5 gives 150.
        g.method_44379(Math.round(cx * S), Math.round(cy * S), Math.round((cx + cw) * S), Math.round((cy + ch) * S));
        // The finally always pairs method_44379 with method_44380, even if a section throws.
        try {
            switch (sec) {
                // Every section receives y already shifted up by scroll, so its coordinates are
                // on-screen positions and its hit boxes match the visible rows without further
                // conversion.
                case 0 -> drawTrainer(g, cx, cy - scroll, cw, ch, tab);
                case 1 -> drawWorld(g, cx, cy - scroll, cw, ch, tab);
                case 2 -> drawQuests(g, cx, cy - scroll, cw, ch, tab);
                case 3 -> drawGuild(g, cx, cy - scroll, cw, ch, tab);
                case 4 -> drawWarps(g, cx, cy - scroll, cw, ch, tab);
                case 5 -> drawAuction(g, cx, cy - scroll, cw, ch, tab);
                case 6 -> drawShop(g, cx, cy - scroll, cw, ch, tab);
                case 7 -> drawRanked(g, cx, cy - scroll, cw, ch, tab);
                // Because sec was clamped, the default branch only handles section 8.
                default -> drawPass(g, cx, cy - scroll, cw, ch, tab);
            }
        } finally { g.method_44380(); }

        // Adding scroll back turns the shifted bottom into the unscrolled content height. For
        // example, cy 40, ch 200, scroll 30 and content ending at shifted y 310 give 310 + 30 -
        // 240 = 100 px of overflow.
        maxScroll = Math.max(0, contentBottom + scroll - (cy + ch));
        // Pulls scroll back when content shrinks, for example after a new snapshot, so the view
        // never stays past the end.
        if (scroll > maxScroll) scroll = maxScroll;
        if (maxScroll > 0) { // barre de défilement
            // The thumb is proportional to visible over total height, with a 12 px minimum. For
            // example, ch 200 and maxScroll 100 give bh 196 and th = 196 * 200 / 300 = 130.
            int bh = ch - 4, th = Math.max(12, bh * ch / (ch + maxScroll));
            // The thumb moves linearly over the free track. With the numbers above, cy 40 and
            // scroll 50, its top is 40 + 2 + 66 * 50 / 100 = 75.
            int thy = cy + 2 + (bh - th) * scroll / Math.max(1, maxScroll);
            Draw.rect(g, cx + cw - 2, cy + 2, 2, bh, 0x66000000);
            Draw.rect(g, cx + cw - 2, thy, 2, th, G);
        }

        // Drawn after the clip is released, and its boxes are added last with clip off. On click
        // they are tested before the tab boxes they overlap.
        if (sec == 7) drawModeToggle(g); // bascule Solo / Double réservée au Ranked (au-dessus du chrome)
    }

    /**
     * Only ever raises contentBottom. Sections pass the lowest y they used, and the largest value
     * of the draw wins.
     */
    private void reach(int y) { if (y > contentBottom) contentBottom = y; }
    /**
     * True when the box overlaps the viewport vertically at all. For example, with a viewport from
     * 40 to 240, y 230 with h 40 is in view and y 240 is not. Callers use it to skip drawing and
     * hit registration for rows out of sight.
     */
    private boolean inView(int y, int h) { return y + h > MenuTheme.CY && y < MenuTheme.CY + MenuTheme.CH; }

    /**
     * Registers a clipped content box and reports hover for highlighting. The action itself only
     * runs later through run, on click.
     */
    private boolean hit(int x, int y, int w, int h, String cmd) {
        hits.add(new Hit(x, y, w, h, cmd, true));
        return over(x, y, w, h);
    }
    /**
     * Hover needs the pointer inside both the box and the content viewport, so a row partly hidden
     * under the chrome is not highlighted where it is hidden.
     */
    private boolean over(int x, int y, int w, int h) { return Draw.hit(mx, my, x, y, w, h) && Draw.hit(mx, my, MenuTheme.CX, MenuTheme.CY, MenuTheme.CW, MenuTheme.CH); }
    /**
     * For boxes outside the content viewport: the box is registered with clip off and hover is
     * tested against the box alone.
     */
    private boolean hitAbs(int x, int y, int w, int h, String cmd) { hits.add(new Hit(x, y, w, h, cmd, false)); return Draw.hit(mx, my, x, y, w, h); }

    /**
     * With a null cmd the button is drawn but registers no hit, so it cannot be clicked and never
     * shows hover.
     */
    private void btn(class_332 g, int x, int y, int w, int h, String label, int mode, String cmd) {
        MenuTheme.btn(g, x, y, w, h, label, cmd != null && hit(x, y, w, h, cmd), mode);
    }

    /**
     * Null or empty draws nothing. "sprite:" names a GUI sprite drawn as the largest centred
     * square. Any other string goes to Icons.itemCentered, and a false result centres a 16 px help
     * icon instead.
     */
    private void drawIcon(class_332 g, String icon, int x, int y, int w, int h) {
        if (icon == null || icon.isEmpty()) return;
        // The 7 characters of "sprite:" are stripped. For example, "sprite:icons/sword" in a 30×20
        // box becomes a 20×20 sprite at x+5.
        if (icon.startsWith("sprite:")) { // sprite GUI, carré et centré
            int s = Math.min(w, h);
            Icons.gui(g, icon.substring(7), x + (w - s) / 2, y + (h - s) / 2, s, s);
        } else {
            if (!Icons.itemCentered(g, icon, x, y, w, h)) Icons.icon(g, "help", x + (w - 16) / 2, y + (h - 16) / 2);
        }
    }

    // ----------------------------------------------------------------------------------------------
    // 0 — Dresseur
    // ----------------------------------------------------------------------------------------------
    private void drawTrainer(class_332 g, int x, int y, int w, int h, int tab) {
        // Two equal talent cards with a 6 px gap; for example, w 300 gives cards 147 px wide.
        // reach adds the 84 px card height below the 18 px title band.
        if (tab == 1) { // Talents
            MenuTheme.title(g, x, y + 2, "Talents", false);
            MenuTheme.pillAutoRight(g, x + w, y, data.num("skill") + " point(s) disponible(s)", G);
            int cw = (w - 6) / 2;
            talentCard(g, x, y + 18, cw, "eye", "Port\u00e9e", data.num("reach"), "+0.5 bloc de port\u00e9e par niveau", "portee");
            talentCard(g, x + cw + 6, y + 18, cw, "star", "Vitesse", data.num("speed"), "+3 % de vitesse par niveau", "vitesse");
            reach(y + 18 + 84);
            return;
        }
        if (tab == 2) { // Rangs
            MenuTheme.title(g, x, y + 2, "Rangs", false);
            MenuTheme.pillAutoRight(g, x + w, y, "Niveau " + data.num("level"), G);
            int ry = y + 18; String cur = data.str("rank");
            for (JsonMini r : data.arr("ranks")) {
                // A row is highlighted and ticked only when its name equals the current rank
                // string exactly. Rows are 17 px apart.
                boolean on = cur.equals(r.str("name"));
                MenuTheme.statRow(g, x, ry, w - 20, r.str("name"), "Niveaux " + r.num("from") + " \u00e0 " + r.num("to"), on ? G : T);
                if (on) Icons.icon(g, "check", x + w - 18, ry - 1);
                ry += 17;
            }
            reach(ry); return;
        }
        if (tab == 3) { // Kits
            MenuTheme.title(g, x, y + 2, "Kits", false);
            // Kit icons do not come from the data. The nth kit uses ic[n % 4], so a fifth kit
            // reuses the first icon.
            int ry = y + 18; String[] ic = {"cobblemon:poke_ball", "cobblemon:great_ball", "cobblemon:ultra_ball", "minecraft:gold_ingot"};
            int n = 0;
            for (JsonMini k : data.arr("kits")) {
                MenuTheme.card(g, x, ry, w, 32);
                MenuTheme.plate(g, x + 4, ry + 4, 24, 24);
                drawIcon(g, ic[n % ic.length], x + 4, ry + 4, 24, 24);
                Draw.text(g, k.str("label"), x + 34, ry + 6, T);
                // remain arrives in milliseconds and is reduced to seconds for fmtSec. For
                // example, 5400000 gives 5400 s, shown as "1h 30min".
                boolean ready = k.bool("ready"); long remain = k.lng("remain") / 1000L;
                Draw.text(g, ready ? "Disponible" : "Recharge : " + fmtSec(remain), x + 34, ry + 18, ready ? 0xFF3DD68C : M);
                // Only a ready kit gets a clickable KIT|id button. Otherwise a pill shows the same
                // countdown.
                if (ready) btn(g, x + w - 82, ry + 8, 76, 16, "R\u00e9cup\u00e9rer", 2, "KIT|" + k.str("id"));
                else MenuTheme.pill(g, x + w - 82, ry + 9, 76, 14, fmtSec(remain), M);
                ry += 36; n++;
            }
            reach(ry); return;
        }
        if (tab == 4) { // Tags
            MenuTheme.title(g, x, y + 2, "Tags", false);
            String active = data.str("tag");
            MenuTheme.statRow(g, x, y + 18, w - 70, "Tag actif", active.isEmpty() ? "Aucun" : active, active.isEmpty() ? M : G);
            // With no active tag the command is null, so the button cannot be clicked. Otherwise
            // it sends "TAG|" with an empty value.
            btn(g, x + w - 64, y + 18, 64, 14, "Retirer", 3, active.isEmpty() ? null : "TAG|");
            Draw.text(g, MenuTheme.ellipsize("D\u00e9bloque des tags via les qu\u00eates, le ranked,", w), x, y + 36, M);
            Draw.text(g, MenuTheme.ellipsize("le Battle Pass et la boutique.", w), x, y + 46, M);
            // Chips flow left to right and wrap to a new 18 px row when the next one would pass
            // the right edge. Each chip is its text width plus 16, with 4 px gaps. For example,
            // with w 200 and chips 90 and 120 wide, the second would end at x+214, so it wraps to
            // x, cy+18.
            int cx = x, cy = y + 60;
            for (String t : data.strs("tags")) {
                // Empty strings get no chip and do not advance the layout.
                if (t.isEmpty()) continue;
                int tww = Draw.tw(t) + 16;
                if (cx + tww > x + w) { cx = x; cy += 18; }
                boolean on = t.equals(active);
                boolean over = hit(cx, cy, tww, 14, "TAG|" + t);
                Icons.gui(g, on ? "pill_gold" : (over ? "btn_dark_hover" : "pill"), cx, cy, tww, 14);
                Draw.text(g, t, cx + 8, cy + 3, on ? G : T);
                cx += tww + 4;
            }
            if (data.strs("tags").isEmpty()) MenuTheme.pill(g, x, cy, 120, 14, "Aucun tag d\u00e9bloqu\u00e9", M);
            reach(cy + 20); return;
        }
        // Vue d'ensemble : carte profil + bilan
        int cardW = 118;
        // Reached for tab 0: a 118 px profile card on the left and the details on the right.
        MenuTheme.card(g, x, y, cardW, h);
        MenuTheme.plate(g, x + 6, y + 6, cardW - 12, 96);
        // The player model is drawn inside the 96 px plate and is given the logical pointer and
        // the scale. On a false return the 32 px trainer icon is drawn instead.
        if (!Icons.player(g, x + 6, y + 6, x + cardW - 6, y + 102, 40, mx, my, MenuTheme.S)) {
            Icons.icon(g, "trainer", x + cardW / 2 - 16, y + 30, 32); // repli si le joueur local ne se rend pas
        }
        String pseudo = data.str("name");
        Draw.text(g, pseudo, x + (cardW - Draw.tw(pseudo)) / 2, y + 108, T);
        MenuTheme.pill(g, x + 10, y + 120, cardW - 20, 14, "Niveau " + data.num("level"), G);
        String rank = data.str("rank");
        Draw.text(g, rank, x + (cardW - Draw.tw(rank)) / 2, y + 138, M);
        MenuTheme.statRow(g, x + 6, y + 152, cardW - 12, "Coins", MenuTheme.fmt(data.num("coins")), G);
        MenuTheme.statRow(g, x + 6, y + 169, cardW - 12, "\u20bd", data.str("pd"), T);
        btn(g, x + 6, y + h - 22, cardW - 12, 16, "R\u00e9compenses", 0, "OPEN|8|1");

        // The right column starts 6 px after the card and takes the rest of the width.
        int px = x + cardW + 6, pw = w - cardW - 6;
        MenuTheme.title(g, px, y + 2, "Profil", false);
        MenuTheme.pillAutoRight(g, px + pw, y, "Grade " + data.str("grade"), G);
        int ry = y + 18;
        MenuTheme.statRow(g, px, ry, pw, "Rang dresseur", rank, T);
        MenuTheme.statRow(g, px, ry + 17, pw, "Tag", data.str("tag").isEmpty() ? "\u2014" : data.str("tag"), T);
        MenuTheme.statRow(g, px, ry + 34, pw, "Badges", String.valueOf(data.num("badges")), T);
        MenuTheme.statRow(g, px, ry + 51, pw, "Pok\u00e9dex", data.num("dex") + " %", T);
        // The Premium suffix is added only when passPrem is true.
        MenuTheme.statRow(g, px, ry + 68, pw, "Battle Pass", "Niveau " + data.num("passTier") + (data.bool("passPrem") ? "  \u2605 Premium" : ""), G);
        // need is at least 1, so the fraction never divides by zero. For example, into 250 and
        // need 1000 fill the bar to 0.25.
        int xp = data.num("into"), need = Math.max(1, data.num("need"));
        Draw.text(g, "Exp\u00e9rience", px, ry + 90, M);
        String frac = MenuTheme.fmt(xp) + " / " + MenuTheme.fmt(need);
        Draw.text(g, frac, px + pw - Draw.tw(frac), ry + 90, M);
        MenuTheme.bar(g, px, ry + 100, pw, 10, xp / (float) need, false);
        // TAB|0|0|means asks for this same tab with the means list. run keeps focus for it, and
        // the list below is drawn only while extra equals "means".
        btn(g, px, ry + 116, (pw - 6) / 2, 16, "Moyens d'exp", 1, "TAB|0|0|means");
        btn(g, px + (pw - 6) / 2 + 6, ry + 116, (pw - 6) / 2, 16, "Talents", 1, "TAB|0|1");
        Draw.text(g, "Favoris", px, ry + 140, M);
        List<String> favs = data.strs("favorites");
        // Six slots are always drawn, 30 px apart. Slot i shows an icon only when the list has a
        // non-empty entry at i, prefixed with "poke:".
        for (int i = 0; i < 6; i++) {
            int fx = px + i * 30;
            Icons.gui(g, "slot", fx, ry + 150, 26, 26);
            if (i < favs.size() && !favs.get(i).isEmpty()) drawIcon(g, "poke:" + favs.get(i), fx + 1, ry + 151, 24, 24);
        }
        // The means rows start under the favourites at ry+182, 17 px apart, and push reach further
        // down.
        if ("means".equals(data.str("extra"))) {
            int my2 = ry + 182;
            for (JsonMini mve : data.arr("means")) {
                MenuTheme.statRow(g, px, my2, pw, mve.str("label"), "+" + mve.num("xp") + " XP", G);
                my2 += 17;
            }
            reach(my2);
        }
        reach(y + h);
    }

    /**
     * Cards are 84 px tall, and the bar shows level out of a fixed 5. For example, level 3 fills
     * 0.6 of the bar.
     */
    private void talentCard(class_332 g, int x, int y, int w, String icon, String title, int level, String desc, String skill) {
        MenuTheme.card(g, x, y, w, 84);
        MenuTheme.plate(g, x + 6, y + 6, 28, 28);
        Icons.icon(g, icon, x + 12, y + 12);
        Draw.text(g, title, x + 40, y + 8, T);
        Draw.text(g, "Niveau " + level + " / 5", x + 40, y + 20, G);
        MenuTheme.bar(g, x + 6, y + 40, w - 12, 8, level / 5f, false);
        Draw.text(g, MenuTheme.ellipsize(desc, w - 12), x + 6, y + 52, M);
        // The button is clickable only while skill points remain and level is under 5. Otherwise
        // its command is null and it shows mode 1.
        boolean avail = data.num("skill") > 0 && level < 5;
        btn(g, x + 6, y + 64, w - 12, 16, level >= 5 ? "Maximum" : "Am\u00e9liorer (1 point)", avail ? 0 : 1, avail ? "SKILL|" + skill : null);
    }

    // ----------------------------------------------------------------------------------------------
    // 1 — Monde
    // ----------------------------------------------------------------------------------------------
    private static String serverIcon(String id) {
        // Known server ids map to item icons. Any other id, including an empty one, gets the
        // beacon.
        if ("spawn".equals(id)) return "minecraft:grass_block";
        if ("ressource1".equals(id)) return "minecraft:oak_log";
        if ("ressource2".equals(id)) return "minecraft:iron_ore";
        if ("ressource3".equals(id)) return "minecraft:diamond_ore";
        return "minecraft:beacon";
    }

    private void drawWorld(class_332 g, int x, int y, int w, int h, int tab) {
        // Three columns with 6 px gaps: card n goes to column n % 3 and row n / 3. For example, w
        // 300 gives cardW = (300 - 12) / 3 = 96, and card n 4 sits at x+102, y+16+74.
        if (tab == 1) { // Spawn — cartes des zones
            MenuTheme.title(g, x, y + 2, "Zones du Spawn", false);
            List<JsonMini> zs = data.arr("zones");
            int cols = 3, gap = 6, cardW = (w - gap * (cols - 1)) / cols, cardH = 68, n = 0;
            for (JsonMini z : zs) {
                int zx = x + (n % cols) * (cardW + gap), zy = y + 16 + (n / cols) * (cardH + gap);
                boolean over = hit(zx, zy, cardW, cardH, "ZONE|" + z.str("id"));
                if (over) MenuTheme.cardHover(g, zx, zy, cardW, cardH); else MenuTheme.card(g, zx, zy, cardW, cardH);
                // The sprite name is built from the zone id under "zones/".
                Icons.gui(g, "zones/" + z.str("id"), zx + 4, zy + 4, cardW - 8, 40);
                String lab = z.str("label");
                Draw.text(g, lab, zx + (cardW - Draw.tw(lab)) / 2, zy + 48, T);
                String hint = MenuTheme.ellipsize(z.str("hint"), cardW - 8);
                Draw.text(g, hint, zx + (cardW - Draw.tw(hint)) / 2, zy + 58, M);
                n++;
            }
            // Ceiling division: 7 zones give 3 rows. With no zones there are 0 rows and reach
            // stops at y+16.
            int rows = (n + cols - 1) / cols;
            reach(y + 16 + rows * (cardH + gap)); return;
        }
        // Autres onglets — Serveurs + Mondes
        int colW = (w - 6) / 2;
        // Tabs other than 1 share one layout: servers in the left half, dimensions in the right
        // half, each (w - 6) / 2 wide.
        MenuTheme.title(g, x, y + 2, "Serveurs", false);
        int ry = y + 16; String cur = data.str("current");
        for (JsonMini s : data.arr("servers")) {
            boolean here = cur.equals(s.str("id"));
            // The short-circuit means the current server registers no hit and cannot be clicked.
            // Every other server sends GOTO|id.
            boolean over = !here && hit(x, ry, colW, 36, "GOTO|" + s.str("id"));
            if (over) MenuTheme.cardHover(g, x, ry, colW, 36); else MenuTheme.card(g, x, ry, colW, 36);
            MenuTheme.plate(g, x + 4, ry + 4, 28, 28);
            drawIcon(g, serverIcon(s.str("id")), x + 4, ry + 4, 28, 28);
            // The badge width returned by pillAutoRight is taken out of the name width, so names
            // shrink to fit beside the badge. Only the first matching badge is drawn: Actuel, then
            // Recommandé, then Lobby.
            int pw2 = 0;
            if (here) pw2 = MenuTheme.pillAutoRight(g, x + colW - 16, ry + 5, "Actuel", G);
            else if (s.bool("rec")) pw2 = MenuTheme.pillAutoRight(g, x + colW - 16, ry + 5, "Recommand\u00e9", 0xFF3DD68C);
            else if (s.bool("hub")) pw2 = MenuTheme.pillAutoRight(g, x + colW - 16, ry + 5, "Lobby", M);
            Draw.text(g, MenuTheme.ellipsize(s.str("label"), colW - 38 - pw2 - 22), x + 38, ry + 7, T);
            Draw.text(g, MenuTheme.ellipsize(s.num("players") + " / " + s.num("max") + " joueurs", colW - 44), x + 38, ry + 19, M);
            MenuTheme.dot(g, x + colW - 12, ry + 8, true);
            ry += 40;
        }
        int mxx = x + colW + 6;
        MenuTheme.title(g, mxx, y + 2, "Mondes", false);
        int my2 = y + 16;
        // Dimension icons come from position, not data: entry n uses wi[n % 3].
        String[] wi = {"minecraft:grass_block", "minecraft:netherrack", "minecraft:end_stone"}; int n = 0;
        for (JsonMini d : data.arr("dims")) {
            boolean over = hit(mxx, my2, colW, 36, "DIM|" + d.str("id"));
            if (over) MenuTheme.cardHover(g, mxx, my2, colW, 36); else MenuTheme.card(g, mxx, my2, colW, 36);
            MenuTheme.plate(g, mxx + 4, my2 + 4, 28, 28);
            drawIcon(g, wi[n % 3], mxx + 4, my2 + 4, 28, 28);
            Draw.text(g, d.str("label"), mxx + 38, my2 + 7, T);
            Draw.text(g, MenuTheme.ellipsize(d.str("hint"), colW - 44), mxx + 38, my2 + 19, M);
            my2 += 40; n++;
        }
        MenuTheme.card(g, mxx, my2, colW, 40);
        Draw.text(g, "Régénération", mxx + 6, my2 + 5, G);
        Draw.text(g, "Nether : " + data.str("regenNether"), mxx + 6, my2 + 17, M);
        Draw.text(g, "End : " + data.str("regenEnd"), mxx + 6, my2 + 28, M);
        // reach takes the taller column; the dimensions column includes the 40 px regeneration
        // card.
        reach(Math.max(ry, my2 + 42));
    }

    // ----------------------------------------------------------------------------------------------
    // 2 — Quêtes
    // ----------------------------------------------------------------------------------------------
    private static String questIcon(String src) {
        // A null source gets the generic quest sprite.
        if (src == null) return "sprite:icons/quests";
        return switch (src) {
            case "capture", "balls" -> "cobblemon:poke_ball";
            case "wild", "trainer", "pvp" -> "sprite:icons/sword";
            case "fish" -> "minecraft:fishing_rod";
            case "harvest" -> "minecraft:wheat";
            case "hatch" -> "minecraft:turtle_egg";
            case "play" -> "minecraft:clock";
            case "kit" -> "cobblemon:great_ball";
            case "biome" -> "minecraft:filled_map";
            case "server" -> "minecraft:ender_pearl";
            case "dex" -> "minecraft:book";
            case "menu" -> "sprite:icons/help";
            // Unlisted sources also get the generic sprite, except those starting with "zone",
            // which get a compass.
            default -> src.startsWith("zone") ? "minecraft:compass" : "sprite:icons/quests";
        };
    }

    private void drawQuests(class_332 g, int x, int y, int w, int h, int tab) {
        JsonMini q = data.obj("quests");
        // Tabs 1 to 4 map to weekly, intro, discover and collect, and tab 0 reads daily. The title
        // array below is indexed by the same tab.
        String cat = tab == 1 ? "weekly" : tab == 2 ? "intro" : tab == 3 ? "discover" : tab == 4 ? "collect" : "daily";
        MenuTheme.title(g, x, y + 2, new String[]{"Qu\u00eates journali\u00e8res", "Qu\u00eates hebdomadaires", "Introduction", "D\u00e9couverte", "Collections"}[tab], false);
        // The reset values go straight to fmtSec, so they are read as seconds.
        if (tab == 0) MenuTheme.pillAutoRight(g, x + w, y, "Reset dans " + fmtSec(q.lng("dailyReset")), T);
        else if (tab == 1) MenuTheme.pillAutoRight(g, x + w, y, "Reset dans " + fmtSec(q.lng("weeklyReset")), T);
        int ry = y + 18;
        for (JsonMini it : q.arr(cat)) {
            int ch0 = 40;
            // Rows out of view skip drawing and hit registration but still advance ry, so the
            // total height and the scrollbar stay correct.
            if (inView(ry, ch0)) {
                MenuTheme.card(g, x, ry, w, ch0);
                MenuTheme.plate(g, x + 5, ry + 5, 30, 30);
                drawIcon(g, questIcon(it.str("source")), x + 5, ry + 5, 30, 30);
                Draw.text(g, it.str("label"), x + 42, ry + 6, T);
                // target is at least 1 to keep the bar fraction finite.
                int prog = it.num("prog"), target = Math.max(1, it.num("target"));
                // done means the target is reached and not yet claimed. Only then is a clickable
                // QCLAIM button drawn.
                boolean claimed = it.bool("claimed"), done = prog >= target && !claimed;
                // barre de progression : laisse la place au compteur et à la colonne d'état à droite
                int width = w - 190;
                // The bar takes w - 190 px. For example, w 400 gives a 210 px bar with the counter
                // at x+258. Only the counter text uses Math.min; the bar receives the raw
                // fraction.
                MenuTheme.bar(g, x + 42, ry + 18, width, 8, prog / (float) target, true);
                Draw.text(g, MenuTheme.ellipsize(Math.min(prog, target) + " / " + target, 50), x + 42 + width + 6, ry + 18, M);
                // The coins part is added only when coins is above zero.
                Draw.text(g, MenuTheme.ellipsize("+" + it.num("xp") + " XP  +" + MenuTheme.fmt(it.num("pd")) + " ₽"
                        + (it.num("coins") > 0 ? "  +" + it.num("coins") + " coins" : "") + "  +" + it.num("passXp") + " Pass", w - 130), x + 42, ry + 30, G);
                if (claimed) { MenuTheme.pill(g, x + w - 82, ry + 12, 76, 16, "R\u00e9clam\u00e9e", 0xFF3DD68C); Icons.icon(g, "check", x + w - 20, ry + 12, 12); }
                else if (done) btn(g, x + w - 82, ry + 12, 76, 16, "R\u00e9clamer", 2, "QCLAIM|" + it.str("id"));
                else MenuTheme.pill(g, x + w - 82, ry + 12, 76, 16, "En cours", M);
            }
            ry += ch0 + 4;
        }
        // Checked after the loop, so the placeholder sits where the first row would be.
        if (q.arr(cat).isEmpty()) { MenuTheme.card(g, x, ry, w, 30); Draw.text(g, "Aucune qu\u00eate dans cette cat\u00e9gorie pour le moment.", x + 8, ry + 11, M); ry += 34; }
        reach(ry);
    }

    // ----------------------------------------------------------------------------------------------
    // 3 — Guilde (rejoindre / créer / liste / invitation)
    // ----------------------------------------------------------------------------------------------
    private void drawGuild(class_332 g, int x, int y, int w, int h, int tab) {
        // gMode picks a sub-screen before the tab is looked at. "create" applies only without a
        // guild, "list" applies always, and "invite" applies only with a guild. Otherwise hasGuild
        // and the tab decide.
        String mode = data.str("gMode");

        if ("create".equals(mode) && !data.bool("hasGuild")) { // écran « créer une guilde »
            MenuTheme.title(g, x, y + 2, "Cr\u00e9er une guilde", false);
            btn(g, x + w - 70, y, 70, 16, "Retour", 1, "OPEN|3|0");
            MenuTheme.card(g, x, y + 22, Math.min(w, 360), 88);
            Draw.text(g, "Nom (3\u201320 caract\u00e8res) :", x + 10, y + 32, M);
            // The hit sends @focus:guild, which makes typed characters go to guildName. The card
            // is min(w, 360) wide and the field is min(w, 340) - 20 wide.
            hit(x + 10, y + 48, Math.min(w, 340) - 20, 16, "@focus:guild");
            MenuTheme.field(g, x + 10, y + 48, Math.min(w, 340) - 20, 16, guildName, "Nom de la guilde\u2026", "guild".equals(focus));
            btn(g, x + 10, y + 72, 100, 18, "Cr\u00e9er", 0, "@guilddocreate");
            btn(g, x + 118, y + 72, 80, 18, "Annuler", 1, "OPEN|3|0");
            reach(y + 120); return;
        }
        if ("list".equals(mode)) { // toutes les guildes
            MenuTheme.title(g, x, y + 2, "Guildes", false);
            List<JsonMini> gl = data.arr("guilds");
            // The count pill is anchored 76 px left of the right edge so it clears the 70 px
            // Retour button.
            MenuTheme.pillAutoRight(g, x + w - 76, y, gl.size() + " guilde(s)", G);
            btn(g, x + w - 70, y, 70, 16, "Retour", 1, "OPEN|3|0");
            int ry = y + 22;
            for (JsonMini s : gl) {
                MenuTheme.card(g, x, ry, w, 28);
                Draw.text(g, MenuTheme.ellipsize(s.str("name"), w - 100), x + 8, ry + 6, T);
                Draw.text(g, MenuTheme.ellipsize(s.str("desc").isEmpty() ? "Pas de description" : s.str("desc"), w - 100), x + 8, ry + 16, M);
                MenuTheme.pillAutoRight(g, x + w - 8, ry + 6, s.num("members") + " membre(s)", G);
                ry += 32;
            }
            if (gl.isEmpty()) { Draw.text(g, "Aucune guilde pour le moment.", x, ry, M); ry += 14; }
            reach(ry); return;
        }
        if ("invite".equals(mode) && data.bool("hasGuild")) { // panneau d'invitation
            MenuTheme.title(g, x, y + 2, "Inviter", false);
            btn(g, x + w - 70, y, 70, 16, "Retour", 1, "OPEN|3|0");
            MenuTheme.card(g, x, y + 22, Math.min(w, 360), 52);
            Draw.text(g, "Tape un pseudo ou clique un joueur :", x + 10, y + 32, M);
            hit(x + 10, y + 48, Math.min(w, 340) - 20, 16, "@focus:invite");
            MenuTheme.field(g, x + 10, y + 48, Math.min(w, 340) - 20, 16, inviteName, "Rechercher un joueur\u2026", "invite".equals(focus));
            int ry = y + 82;
            // Case-insensitive substring match on the trimmed input; an empty input lists
            // everyone.
            String q = inviteName.trim().toLowerCase(); int shown = 0;
            List<String> online = data.strs("online");
            for (String name : online) {
                if (!q.isEmpty() && !name.toLowerCase().contains(q)) continue;
                boolean sel = name.equalsIgnoreCase(inviteName.trim());
                MenuTheme.card(g, x, ry, Math.min(w, 360), 18);
                // A row is highlighted on hover or when its name equals the input ignoring case.
                // Its click sends @guildpick|name, which copies the name into the field.
                if (hit(x, ry, Math.min(w, 360), 18, "@guildpick|" + name) || sel) Draw.rect(g, x + 2, ry + 2, Math.min(w, 360) - 4, 14, 0x334A2034);
                Draw.text(g, MenuTheme.ellipsize(name, Math.min(w, 340) - 16), x + 8, ry + 5, sel ? G : T);
                // At most 8 matching names are listed.
                ry += 22; shown++; if (shown >= 8) break;
            }
            if (shown == 0) { Draw.text(g, online.isEmpty() ? "Personne d'autre en ligne." : "Aucun joueur ne correspond.", x + 4, ry, M); ry += 14; }
            btn(g, x + 10, ry + 6, 140, 18, "Envoyer l'invitation", 0, "@guilddoinvite");
            btn(g, x + 158, ry + 6, 80, 18, "Annuler", 1, "OPEN|3|0");
            reach(ry + 34); return;
        }

        // Without a guild, every tab shows this join-or-create card.
        if (!data.bool("hasGuild")) { // pas de guilde → écran « rejoindre / créer »
            MenuTheme.title(g, x, y + 2, "Guilde", false);
            MenuTheme.card(g, x, y + 18, w, 90);
            MenuTheme.plate(g, x + 8, y + 26, 40, 40);
            Icons.icon(g, "guild", x + 12, y + 30, 32);
            Draw.text(g, "Tu n'as pas encore de guilde.", x + 56, y + 30, T);
            Draw.text(g, MenuTheme.ellipsize(data.str("gdesc"), w - 64), x + 56, y + 44, M);
            Draw.text(g, "Cr\u00e9e la tienne ou rejoins celle d'un ami : territoires, coffre, chat de guilde\u2026", x + 56, y + 56, M);
            btn(g, x + 56, y + 78, 120, 18, "Cr\u00e9er une guilde", 0, "GUILD_CMD|create");
            btn(g, x + 182, y + 78, 120, 18, "Voir les guildes", 1, "GUILD_CMD|list");
            reach(y + 110); return;
        }

        if (tab == 1) { // Membres
            MenuTheme.title(g, x, y + 2, "Membres", false);
            List<JsonMini> ms = data.arr("members");
            MenuTheme.pillAutoRight(g, x + w, y, ms.size() + " membre(s)", G);
            int ry = y + 18;
            for (JsonMini m : ms) { MenuTheme.statRow(g, x, ry, w, m.str("name"), m.str("rank"), G); ry += 17; }
            reach(ry); return;
        }
        if (tab == 2) { // Journal
            MenuTheme.title(g, x, y + 2, "Journal", false);
            int ry = y + 18; List<String> log = data.strs("log");
            for (String l : log) { Draw.text(g, MenuTheme.ellipsize(l, w), x, ry, M); ry += 11; }
            if (log.isEmpty()) { Draw.text(g, "Aucune activit\u00e9 r\u00e9cente.", x, ry, M); ry += 11; }
            reach(ry); return;
        }

        // Aperçu : 2 colonnes
        int cw = (w - 6) / 2;
        // Default tab: two cards (w - 6) / 2 wide. The left one holds guild info and the settings
        // and leave buttons; the right one holds GUILD_CMD actions.
        MenuTheme.title(g, x, y + 2, "Guilde", false);
        MenuTheme.card(g, x, y + 18, cw, 110);
        MenuTheme.plate(g, x + 6, y + 24, 36, 36);
        Icons.icon(g, "guild", x + 8, y + 26, 32);
        Draw.text(g, data.str("gname"), x + 48, y + 28, G);
        Draw.text(g, MenuTheme.ellipsize(data.str("gdesc"), cw - 54), x + 48, y + 40, M);
        Draw.text(g, MenuTheme.ellipsize("MOTD : " + data.str("motd"), cw - 12), x + 6, y + 68, T);
        MenuTheme.statRow(g, x + 6, y + 84, cw - 12, "Membres", String.valueOf(data.arr("members").size()), T);
        // Two buttons share the card width minus 18: 6 px margins on each side and 6 px between
        // them.
        btn(g, x + 6, y + 106, (cw - 18) / 2, 16, "R\u00e9glages", 1, "GUILD_CMD|access");
        btn(g, x + 12 + (cw - 18) / 2, y + 106, (cw - 18) / 2, 16, "Quitter", 3, "GUILD_CMD|leave");

        int rx = x + cw + 6;
        MenuTheme.card(g, rx, y + 18, cw, 110);
        Draw.text(g, "Actions", rx + 6, y + 24, T);
        btn(g, rx + 6, y + 36, cw - 12, 16, "Territoires (claim)", 0, "GUILD_CMD|claim");
        btn(g, rx + 6, y + 56, cw - 12, 16, "Coffre de guilde", 1, "GUILD_CMD|chest");
        btn(g, rx + 6, y + 76, cw - 12, 16, "Inviter un joueur", 1, "GUILD_CMD|invite");
        btn(g, rx + 6, y + 96, cw - 12, 16, "Toutes les guildes", 1, "GUILD_CMD|list");
        reach(y + 130);
    }

    // ----------------------------------------------------------------------------------------------
    // 4 — Warps
    // ----------------------------------------------------------------------------------------------
    private static final String[] WARP_CATS = {"tous", "boutique", "soin", "deco", "ferme", "autre"};
    /**
     * Parallel to WARP_CATS by index, so both arrays must keep the same length and order. idx
     * gives 0 for an unknown value, which shows the first label.
     */
    private static final String[] WARP_CAT_LABELS = {"Toutes catégories", "Boutiques", "Soins", "Décoration", "Fermes", "Autres"};
    private static final String[] WARP_SORTS = {"recent", "likes", "views"};
    private static final String[] WARP_SORT_LABELS = {"Plus récents", "Plus aimés", "Plus visités"};

    /**
     * The search field is shared with the auction section. The right-hand 210 px hold the category
     * dropdown, the sort dropdown and the refresh icon.
     */
    private void drawWarps(class_332 g, int x, int y, int w, int h, int tab) {
        // barre de recherche + deux listes déroulantes (catégorie / tri); actualiser relance le serveur.
        int right = 210;
        hit(x, y, w - right, 16, "@focus:search");
        MenuTheme.field(g, x, y, w - right, 16, search, "Rechercher un warp ou un joueur\u2026", "search".equals(focus));
        // An unknown warpCat maps to index 0 and shows the first label.
        int ci = idx(WARP_CATS, warpCat);
        MenuTheme.dropdown(g, x + w - right + 4, y, 96, 16, WARP_CAT_LABELS[ci], hit(x + w - right + 4, y, 96, 16, "@warpcat"));
        int si = idx(WARP_SORTS, warpSort);
        MenuTheme.dropdown(g, x + w - right + 104, y, 86, 16, WARP_SORT_LABELS[si], hit(x + w - right + 104, y, 86, 16, "@warpsort"));
        // Refresh sends PWARP_FILTER through applyWarps.
        MenuTheme.iconBtn(g, x + w - 16, y, 16, "refresh", hit(x + w - 16, y, 16, 16, "@warpapply"), false);
        int ry = y + 22;

        if (tab == 1) { // Mes warps : création sur la position courante
            MenuTheme.card(g, x, ry, w, 24);
            String label = "Cr\u00e9er un warp ici :";
            Draw.text(g, label, x + 6, ry + 8, T);
            int nx = x + 6 + Draw.tw(label) + 8;
            // The count pill's right edge is fixed at w-90, and its returned width bounds the name
            // field.
            int countW = MenuTheme.pillAutoRight(g, x + w - 90, ry + 5,
                    data.arr("warps").size() + " / " + data.num("limit"), M);
            // The field runs from after the label to 6 px before the pill. For example, with x 0,
            // w 400, nx 110 and countW 40 it is 400 - 90 - 40 - 6 - 110 = 154 px wide.
            hit(nx, ry + 4, x + w - 90 - countW - 6 - nx, 16, "@focus:warp");
            MenuTheme.field(g, nx, ry + 4, x + w - 90 - countW - 6 - nx, 16, warpName, "Nom du warp", "warp".equals(focus));
            btn(g, x + w - 84, ry + 4, 78, 16, "Cr\u00e9er", 0, "@warpcreate");
            ry += 28;
        }

        List<JsonMini> ws = data.arr("warps");
        // Two columns of (w - 6) / 2, cards 46 px tall with a 4 px row gap.
        int cols = 2, gap = 6, cw = (w - gap) / 2, ch0 = 46, n = 0;
        for (JsonMini wpr : ws) {
            int cx = x + (n % cols) * (cw + gap), cy = ry + (n / cols) * (ch0 + 4);
            // Hidden cards register no hits, but n still advances so later cards keep their grid
            // positions.
            if (inView(cy, ch0)) {
                MenuTheme.card(g, cx, cy, cw, ch0);
                MenuTheme.plate(g, cx + 5, cy + 5, 28, 28);
                drawIcon(g, warpIcon(wpr.str("cat")), cx + 5, cy + 5, 28, 28);
                // The server pill width is removed from the name width, and tab 1 reserves 18 px
                // more for the delete button.
                int pw2 = MenuTheme.pillAutoRight(g, cx + cw - 4, cy + 4, serverLabel(wpr.str("server")), M);
                Draw.text(g, MenuTheme.ellipsize(wpr.str("name"), cw - 38 - pw2 - 10 - (tab == 1 ? 18 : 0)), cx + 38, cy + 6, T);
                Draw.text(g, MenuTheme.ellipsize("par " + wpr.str("ownerName"), cw - 44), cx + 38, cy + 17, M);
                String lk = String.valueOf(wpr.num("likes")), vw = String.valueOf(wpr.num("views"));
                Icons.icon(g, "heart", cx + 38, cy + 28, 10); Draw.text(g, lk, cx + 38 + 11, cy + 29, M);
                int vx = cx + 38 + 11 + Draw.tw(lk) + 6;
                // largeur bornée : le compteur ne déborde pas sur [TP] ni sur les icônes
                Icons.icon(g, "eye", vx, cy + 28, 10); Draw.text(g, MenuTheme.ellipsize(vw, Math.max(12, cx + cw - 90 - vx - 11)), vx + 11, cy + 29, M);
                // From the right edge: TP at cw-44, favourite at cw-64, like at cw-84, each
                // sending its command with the warp id.
                btn(g, cx + cw - 44, cy + 24, 40, 16, "TP", 2, "PWARP_TP|" + wpr.str("id"));
                boolean fav = wpr.bool("fav");
                MenuTheme.iconBtn(g, cx + cw - 64, cy + 24, 16, "star", hit(cx + cw - 64, cy + 24, 16, 16, "PWARP_FAV|" + wpr.str("id")), fav);
                MenuTheme.iconBtn(g, cx + cw - 84, cy + 24, 16, "heart", hit(cx + cw - 84, cy + 24, 16, 16, "PWARP_LIKE|" + wpr.str("id")), false);
                // Only in tab 1, the delete button sits just left of the server pill.
                if (tab == 1) { int dx = cx + cw - 4 - pw2 - 18; MenuTheme.btn(g, dx, cy + 4, 14, 14, "\u00d7", hit(dx, cy + 4, 14, 14, "PWARP_DEL|" + wpr.str("id")), 3); }
            }
            n++;
        }
        int rows = (n + cols - 1) / cols;
        // An empty list still takes one row of height for reach.
        if (ws.isEmpty()) { MenuTheme.card(g, x, ry, w, 30); Draw.text(g, tab == 1 ? "Tu n'as pas encore de warp. Cr\u00e9e-en un ci-dessus !" : "Aucun warp trouv\u00e9.", x + 8, ry + 11, M); rows = 1; }
        reach(ry + rows * (ch0 + 4));
    }

    /** Icône de la catégorie d'un warp. */
    private static String warpIcon(String cat) {
        // Null and unlisted categories, including "autre", fall back to a compass.
        if (cat == null) return "minecraft:compass";
        return switch (cat) {
            case "boutique" -> "minecraft:emerald";
            case "soin" -> "cobblemon:healing_machine";
            case "deco" -> "minecraft:flower_pot";
            case "ferme" -> "minecraft:wheat";
            default -> "minecraft:compass";
        };
    }

    /**
     * "spawn" becomes "Spawn". Ids starting with "ressource" keep what follows the 9-character
     * prefix, so "ressource2" becomes "Ressource 2". Null or empty gives "?", and any other id is
     * shown as is.
     */
    private static String serverLabel(String s) {
        if ("spawn".equals(s)) return "Spawn";
        return s != null && s.startsWith("ressource") ? "Ressource " + s.substring(9) : (s == null || s.isEmpty() ? "?" : s);
    }

    // ----------------------------------------------------------------------------------------------
    // 5 — Hôtel des ventes (Acheter / Mes ventes / Historique / Mettre en vente)
    // ----------------------------------------------------------------------------------------------
    private void drawAuction(class_332 g, int x, int y, int w, int h, int tab) {
        // Tab 3 is the selling form and shares nothing with the listing grid below.
        if (tab == 3) { drawSell(g, x, y, w, h); return; }

        // barre de recherche + deux listes déroulantes
        int right = 204;
        hit(x, y, w - right, 16, "@focus:search");
        MenuTheme.field(g, x, y, w - right, 16, search, "Rechercher des Pok\u00e9mons, objets ou vendeurs\u2026", "search".equals(focus));
        MenuTheme.dropdown(g, x + w - right + 4, y, 96, 16, "all".equals(hdvType) ? "Toutes les annonces" : "item".equals(hdvType) ? "Objets" : "Pok\u00e9mon", hit(x + w - right + 4, y, 96, 16, "@hdvtype"));
        MenuTheme.dropdown(g, x + w - right + 104, y, 80, 16, "recent".equals(hdvSort) ? "Plus r\u00e9centes" : ("cheap".equals(hdvSort) ? "Moins ch\u00e8res" : "Plus ch\u00e8res"), hit(x + w - right + 104, y, 80, 16, "@hdvsort"));
        // Refresh sends only the search text. Type and sort are applied locally below.
        MenuTheme.iconBtn(g, x + w - 16, y, 16, "refresh", hit(x + w - 16, y, 16, 16, "@hdvapply"), false);
        int ry = y + 22;

        // annonces filtrées et triées localement
        List<JsonMini> all = new ArrayList<>(data.arr("listings"));
        // The copy is filtered and sorted, not the list from the snapshot. A listing counts as
        // Pokémon when its type is "poke" or its item starts with "poke:". The filter keeps
        // listings whose Pokémon status matches the selection, so "item" keeps all the others.
        if (!"all".equals(hdvType)) {
            List<JsonMini> f = new ArrayList<>();
            for (JsonMini l : all) {
                boolean isPoke = "poke".equals(l.str("type")) || l.str("item").startsWith("poke:");
                if ("poke".equals(hdvType) == isPoke) f.add(l);
            }
            all = f;
        }
        // List.sort is stable, so equal prices keep their received order, and "recent" keeps that
        // order as it is.
        if ("cheap".equals(hdvSort)) all.sort(java.util.Comparator.comparingLong(a -> a.lng("price")));
        else if ("dear".equals(hdvSort)) all.sort(java.util.Comparator.comparingLong((JsonMini a) -> a.lng("price")).reversed());

        // Four columns with 6 px gaps, cards 54 px tall.
        int cols = 4, gap = 6, cw = (w - gap * (cols - 1)) / cols, ch0 = 54, n = 0;
        for (JsonMini l : all) {
            int cx = x + (n % cols) * (cw + gap), cy = ry + (n / cols) * (ch0 + gap);
            if (!inView(cy, ch0)) { n++; continue; } // masquée → ni survol ni clic (évite une confirmation fantôme)
            // Tab 0 cards buy, tab 1 cards cancel, and tab 2 cards get no key, so history cards
            // register no hit.
            String key = tab == 0 ? "AUC_BUY|" + l.str("id") : tab == 1 ? "AUC_CANCEL|" + l.str("id") : null;
            boolean confirmed = key != null && confirm.equals(key);
            // Clicking sends @confirm:key. The first click arms it and a second click on the same
            // card sends the key.
            boolean over = key != null && hit(cx, cy, cw, ch0, "@confirm:" + key);
            if (over || confirmed) MenuTheme.cardHover(g, cx, cy, cw, ch0); else MenuTheme.card(g, cx, cy, cw, ch0);
            MenuTheme.plate(g, cx + 4, cy + 4, cw - 8, 32);
            // repli sur l'icône Pokémon quand l'annonce porte un Pokémon sans préfixe
            String item = l.str("item");
            if ("poke".equals(l.str("type")) && !item.startsWith("poke:")) item = "poke:" + item;
            drawIcon(g, item, cx + 5, cy + 4, 32, 32);
            int count = l.num("count");
            int taw = cw - 48;
            // A "×count " prefix appears only for counts above 1.
            String nm = MenuTheme.ellipsize((count > 1 ? "\u00d7" + count + " " : "") + l.str("name"), taw);
            Draw.text(g, nm, cx + 38 + (taw - Draw.tw(nm)) / 2, cy + 8, T);
            String price = MenuTheme.fmt(l.lng("price")) + " \u20bd";
            Draw.text(g, price, cx + cw - 8 - Draw.tw(price), cy + 24, G);
            if (confirmed) {
                Icons.gui(g, "pill_gold", cx + 4, cy + 40, cw - 8, 12);
                Draw.text(g, MenuTheme.ellipsize(tab == 0 ? "Confirmer l'achat ?" : "Confirmer l'annulation ?", cw - 12), cx + 8, cy + 42, G);
            } else {
                // In history, a non-empty buyer name replaces the seller, prefixed with an arrow.
                Draw.text(g, MenuTheme.ellipsize(tab == 2 && l.str("buyerName").length() > 0 ? "\u2192 " + l.str("buyerName") : l.str("sellerName"), cw - 24), cx + 6, cy + 42, M);
                MenuTheme.dot(g, cx + cw - 13, cy + 42, tab != 2);
            }
            n++;
        }
        int rows = (n + cols - 1) / cols;
        if (all.isEmpty()) { MenuTheme.card(g, x, ry, w, 30); Draw.text(g, tab == 0 ? "Aucune annonce pour le moment." : (tab == 1 ? "Tu n'as aucune vente en cours." : "Aucun historique."), x + 8, ry + 11, M); rows = 1; }
        reach(ry + rows * (ch0 + gap));
    }

    /** « Mettre en vente » : envoi direct de l'objet en main. */
    private void drawSell(class_332 g, int x, int y, int w, int h) {
        // Polled at most every 500 ms; held keeps the last result between polls.
        if (System.currentTimeMillis() - heldAt > 500) { held = Icons.heldItem(); heldAt = System.currentTimeMillis(); }
        MenuTheme.title(g, x, y + 2, "Mettre en vente", false);
        MenuTheme.pillAutoRight(g, x + w, y, "Solde : " + data.str("pd") + " \u20bd", G);

        int lw = 150; // panneau « objet en main »
        MenuTheme.card(g, x, y + 18, lw, h - 18);
        Draw.text(g, "Objet en main", x + 8, y + 26, M);
        MenuTheme.plate(g, x + 8, y + 38, lw - 16, 70);
        // The -1 limit keeps empty trailing parts. p[0] is drawn as the icon, p[1] is read as the
        // count and p[2] is the name. Fewer than three parts counts as no item.
        String[] p = held.isEmpty() ? new String[0] : held.split("\\|", -1);
        if (p.length >= 3) {
            drawIcon(g, p[0], x + 8 + (lw - 16 - 48) / 2, y + 49, 48, 48);
            // The "×count" suffix is added only when the count is above 1.
            String nm = MenuTheme.ellipsize(p[2] + (Integer.parseInt(p[1]) > 1 ? " \u00d7" + p[1] : ""), lw - 16);
            Draw.text(g, nm, x + (lw - Draw.tw(nm)) / 2, y + 114, T);
            Draw.text(g, MenuTheme.ellipsize(p[0], lw - 16), x + 8, y + 126, M);
        } else {
            center(g, "Tiens l'objet \u00e0 vendre", x + 8, y + 62, lw - 16, M);
            center(g, "dans ta main", x + 8, y + 73, lw - 16, M);
            center(g, "principale", x + 8, y + 84, lw - 16, M);
        }

        int ax = x + lw + 6, aw = w - lw - 6; // panneau « prix & durée » + résumé
        MenuTheme.card(g, ax, y + 18, aw, h - 18);
        Draw.text(g, "Prix de vente (\u20bd)", ax + 8, y + 26, T);
        btn(g, ax + 8, y + 38, 18, 18, "-", 1, "@price:-100");
        // Typing into this field is limited to digits and 9 characters by method_25400.
        hit(ax + 30, y + 38, aw - 76, 18, "@focus:price");
        MenuTheme.field(g, ax + 30, y + 38, aw - 76, 18, price, "1000", "price".equals(focus));
        btn(g, ax + aw - 42, y + 38, 18, 18, "+", 1, "@price:+100");
        Icons.icon(g, "coin", ax + aw - 20, y + 39, 16);
        int cx = ax + 8;
        // Chips are text width + 12 wide, 4 px apart. One is highlighted only when the price text
        // equals its value exactly, so "1000" matches and "01000" does not.
        for (long v : new long[]{500, 1000, 5000, 10000}) { // prix rapides
            String txt = MenuTheme.fmt(v); int tww = Draw.tw(txt) + 12;
            boolean on = price.equals(String.valueOf(v));
            boolean over = hit(cx, y + 62, tww, 14, "@price:=" + v);
            Icons.gui(g, on ? "pill_gold" : (over ? "btn_dark_hover" : "pill"), cx, y + 62, tww, 14);
            Draw.text(g, txt, cx + 6, y + 65, on ? G : T);
            cx += tww + 4;
        }
        Draw.text(g, "Dur\u00e9e de l'annonce", ax + 8, y + 84, T);
        // Chips are 50 px wide on a 56 px pitch; the one equal to hours is highlighted.
        int[] hs = {24, 48, 72};
        for (int i = 0; i < hs.length; i++) {
            int bx = ax + 8 + i * 56;
            boolean on = hours == hs[i];
            boolean over = hit(bx, y + 96, 50, 16, "@hours:" + hs[i]);
            Icons.gui(g, on ? "pill_gold" : (over ? "btn_dark_hover" : "pill"), bx, y + 96, 50, 16);
            Draw.text(g, hs[i] + " h", bx + (50 - Draw.tw(hs[i] + " h")) / 2, y + 100, on ? G : T);
        }
        // This local shadows the price field and holds its parsed value.
        long price = parsePrice();
        // The 5 % tax is rounded down. For example, 1999 gives a tax of 99 and 1900 received.
        long tax = price * 5 / 100;
        MenuTheme.statRow(g, ax + 8, y + 120, aw - 16, "Taxe HDV (5 %)", MenuTheme.fmt(tax) + " \u20bd", 0xFFF06A6A);
        MenuTheme.statRow(g, ax + 8, y + 137, aw - 16, "Tu recevras", MenuTheme.fmt(price - tax) + " \u20bd", 0xFF3DD68C);
        // Selling needs a parsed item and a price above 0. Otherwise the button has a null
        // command.
        boolean ok = p.length >= 3 && price > 0;
        btn(g, ax + 8, y + h - 30, aw - 16, 22, ok ? "Mettre en vente" : "Prends un objet en main", ok ? 2 : 1, ok ? "@sell" : null);
        reach(y + h);
    }

    /**
     * Keeps only the digits and caps the value at 999,999,999. An empty result or a failed parse
     * gives 0. For example, "12 500" gives 12500 and "abc" gives 0.
     */
    private long parsePrice() {
        try { String dig = price.replaceAll("[^0-9]", ""); return dig.isEmpty() ? 0 : Math.min(999_999_999L, Long.parseLong(dig)); }
        catch (Exception e) { return 0; }
    }

    // ----------------------------------------------------------------------------------------------
    // 6 — Boutique (offres · grades · pass · clés · boosts)
    // ----------------------------------------------------------------------------------------------

    /** Icône d'une offre (mappée depuis le champ {@code icon} serveur, ou dérivée du type/cible). */
    private static String offerIcon(JsonMini o) {
        // A non-empty icon from the offer wins. Otherwise the icon is derived from type and data.
        String ic = o.str("icon");
        if (!ic.isEmpty()) return ic;
        String type = o.str("type"), d = o.str("data");
        // Grade names are compared ignoring case, and unlisted grades fall back to the netherite
        // ingot.
        if ("grade".equals(type)) {
            if ("Dresseur".equalsIgnoreCase(d)) return "minecraft:emerald";
            if ("Explorateur".equalsIgnoreCase(d)) return "minecraft:diamond";
            if ("Maître".equalsIgnoreCase(d) || "Maitre".equalsIgnoreCase(d)) return "minecraft:amethyst_shard";
            if ("Champion".equalsIgnoreCase(d)) return "minecraft:netherite_ingot";
            if ("Divin".equalsIgnoreCase(d)) return "minecraft:nether_star";
            if ("Paradox".equalsIgnoreCase(d)) return "poke:roaring_moon";
            if ("Dynamax".equalsIgnoreCase(d)) return "poke:blastoise";
            if ("Fabuleux".equalsIgnoreCase(d)) return "poke:zeraora";
            if ("Fusion".equalsIgnoreCase(d)) return "poke:kyurem";
            if ("VIP".equalsIgnoreCase(d)) return "minecraft:gold_ingot";
            if ("MVP".equalsIgnoreCase(d)) return "minecraft:diamond";
            return "minecraft:netherite_ingot";
        }
        if ("key".equals(type)) return "rare".equals(d) ? "minecraft:nether_star" : "minecraft:tripwire_hook";
        // Takes the first whitespace-separated token and drops any namespace before ':'. For
        // example, "cobblemon:pikachu shiny" becomes "poke:pikachu".
        if ("poke".equals(type)) { String sp = d.split("\\s+")[0]; if (sp.contains(":")) sp = sp.substring(sp.indexOf(':') + 1); return "poke:" + sp; }
        // The first token containing ':' is used as the item id; with none, an ultra ball is
        // shown.
        if ("kitcmd".equals(type)) { for (String t : d.split("\\s+")) if (t.contains(":")) return t; return "cobblemon:ultra_ball"; }
        if ("pass".equals(type)) return "sprite:icons/archipass";
        return "minecraft:chest";
    }

    /** Boutique : sections d'offres empilées, colonne solde + bannière à droite. */
    private void drawShop(class_332 g, int x, int y, int w, int h, int tab) {
        // by adds scroll back, so the balance column and banner stay put while offers scroll.
        // Their hits are still clipped content hits.
        int bw = 108, cw = w - bw - 6, bx = x + cw + 6, by = y + scroll;
        Icons.gui(g, "inner", bx, by, bw - 18, 16);
        String solde = MenuTheme.ellipsize(MenuTheme.fmt(data.num("coins")), bw - 48);
        Draw.text(g, "Solde :", bx + 4, by + 4, T);
        Icons.icon(g, "coin", bx + bw - 34, by + 2, 12);
        Draw.text(g, solde, bx + bw - 36 - Draw.tw(solde), by + 4, COIN);
        btn(g, bx + bw - 16, by, 16, 16, "+", 0, "@url");
        Icons.gui(g, "banner", bx, by + 20, bw, h - 20);
        // A click on the banner opens section 8, tab 3.
        hit(bx, by + 20, bw, h - 20, "OPEN|8|3");

        // sections vides masquées
        List<JsonMini> offers = data.arr("offers");
        // secs and secTitles are parallel. Tab 0 shows all five sections, tabs 1 to 3 one each,
        // and any other tab shows boosts alone.
        String[] secs, secTitles;
        if (tab == 0) { secs = new String[]{"flash", "grades", "pass", "cles", "boosts"}; secTitles = new String[]{"Offres du moment", "Grades", "Pass", "Cl\u00e9s", "Boosts"}; }
        else if (tab == 1) { secs = new String[]{"grades"}; secTitles = new String[]{"Grades"}; }
        else if (tab == 2) { secs = new String[]{"cles"}; secTitles = new String[]{"Cl\u00e9s"}; }
        else if (tab == 3) { secs = new String[]{"pass"}; secTitles = new String[]{"Pass"}; }
        else { secs = new String[]{"boosts"}; secTitles = new String[]{"Boosts"}; }

        int ry = y;
        for (int si = 0; si < secs.length; si++) {
            String s = secs[si];
            List<JsonMini> items = new ArrayList<>();
            long minEnd = 0;
            for (JsonMini it : offers) {
                // An offer with a positive ends value goes to flash. Pass takes offers whose cat
                // or type is "pass", timed or not. Other sections take a matching cat only when
                // ends is 0 or less. A timed pass offer therefore appears in both flash and pass
                // on tab 0.
                boolean sameCat = "flash".equals(s) ? it.lng("ends") > 0
                        : ("pass".equals(s) ? ("pass".equals(it.str("cat")) || "pass".equals(it.str("type"))) : s.equals(it.str("cat")) && it.lng("ends") <= 0);
                if (!sameCat) continue;
                // minEnd keeps the earliest positive end among the section's offers.
                items.add(it); long e = it.lng("ends"); if (e > 0 && (minEnd == 0 || e < minEnd)) minEnd = e;
            }
            if (items.isEmpty()) continue;
            MenuTheme.title(g, x + 2, ry + 3, secTitles[si], true);
            // The countdown pill shows time to the earliest end, in seconds, never below zero.
            if (minEnd > 0) MenuTheme.pillAutoRight(g, x + cw - 2, ry, fmtClock(Math.max(0, (minEnd - System.currentTimeMillis()) / 1000)), T);
            ry += 16;
            boolean grades = "grades".equals(s);
            // Grades use 2 columns of 128 px cards and other sections use 4 columns of 68 px
            // cards, all with 5 px gaps.
            int cols = grades ? 2 : 4, gap = 5;
            int pcw = (cw - gap * (cols - 1)) / cols;
            int ch0 = grades ? 128 : 68;
            int n = 0; // compte aussi les cartes masquées
            for (JsonMini it : items) {
                // n is counted before the visibility test, so hidden cards still hold their grid
                // slots.
                int cx = x + (n % cols) * (pcw + gap), cy = ry + (n / cols) * (ch0 + gap); n++;
                if (!inView(cy, ch0)) continue;
                String key = "SHOP_BUY|" + it.str("id");
                boolean confirmed = confirm.equals(key), owned = it.bool("owned");
                // Owned offers register no hit and cannot be bought again.
                boolean over = !owned && hit(cx, cy, pcw, ch0, "@confirm:" + key);
                if (over || confirmed) MenuTheme.cardHover(g, cx, cy, pcw, ch0); else MenuTheme.card(g, cx, cy, pcw, ch0);
                int ph = grades ? 96 : 36;
                MenuTheme.plate(g, cx + 3, cy + 3, pcw - 6, ph);
                drawIcon(g, offerIcon(it), cx + 3, cy + 3, pcw - 6, ph);
                String lab = MenuTheme.ellipsize(it.str("label"), pcw - 6);
                Draw.text(g, lab, cx + (pcw - Draw.tw(lab)) / 2, cy + ph + 6, T);
                int py = cy + ch0 - 14;
                if (confirmed) { Icons.gui(g, "pill_gold", cx + 4, py, pcw - 8, 12); String cs = "Confirmer ?"; Draw.text(g, cs, cx + (pcw - Draw.tw(cs)) / 2, py + 2, G); }
                else if (owned) MenuTheme.pinkPill(g, cx + 4, py, pcw - 8, 12, "D\u00e9j\u00e0 d\u00e9bloqu\u00e9");
                else MenuTheme.coinRight(g, cx + pcw - 4, py + 2, MenuTheme.fmt(it.lng("price")));
            }
            // At least one row is reserved per drawn section.
            int rows = Math.max(1, (items.size() + cols - 1) / cols);
            ry += rows * (ch0 + gap) + 6;
        }
        // ry still equal to y means every section was empty.
        if (ry == y) { MenuTheme.card(g, x, ry, cw, 30); Draw.text(g, "Aucune offre dans cette cat\u00e9gorie.", x + 8, ry + 11, M); ry += 34; }
        reach(ry);
    }

    /**
     * The text is shortened to w - 6 and centred, but never starts closer than 3 px to the left
     * edge.
     */
    private static void center(class_332 g, String text, int x, int y, int w, int color) {
        String s = MenuTheme.ellipsize(text, w - 6);
        Draw.text(g, s, x + Math.max(3, (w - Draw.tw(s)) / 2), y, color);
    }

    // ----------------------------------------------------------------------------------------------
    // 7 — Ranked (Solo / Double)
    // ----------------------------------------------------------------------------------------------
    private void drawModeToggle(class_332 g) {
        // Sits in the tab row at the panel's right edge, outside the content clip, with Solo 64 px
        // left of Double. The active mode is drawn with mode 0 and the other with mode 1.
        int y = MenuTheme.PY - 16 + 4, right = MenuTheme.MX + MenuTheme.MW - 12;
        MenuTheme.btn(g, right - 60, y, 60, 14, "Double", hitAbs(right - 60, y, 60, 14, "@mode:1"), rankedMode == 1 ? 0 : 1);
        MenuTheme.btn(g, right - 124, y, 60, 14, "Solo", hitAbs(right - 124, y, 60, 14, "@mode:0"), rankedMode == 0 ? 0 : 1);
    }

    private void drawRanked(class_332 g, int x, int y, int w, int h, int tab) {
        // Switching mode only changes which object is read here and which queue command is sent;
        // the board and rewards lists are the same for both.
        JsonMini r = data.obj(rankedMode == 1 ? "double" : "solo");
        long ends = data.lng("seasonEnds");
        long remain = Math.max(0, (ends - System.currentTimeMillis()) / 1000L);

        if (tab == 1) { // Classement
            MenuTheme.title(g, x, y + 2, "Classement", false);
            MenuTheme.pillAutoRight(g, x + w, y, "Fin dans " + fmtSec(remain), T);
            int ry = y + 18; List<JsonMini> rows = data.arr("board");
            Draw.text(g, "Position", x + 8, ry, M);
            Draw.text(g, "Dresseur", x + 60, ry, M);
            Draw.text(g, "Elo", x + w - 120, ry, M);
            Draw.text(g, "Rang", x + w - 70, ry, M);
            ry += 12;
            for (JsonMini row : rows) {
                if (inView(ry, 16)) boardRow(g, x, ry, w, row);
                ry += 18;
            }
            if (rows.isEmpty()) { Draw.text(g, "Aucun joueur class\u00e9 pour l'instant.", x + 8, ry + 4, M); ry += 20; }
            reach(ry); return;
        }
        if (tab == 2) { // Récompenses
            MenuTheme.title(g, x, y + 2, "R\u00e9compenses de saison", false);
            int ry = y + 18;
            for (JsonMini o : data.arr("rewards")) {
                MenuTheme.card(g, x, ry, w, 26);
                Icons.icon(g, "star", x + 6, ry + 5);
                Draw.text(g, o.str("rank"), x + 26, ry + 9, G);
                Draw.text(g, o.str("reward"), x + 110, ry + 9, T);
                ry += 30;
            }
            reach(ry); return;
        }

        // Aperçu (deux colonnes)
        int cw = (w - 8) / 2;
        Draw.text(g, "Ranked", x, y + 4, T);
        String season = "Saison " + seasonKey(ends);
        // The timer pill is drawn first so its returned width places the season pill to its left.
        int sw = MenuTheme.pillAutoRight(g, x + w, y + 1, fmtSec(remain), T);
        MenuTheme.pillAutoRight(g, x + w - sw - 4, y + 1, season, T);

        int cy = y + 20;
        // colonne gauche
        MenuTheme.card(g, x, cy, cw, 120);
        Icons.gui(g, "inner", x + 6, cy + 6, cw - 12, 18);
        Icons.icon(g, "ranked", x + 9, cy + 7);
        Draw.text(g, data.str("name"), x + 28, cy + 11, T);
        Draw.text(g, "\u2014", x + cw - 16, cy + 11, M);
        MenuTheme.statRow(g, x + 6, cy + 28, cw - 12, "Rang", r.str("rank").isEmpty() ? "Non class\u00e9" : r.str("rank"), G);
        // An Elo of 0 is shown and used as 1000.
        int elo = r.num("elo") == 0 ? 1000 : r.num("elo");
        MenuTheme.statRow(g, x + 6, cy + 45, cw - 12, "Elo", String.valueOf(elo), T);
        // The next tier is the first threshold above elo, and the bar fills from the previous
        // threshold (0 for the first) to it. For example, elo 1400 gives Platine at 1500, a bar of
        // 0.5 and 100 required. From 2000 up no threshold matches and the bar is full.
        int[] thresh = {1100, 1300, 1500, 1700, 2000};
        String[] tiers = {"Argent", "Or", "Platine", "Diamant", "Ma\u00eetre"};
        int next = 2000, after = 0; String nextName = "Ma\u00eetre";
        for (int i = 0; i < thresh.length; i++) if (elo < thresh[i]) { next = thresh[i]; nextName = tiers[i]; after = i == 0 ? 0 : thresh[i - 1]; break; }
        String need = "Elo requis : " + Math.max(0, next - elo);
        Draw.text(g, need, x + cw - 6 - Draw.tw(need), cy + 66, M);
        MenuTheme.bar(g, x + 6, cy + 78, cw - 12, 16, elo >= 2000 ? 1f : (float) (elo - after) / (next - after), true);
        Draw.text(g, "Prochain rang", x + cw / 2 - Draw.tw("Prochain rang") - 4, cy + 100, T);
        Icons.icon(g, "star", x + cw / 2 + 1, cy + 97, 10);
        Draw.text(g, nextName, x + cw / 2 + 13, cy + 100, 0xFF8E24AA);

        MenuTheme.pill(g, x, cy + 126, cw / 2 - 2, 16, rankedMode == 1 ? "Mode Double" : "Mode Solo", T);
        MenuTheme.pill(g, x + cw / 2 + 2, cy + 126, cw / 2 - 2, 16, data.num("matches") + " combats en cours", T);
        boolean queued = data.bool("queued");
        Draw.text(g, queued ? "Recherche d'un adversaire\u2026" : "Pr\u00eat \u00e0 combattre", x, cy + 150, T);
        // While queued, the clock is built from the current time in seconds modulo 3600, so it
        // runs up to 00:59:59 and wraps.
        Draw.text(g, queued ? fmtClock(System.currentTimeMillis() / 1000 % 3600) : "00:00:00", x + cw - Draw.tw(queued ? fmtClock(System.currentTimeMillis() / 1000 % 3600) : "00:00:00"), cy + 150, T);
        btn(g, x, cy + 162, cw, 26, queued ? "Quitter la file" : "Lancer un match", queued ? 3 : 2, queued ? "RANK_LEAVE" : "RANK_QUEUE|" + (rankedMode == 1 ? "double" : "solo"));

        // colonne droite : stats de saison + 3 meilleurs
        int rx = x + cw + 8;
        MenuTheme.card(g, rx, cy, cw, 120);
        int wins = r.num("wins"), losses = r.num("losses"), total = wins + losses;
        MenuTheme.statRow(g, rx + 6, cy + 6, cw - 12, "Victoires", String.valueOf(wins), 0xFF3DD68C);
        MenuTheme.statRow(g, rx + 6, cy + 23, cw - 12, "D\u00e9faites", String.valueOf(losses), 0xFFF06A6A);
        // Integer percent. For example, 7 wins and 3 losses give 70 %; with no games a dash is
        // shown.
        MenuTheme.statRow(g, rx + 6, cy + 40, cw - 12, "Winrate", total == 0 ? "\u2014" : (wins * 100 / total) + " %", T);
        MenuTheme.statRow(g, rx + 6, cy + 57, cw - 12, "Combats effectu\u00e9s", String.valueOf(total), T);
        MenuTheme.statRow(g, rx + 6, cy + 82, cw - 12, "Meilleure s\u00e9rie", r.num("best") == 0 ? "\u2014" : String.valueOf(r.num("best")), T);
        // The peak shown is never below the current Elo.
        MenuTheme.statRow(g, rx + 6, cy + 99, cw - 12, "Pic de saison", String.valueOf(Math.max(elo, r.num("peak"))), T);

        MenuTheme.card(g, rx, cy + 126, cw, 62);
        Draw.text(g, "Pos.", rx + 6, cy + 131, M);
        Draw.text(g, "Dresseur", rx + 40, cy + 131, M);
        Draw.text(g, "Elo", rx + cw - 30, cy + 131, M);
        int ry = cy + 141;
        List<JsonMini> top = data.arr("board");
        // At most the first three board entries are shown, in their received order.
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            JsonMini t = top.get(i);
            Icons.gui(g, "pill", rx + 4, ry, 30, 13); Draw.text(g, "#" + t.num("pos"), rx + 8, ry + 3, T);
            Icons.gui(g, "pill", rx + 36, ry, cw - 78, 13); Draw.text(g, MenuTheme.ellipsize(t.str("name"), cw - 90), rx + 40, ry + 3, T);
            Icons.gui(g, "pill", rx + cw - 40, ry, 36, 13); Draw.text(g, String.valueOf(t.num("elo")), rx + cw - 36, ry + 3, T);
            ry += 15;
        }
        if (top.isEmpty()) Draw.text(g, "Aucun class\u00e9", rx + 6, ry + 3, M);
        reach(Math.max(cy + 190, cy + 164));
    }

    /**
     * Column offsets line up with the header labels drawn by drawRanked tab 1.
     */
    private void boardRow(class_332 g, int x, int y, int w, JsonMini r) {
        Icons.gui(g, "pill", x, y, 44, 14);
        Draw.text(g, "#" + r.num("pos"), x + 6, y + 3, T);
        Icons.gui(g, "pill", x + 48, y, w - 180, 14);
        Icons.icon(g, "ranked", x + 52, y + 1, 12);
        Draw.text(g, MenuTheme.ellipsize(r.str("name"), w - 200), x + 66, y + 3, T);
        Icons.gui(g, "pill", x + w - 128, y, 50, 14);
        Draw.text(g, String.valueOf(r.num("elo")), x + w - 122, y + 3, T);
        Icons.gui(g, "pill", x + w - 74, y, 74, 14);
        Draw.text(g, MenuTheme.ellipsize(r.str("rank"), 66), x + w - 68, y + 3, G);
    }

    /**
     * Subtracts one day (86,400,000 ms) from the season end, converts it to the Europe/Paris zone
     * and formats year and two-digit month. An end at the first instant of a month therefore names
     * the previous month. Any failure gives an empty string.
     */
    private static String seasonKey(long seasonEndMs) {
        try {
            java.time.ZonedDateTime z = java.time.Instant.ofEpochMilli(Math.max(0, seasonEndMs - 86400000L))
                    .atZone(java.time.ZoneId.of("Europe/Paris"));
            return z.getYear() + "-" + String.format("%02d", z.getMonthValue());
        } catch (Throwable t) { return ""; }
    }

    // ----------------------------------------------------------------------------------------------
    // 8 — Battle Pass (Aperçu · Tous les paliers · Comment gagner de l'XP · Premium)
    // ----------------------------------------------------------------------------------------------
    private void drawPass(class_332 g, int x, int y, int w, int h, int tab) {
        JsonMini p = data.obj("pass");
        boolean prem = p.bool("premium");
        // maxTier is at least 1, which keeps the tier loops and the offset clamp well defined.
        int tier = p.num("tier"), maxTier = Math.max(1, p.num("maxTier"));
        long remain = Math.max(0, (p.lng("ends") - System.currentTimeMillis()) / 1000L);
        // Reward lists are indexed by tier - 1. The claimed lists hold tier numbers as strings.
        List<String> free = p.strs("freeRewards"), pr = p.strs("premRewards"), cf = p.strs("claimedFree"), cp = p.strs("claimedPrem");

        if (tab == 3) { // Premium : bannière + avantages + achat
            MenuTheme.title(g, x, y + 2, "Battle Pass Premium", false);
            MenuTheme.pillAutoRight(g, x + w, y, "Solde : " + MenuTheme.fmt(data.num("coins")) + " coins", G);
            int bw = 110;
            Icons.gui(g, "banner", x, y + 18, bw, h - 18);
            center(g, "BATTLE PASS", x, y + 30, bw, T);
            center(g, "PREMIUM", x, y + 41, bw, T);
            Icons.icon(g, "archipass", x + bw / 2 - 16, y + 60, 32);
            center(g, p.str("season").replace("Saison ", ""), x, y + 100, bw, T);

            int px = x + bw + 6, pw = w - bw - 6;
            MenuTheme.card(g, px, y + 18, pw, h - 18);
            String[] bens = {"+25 % d'XP Battle Pass sur les activit\u00e9s", "Voie premium : 100 r\u00e9compenses",
                    "Prestige aux niveaux 25, 50, 75 et 100", "Shiny Fossil (75) et Cristal Shiny (100)",
                    "1 000 coins, ou +20 niveaux pour 2 000"};
            int by2 = y + 26;
            for (String b : bens) {
                Icons.icon(g, "check", px + 8, by2 - 2, 12);
                Draw.text(g, MenuTheme.ellipsize(b, pw - 30), px + 24, by2, T);
                by2 += 13;
            }
            MenuTheme.statRow(g, px + 8, by2 + 4, pw - 16, "Statut", prem ? "Premium actif \u2605" : "Gratuit", prem ? G : M);
            int plusPrice = Math.max(1, p.num("premiumPlusPrice")), plusTiers = Math.max(1, p.num("premiumPlusTiers"));
            // Shown only to non-premium players, and it goes through the two-click confirmation.
            if (!prem) btn(g, px + 8, y + h - 66, pw - 16, 18, "Premium \u2014 " + p.num("premiumPrice") + " coins", 0, "@confirm:PASS_BUY|");
            else Draw.text(g, "Merci pour ton soutien !", px + 8, y + h - 78, G);
            // Shown while tiers remain; its key carries the tier count after PASS_BUY|.
            if (tier < maxTier) btn(g, px + 8, y + h - 44, pw - 16, 18, "Premium + " + plusTiers + " niveaux \u2014 " + plusPrice + " coins", 0, "@confirm:PASS_BUY|" + plusTiers);
            if (confirm.startsWith("PASS_BUY")) Draw.text(g, "Clique \u00e0 nouveau pour confirmer l'achat.", px + 8, y + h - 90, G);
            btn(g, px + 8, y + h - 22, pw - 16, 16, "Acheter sur le site", 1, "@url");
            reach(y + h); return;
        }

        if (tab == 2) { // Comment gagner de l'XP
            MenuTheme.title(g, x, y + 2, "Battle Pass", false);
            MenuTheme.pillAutoRight(g, x + w, y, prem ? "+25 % XP Premium" : "Piste gratuite", prem ? G : M);
            String[][] sources = {
                    {"cobblemon:poke_ball", "Capturer un Pok\u00e9mon", "+15 XP"},
                    {"sprite:icons/sword", "Vaincre un Pok\u00e9mon sauvage", "+10 XP"},
                    {"sprite:icons/ranked", "Victoire dresseur / joueur", "+20 / +25 XP"},
                    {"minecraft:fishing_rod", "P\u00eacher un Pok\u00e9mon", "+12 XP"},
                    {"minecraft:turtle_egg", "Faire \u00e9clore un \u0153uf", "+30 XP"},
                    {"sprite:icons/ranked", "Victoire ranked", "+40 XP"},
                    {"sprite:icons/quests", "Terminer une qu\u00eate", "XP de la qu\u00eate"}
            };
            int ry = y + 18;
            for (String[] s : sources) {
                MenuTheme.card(g, x, ry, w, 24);
                MenuTheme.plate(g, x + 4, ry + 4, 16, 16);
                drawIcon(g, s[0], x + 4, ry + 4, 16, 16);
                Draw.text(g, s[1], x + 26, ry + 8, T);
                Draw.text(g, s[2], x + w - 8 - Draw.tw(s[2]), ry + 8, G);
                ry += 27;
            }
            reach(ry); return;
        }

        if (tab == 1) { // Tous les paliers
            MenuTheme.title(g, x, y + 2, "Toutes les r\u00e9compenses", false);
            MenuTheme.pillAutoRight(g, x + w, y, "Palier " + tier + " / " + maxTier, G);
            int ry = y + 18;
            Draw.text(g, "Palier", x + 6, ry, M);
            Draw.text(g, "Gratuit", x + 50, ry, M);
            Draw.text(g, "Premium \u2605", x + w / 2 + 20, ry, M);
            ry += 12;
            // Every tier from 1 to maxTier takes 18 px. Tiers out of view skip drawing but still
            // advance ry.
            for (int t = 1; t <= maxTier; t++) {
                if (inView(ry, 16)) rewardRow(g, x, ry, w, t, tier, prem, free, pr, cf, cp);
                ry += 18;
            }
            reach(ry); return;
        }

        // Aperçu
        int timerW = MenuTheme.pillAutoRight(g, x + w, y, "Fin dans " + fmtSec(remain), T);
        // Pills are chained right to left, each placed after the widths returned by the ones to
        // its right. The season title is shortened to fit what is left.
        int tierW = MenuTheme.pillAutoRight(g, x + w - timerW - 4, y, "Palier " + tier + " / " + maxTier, G);
        int premW = prem ? (MenuTheme.pillAutoRight(g, x + w - timerW - tierW - 8, y, "\u2605 Premium", G) + 4) : 0;
        MenuTheme.title(g, x, y + 3, MenuTheme.ellipsize(p.str("season"), w - timerW - tierW - premW - 30), false);
        long xp = p.lng("xp"), per = Math.max(1, p.lng("xpPerTier"));
        // Progress inside the current tier is xp modulo xpPerTier. For example, xp 2350 with 1000
        // per tier gives 350 / 1000. At the top tier the bar is full.
        float frac = tier >= maxTier ? 1f : (float) (xp % per) / per;
        String next = "Progression vers le niveau " + Math.min(maxTier, tier + 1);
        Draw.text(g, next, x, y + 20, M);
        String num = xp % per + " / " + per + " XP";
        Draw.text(g, num, x + w - Draw.tw(num), y + 20, M);
        MenuTheme.bar(g, x, y + 30, w, 8, frac, false);

        // Cards are 64 px wide in the width left after 40 px for the arrows. For example, w 420
        // gives vis = 380 / 64 = 5.
        int ty = y + 46, cw = 64, vis = (w - 40) / cw;
        if (passOffset < 0) passOffset = 0;
        // Bounds the offset that @pass moves freely. For example, maxTier 100 and vis 5 allow at
        // most 95; fewer tiers than vis forces 0.
        if (passOffset > maxTier - vis) passOffset = Math.max(0, maxTier - vis);
        btn(g, x, ty + 60, 16, 40, "\u2039", 1, "@pass:-1");
        btn(g, x + w - 16, ty + 60, 16, 40, "\u203a", 1, "@pass:+1");
        // libellés en colonne fixe, à gauche de la bande de cartes
        Draw.text(g, "Gratuit", x + 20, ty + 22, M);
        Draw.text(g, "Premium", x + 20, ty + 92, prem ? G : M);
        // Centres the strip. For example, w 420 with 5 cards leaves (380 - 320) / 2 = 30, so x0 =
        // x + 50.
        int x0 = x + 20 + (w - 40 - vis * cw) / 2;
        for (int i = 0; i < vis; i++) {
            int t = passOffset + i + 1;
            if (t > maxTier) break;
            int cx = x0 + i * cw;
            boolean got = tier >= t;
            // Reached tiers use the gold pill, the next tier uses the dark button and the rest use
            // the plain pill.
            Icons.gui(g, got ? "pill_gold" : (t == tier + 1 ? "btn_dark" : "pill"), cx + 8, ty, cw - 16, 14);
            String tn = String.valueOf(t);
            Draw.text(g, tn, cx + (cw - Draw.tw(tn)) / 2, ty + 3, got ? G : T);
            tierCard(g, cx + 2, ty + 32, cw - 4, t, got, false, true, free, cf);
            // The free track is never locked. The premium track is locked unless the pass is
            // premium.
            tierCard(g, cx + 2, ty + 102, cw - 4, t, got, !prem, false, pr, cp);
        }
        reach(ty + 168);
    }

    /**
     * Claimable only when the tier is reached, the track is unlocked and the tier number is not in
     * claimed. The command ends in 0 for the free track and 1 for premium.
     */
    private void tierCard(class_332 g, int x, int y, int w, int t, boolean reached, boolean locked, boolean free, List<String> rewards, List<String> claimed) {
        int h = 64;
        boolean gotIt = claimed.contains(String.valueOf(t));
        boolean canClaim = reached && !locked && !gotIt;
        boolean over = canClaim && hit(x, y, w, h, "PASS_CLAIM|" + t + "|" + (free ? 0 : 1));
        if (over) MenuTheme.cardHover(g, x, y, w, h); else MenuTheme.card(g, x, y, w, h);
        MenuTheme.plate(g, x + 4, y + 4, w - 8, 26);
        // A tier past the end of the reward list shows "—" and a default icon.
        String rew = t - 1 < rewards.size() ? rewards.get(t - 1) : "";
        String icon = rewardIcon(rew, t, free);
        if (locked) Icons.icon(g, "lock", x + w / 2 - 8, y + 9); else drawIcon(g, icon, x + 4, y + 4, w - 8, 26);
        String lab = MenuTheme.ellipsize(rew.isEmpty() ? "—" : rew, w - 6);
        Draw.text(g, lab, x + (w - Draw.tw(lab)) / 2, y + 33, locked ? M : T);
        if (gotIt) { Icons.gui(g, "pill", x + 4, y + h - 18, w - 8, 14); Icons.icon(g, "check", x + w / 2 - 6, y + h - 17, 12); }
        else if (canClaim) MenuTheme.btn(g, x + 4, y + h - 18, w - 8, 14, "R\u00e9clamer", over, 2);
        else if (locked) MenuTheme.pill(g, x + 4, y + h - 18, w - 8, 14, "Premium", M);
        else MenuTheme.pill(g, x + 4, y + h - 18, w - 8, 14, "Bloqu\u00e9", M);
    }

    /**
     * Order matters. "tag" is tested first, and "ultra" before "ball", so "Ultra Ball" maps to the
     * ultra ball. Text matching nothing falls back to a sprite chosen by track.
     */
    private static String rewardIcon(String reward, int tier, boolean free) {
        String r = reward == null ? "" : reward.toLowerCase();
        if (r.contains("tag")) return "sprite:icons/star";
        if (r.contains("coin")) return "sprite:icons/coin";
        if (r.contains("ultra")) return "cobblemon:ultra_ball";
        if (r.contains("ball")) return "cobblemon:poke_ball";
        if (r.contains("₽") || r.contains("dollar")) return "minecraft:gold_nugget";
        return free ? "sprite:icons/shop" : "sprite:icons/archipass";
    }

    // ligne de la liste « Tous les paliers »
    private void rewardRow(class_332 g, int x, int y, int w, int t, int tier, boolean prem, List<String> free, List<String> pr, List<String> cf, List<String> cp) {
        // A 40 px tier cell, then two halves of (w - 48) / 2 for free and premium. For example, w
        // 400 gives 176 px each, with premium at x+224.
        boolean got = tier >= t;
        Icons.gui(g, got ? "pill_gold" : "pill", x, y, 40, 14);
        Draw.text(g, String.valueOf(t), x + 20 - Draw.tw(String.valueOf(t)) / 2, y + 3, got ? G : M);
        int half = (w - 48) / 2;
        String fr = t - 1 < free.size() ? free.get(t - 1) : "", ps = t - 1 < pr.size() ? pr.get(t - 1) : "";
        rewardCell(g, x + 44, y, half, t, fr, got, cf.contains(String.valueOf(t)), false, true);
        rewardCell(g, x + 48 + half, y, half, t, ps, got, cp.contains(String.valueOf(t)), !prem, false);
    }

    /**
     * The label leaves 70 px for the right-hand marker. Claimed wins over locked and locked over
     * reached; an unreached, unlocked cell shows nothing on the right.
     */
    private void rewardCell(class_332 g, int x, int y, int w, int t, String label, boolean reached, boolean claimed, boolean locked, boolean free) {
        Icons.gui(g, "inner", x, y, w, 14);
        Draw.text(g, MenuTheme.ellipsize(label, w - 70), x + 6, y + 3, locked ? M : T);
        if (claimed) Icons.icon(g, "check", x + w - 16, y + 1, 12);
        else if (locked) Icons.icon(g, "lock", x + w - 16, y + 1, 12);
        else if (reached) MenuTheme.btn(g, x + w - 58, y + 1, 56, 12, "R\u00e9clamer", hit(x + w - 58, y + 1, 56, 12, "PASS_CLAIM|" + t + "|" + (free ? 0 : 1)), 2);
    }

    // ----------------------------------------------------------------------------------------------
    // Interaction
    // ----------------------------------------------------------------------------------------------
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Other buttons skip the hit list and go straight to super.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return super.method_25402(mx, my, button);
        // les rendus travaillent en coordonnées logiques : on ramène la souris au même espace
        double lmx = mx / MenuTheme.S, lmy = my / MenuTheme.S;
        boolean inContent = Draw.hit(lmx, lmy, MenuTheme.CX, MenuTheme.CY, MenuTheme.CW, MenuTheme.CH);
        // Newest entries are tested first, and the first box containing the point runs and
        // consumes the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            // Clipped boxes are ignored when the click falls outside the content viewport.
            if (h.clip() && !inContent) continue;
            if (Draw.hit(lmx, lmy, h.x(), h.y(), h.w(), h.h())) { run(h.cmd()); return true; }
        }
        // A click that hits nothing clears focus before the default handling.
        focus = "";
        return super.method_25402(mx, my, button);
    }

    private void run(String cmd) {
        if (cmd == null) return;
        if (cmd.startsWith("@")) {
            focus = "";
            if (cmd.startsWith("@focus:")) { focus = cmd.substring(7); return; }
            // Opens the snapshot's site value, or a built-in address when it is empty.
            if ("@url".equals(cmd)) { MenuClient.openUrl(data.str("site").isEmpty() ? "https://terre-lointaine.example/boutique" : data.str("site")); return; }
            if (cmd.startsWith("@confirm:")) {
                String key = cmd.substring(9);
                // A second click on the same key sends it and disarms. A different key replaces
                // the armed one and restarts the 6 s window. For example, clicking AUC_BUY|5 and
                // then AUC_BUY|7 arms only 7.
                if (confirm.equals(key)) { confirm = ""; MenuClient.send(key); }
                else { confirm = key; confirmAt = System.currentTimeMillis(); }
                return;
            }
            if (cmd.startsWith("@mode:")) { rankedMode = "1".equals(cmd.substring(6)) ? 1 : 0; return; }
            // Each arrow moves four tiers; drawPass clamps the result.
            if (cmd.startsWith("@pass:")) { passOffset += "+1".equals(cmd.substring(6)) ? 4 : -4; return; }
            if (cmd.startsWith("@hours:")) { hours = Integer.parseInt(cmd.substring(7)); return; }
            if (cmd.startsWith("@price:")) {
                String a = cmd.substring(7);
                long p = parsePrice();
                // "=v" sets, "+v" adds, and "-v" subtracts without going below 0. For example, 950
                // with -100 gives 850.
                long np = a.startsWith("=") ? Long.parseLong(a.substring(1)) : (a.startsWith("+") ? p + Long.parseLong(a.substring(1)) : Math.max(0, p - Long.parseLong(a.substring(1))));
                price = String.valueOf(np); return;
            }
            // The command carries only the parsed price and the chosen hours, and nothing is sent
            // when the price is 0.
            if ("@sell".equals(cmd)) { long pv = parsePrice(); if (pv > 0) MenuClient.send("AUC_SELL|" + pv + "|" + hours); return; }
            // Cycles the local type filter; nothing is sent.
            if ("@hdvtype".equals(cmd)) { hdvType = "all".equals(hdvType) ? "item" : ("item".equals(hdvType) ? "poke" : "all"); return; }
            if ("@hdvsort".equals(cmd)) { hdvSort = "recent".equals(hdvSort) ? "cheap" : ("cheap".equals(hdvSort) ? "dear" : "recent"); return; }
            if ("@hdvapply".equals(cmd)) {
                MenuClient.send("AUC_SEARCH|" + search);
                return;
            }
            // Advancing past the last entry wraps to the first, and the new filter is sent at
            // once.
            if ("@warpcat".equals(cmd)) { warpCat = WARP_CATS[(idx(WARP_CATS, warpCat) + 1) % WARP_CATS.length]; applyWarps(); return; }
            if ("@warpsort".equals(cmd)) { warpSort = WARP_SORTS[(idx(WARP_SORTS, warpSort) + 1) % WARP_SORTS.length]; applyWarps(); return; }
            if ("@warpapply".equals(cmd)) { applyWarps(); return; }
            if ("@warpcreate".equals(cmd)) {
                String n = warpName.trim();
                // An empty name sends nothing and moves focus to the name field.
                if (n.isEmpty()) { focus = "warp"; return; }
                // catégorie du filtre ; « tous » => autre par défaut
                String cat = "tous".equals(warpCat) ? "autre" : warpCat;
                // '|' becomes a space because it separates the fields. "tous" is sent as "autre",
                // and the command ends with an empty last field.
                MenuClient.send("PWARP_CREATE|" + n.replace('|', ' ') + "|" + cat + "|");
                warpName = ""; return;
            }
            if ("@guilddocreate".equals(cmd)) {
                String n = guildName.trim();
                // The trimmed name must be 3 to 20 characters, or focus returns to the field.
                if (n.length() < 3 || n.length() > 20) { focus = "guild"; return; }
                MenuClient.send("GUILD_CREATE|" + n.replace('|', ' ')); guildName = ""; focus = ""; return;
            }
            if ("@guilddoinvite".equals(cmd)) {
                String n = inviteName.trim(); if (n.isEmpty()) { focus = "invite"; return; }
                MenuClient.send("GUILD_INVITE|" + n.replace('|', ' ')); inviteName = ""; focus = ""; return;
            }
            // Skips the 11 characters of "@guildpick|".
            if (cmd.startsWith("@guildpick|")) { inviteName = cmd.substring(11); focus = "invite"; return; }
            return;
        }
        // commande serveur ; l'affichage des moyens d'exp garde la saisie en cours
        if (cmd.startsWith("TAB|") && cmd.contains("|means")) { /* état local */ }
        else focus = "";
        // Sent as is; focus was cleared just before unless the command is a TAB| one containing
        // |means.
        MenuClient.send(cmd);
    }

    /** Envoie la requête de warps selon les catégories/tri choisis (sous-onglet courant). */
    private void applyWarps() {
        // Sends category, search with '|' replaced by a space, sort and the snapshot's tab number.
        MenuClient.send("PWARP_FILTER|" + warpCat + "|" + search.replace('|', ' ') + "|" + warpSort + "|" + data.num("tab"));
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Scrolls only while the pointer is over the content viewport. Each wheel unit moves 14
        // logical px, so v = 1 moves the content up by 14.
        if (Draw.hit(mx / MenuTheme.S, my / MenuTheme.S, MenuTheme.CX, MenuTheme.CY, MenuTheme.CW, MenuTheme.CH)) {
            scroll = clamp(scroll - (int) (v * 14), 0, Math.max(0, maxScroll));
            return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // While a field has focus every key is consumed, so the E and J shortcuts below cannot
        // fire while typing.
        if (!focus.isEmpty()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { focus = ""; return true; }
            if (key == GLFW.GLFW_KEY_BACKSPACE) { String cur = current(); if (!cur.isEmpty()) setCurrent(cur.substring(0, cur.length() - 1)); return true; }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // In the search field, Enter sends only in section 5 (auctions) or section 4
                // (warps). In the price field it just drops focus.
                int sec = data.num("sec");
                if ("search".equals(focus)) { if (sec == 5) MenuClient.send("AUC_SEARCH|" + search); else if (sec == 4) applyWarps(); }
                else if ("warp".equals(focus)) run("@warpcreate");
                else if ("guild".equals(focus)) run("@guilddocreate");
                else if ("invite".equals(focus)) run("@guilddoinvite");
                else if ("price".equals(focus)) { focus = ""; }
                return true;
            }
            return true;
        }
        // Without a focused field, Escape, E and J all call method_25419.
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_E || key == GLFW.GLFW_KEY_J) { method_25419(); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (focus.isEmpty()) return super.method_25400(chr, modifiers);
        // Control characters below 32 are swallowed.
        if (chr < 32) return true;
        String c = current();
        // The price field takes digits only, up to 9, which stays within the parsePrice cap. Other
        // fields take up to 40 characters.
        if ("price".equals(focus)) { if (chr >= '0' && chr <= '9' && c.length() < 9) setCurrent(c + chr); }
        else if (c.length() < 40) setCurrent(c + chr);
        return true;
    }

    /**
     * Maps focus to its field. Any other value, including "search", reads search; setCurrent
     * mirrors the same mapping.
     */
    private String current() { return "price".equals(focus) ? price : ("warp".equals(focus) ? warpName : ("guild".equals(focus) ? guildName : ("invite".equals(focus) ? inviteName : search))); }
    private void setCurrent(String value) { if ("price".equals(focus)) price = value; else if ("warp".equals(focus)) warpName = value; else if ("guild".equals(focus)) guildName = value; else if ("invite".equals(focus)) inviteName = value; else search = value; }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
    /**
     * Returns 0 for a value not found, so unknown filters fall back to the first entry.
     */
    private static int idx(String[] arr, String v) { for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i; return 0; }

    /**
     * Shows the two largest units. For example, 90061 s gives "1j 1h 1min" and 45 s gives "45 s";
     * zero or less shows a dash.
     */
    private static String fmtSec(long s) {
        if (s <= 0) return "\u2014";
        long d = s / 86400, h = s % 86400 / 3600, m = s % 3600 / 60;
        if (d > 0) return d + "j " + h + "h " + m + "min";
        if (h > 0) return h + "h " + m + "min";
        if (m > 0) return m + " min";
        return s + " s";
    }

    /** Affichage type chronomètre HH:MM:SS. */
    private static String fmtClock(long s) {
        // Hours are not wrapped at 24. For example, 90061 s gives "25:01:01".
        long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
        return String.format("%02d:%02d:%02d", h, m, sec);
    }
}
