/*
 * Keeps the latest "tablist" JSON snapshot received from the network, derives a UUID-to-nickname
 * cache from it, and draws a player-list panel from it each frame. accept stores the raw string
 * and rebuilds NICKS. render re-parses the stored string on every call into Section and PlayerRow
 * objects and falls back to the client's own player list when no section comes out. It then
 * flattens players into TabLayout entries with world tags, badges and colors, lets TabLayout.plan
 * place them, and paints the result with Draw and Icons. snapshotJson and NICKS are the only
 * shared state: accept writes them, while render and nickOf read them.
 */
package fr.telsavel.menu.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * HUD de la liste des joueurs, construit a partir du snapshot "tablist" recu du serveur.
 * Le rendu passe par {@link Draw} et les libelles par {@link ClientLang}.
 */
public final class TabHud {

    // Palette
    private static final int BLUE    = 0xFF1F8FFF;
    /**
     * Palette values are ARGB ints, so the top byte is alpha: 0xFF is opaque, PANEL and PANEL2 use
     * 0xE0, and LINE uses 0x33.
     */
    private static final int CYAN    = 0xFF3ECFFF;
    private static final int PANEL   = 0xE0080E1A; // bleu nuit translucide
    private static final int PANEL2  = 0xE00C1424;
    private static final int TEXT    = 0xFFF5F8FC;
    private static final int MUTED   = 0xFF9AABC2;
    private static final int LINE    = 0x33FFFFFF;

    // Dernier snapshot brut recu.
    private static volatile String snapshotJson = "";
    // Cache UUID->pseudo rebati a chaque snapshot.
    private static final Map<UUID, String> NICKS = new ConcurrentHashMap<>();

    /**
     * Everything is static, so the class is never instantiated.
     */
    private TabHud() {}

    /** Stocke le snapshot recu du reseau. */
    public static void accept(String json) {
        // Null or empty input is dropped, so the previous snapshot and nickname cache stay as they
        // were.
        if (json == null || json.isEmpty()) return;
        // The field is volatile, so the next parseSnapshot on a reading thread sees this string.
        snapshotJson = json;
        rebuildNicks(json);
    }

    /** Pseudo d'un joueur d'apres le snapshot TabList, ou null. */
    public static String nickOf(UUID uuid) {
        if (uuid == null) return null;
        String nick = NICKS.get(uuid);
        // An empty stored nickname is reported as null, like an unknown UUID, so callers need only
        // a null check.
        return (nick == null || nick.isEmpty()) ? null : nick;
    }

    /**
     * Builds a fresh map only from players flagged nk equal to 1 that carry a u field and a
     * non-empty n. A parse failure leaves fresh empty, and that then clears NICKS through
     * retainAll.
     */
    private static void rebuildNicks(String json) {
        Map<UUID, String> fresh = new ConcurrentHashMap<>();
        try {
            // A cheap substring test runs before parsing, and it only matches the compact form
            // with no space around the colon.
            if (json.indexOf("\"kind\":\"tablist\"") >= 0) {
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                JsonArray servers = root.getAsJsonArray("servers");
                if (servers != null) {
                    for (JsonElement se : servers) {
                        if (!se.isJsonObject()) continue;
                        JsonArray p = se.getAsJsonObject().has("p")
                                ? se.getAsJsonObject().getAsJsonArray("p") : null;
                        if (p == null) continue;
                        for (JsonElement pe : p) {
                            if (!pe.isJsonObject()) continue;
                            JsonObject pp = pe.getAsJsonObject();
                            // A non-numeric nk makes getAsInt throw; the outer catch then abandons
                            // the rest of the snapshot.
                            if (!pp.has("nk") || pp.get("nk").getAsInt() != 1 || !pp.has("u")) continue;
                            String pseudo = pp.has("n") ? pp.get("n").getAsString() : "";
                            if (pseudo.isEmpty()) continue;
                            try {
                                // A malformed UUID string skips only that player. For a duplicate
                                // UUID, the last pseudo seen wins.
                                fresh.put(UUID.fromString(pp.get("u").getAsString()), pseudo);
                            } catch (IllegalArgumentException badUuid) {
                                // ignore
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) { /* best effort */ }
        // New entries are added before stale ones are removed, so a concurrent nickOf never sees
        // an empty map for known players.
        NICKS.putAll(fresh);
        // Removes players missing from the new snapshot, for example a UUID present before but
        // absent now.
        NICKS.keySet().retainAll(fresh.keySet());
    }

    // ---------- Rendu ----------

    public static void render(class_332 g, int scale) {
        // When no client instance is returned, nothing is drawn.
        class_310 mc = class_310.method_1551();
        if (mc == null) return; // pas de client

        // Canvas logique minimal 320x180.
        int cw = Math.max(320, Draw.w(g));
        int ch = Math.max(180, Draw.h(g));
        double gs = 2.0;
        // The scale factor defaults to 2.0, is floored at 1.0, and stays at 2.0 if the lookup
        // throws; it is handed to TabLayout.plan.
        try { gs = Math.max(1.0, mc.method_22683().method_4495()); } catch (Throwable ignored) {}

        // The snapshot is parsed again on every frame, not cached.
        Snapshot snap = parseSnapshot();
        boolean eng = ClientLang.isEnglish();
        // No sections means there was no snapshot, another kind of snapshot, a parse failure, or
        // no servers array.
        if (snap.sections.isEmpty()) {
            // Repli : liste des joueurs locale du client.
            java.util.List<Section> local = localFallback(mc);
            if (local.isEmpty()) snap.sections.add(emptySec(eng ? "Online" : "En ligne"));
            else snap.sections.addAll(local);
            // The total is counted from the fallback players; for example, one section with 4
            // players gives 4.
            if (snap.total <= 0) {
                int n = 0; for (Section s0 : snap.sections) n += s0.players.size(); snap.total = n;
            }
        }

        // Modele plat : une entree par joueur, suffixee du monde.
        java.util.List<TabLayout.Entry> entries = new java.util.ArrayList<>();
        StringBuilder counts = new StringBuilder();
        for (Section sec : snap.sections) {
            // The same tag serves both the per-world count and the suffix after each name.
            String world = shortWorldTag(sec);
            if (!sec.players.isEmpty()) {
                // Only non-empty sections are counted, joined by a middle dot, for example "Spawn
                // 3 · M2 1".
                if (counts.length() > 0) counts.append(" \u00B7 ");
                counts.append(world).append(' ').append(sec.players.size());
            }
            for (PlayerRow pr : sec.players) {
                TabLayout.Entry en = new TabLayout.Entry();
                String nm = pr.name == null || pr.name.isEmpty() ? "?" : pr.name;
                // The separator and tag follow the §8 formatting code, so a row reads like "Alex ·
                // M2" with the suffix tinted.
                en.name = world.isEmpty() ? nm : (nm + " \u00A78\u00B7 " + world); // @monde
                en.staff = staffBadgeId(pr);
                en.grade = gradeBadgeId(pr);
                en.nameColor = nameColorOf(pr);
                entries.add(en);
            }
        }
        // Entries are put in TabLayout's own order before layout, so snapshot order is not kept.
        TabLayout.sort(entries);

        // When the server sent no usable total and the fallback did not set one, the number of
        // drawn entries is used.
        if (snap.total <= 0) snap.total = entries.size();
        // Surtitre = total + repartition compacte (ex : Spawn 3 · M2 1)
        String title = (eng ? "Total " : "Total ") + snap.total;
        // The per-world breakdown is appended only when there is more than one section.
        if (counts.length() > 0 && snap.sections.size() > 1) title += "  \u00B7  " + counts;

        // Mise en page calculee par TabLayout.
        TabLayout.Plan plan = TabLayout.plan(entries, title, cw, ch, gs, Draw::tw);

        class_4587 pose = g.method_51448();
        // The translate and scale below stay in effect only until the matching call in the finally
        // block, even if drawing throws.
        pose.method_22903();
        try {
            // Translating, then scaling, lets all later coordinates be given in panel units from
            // 0,0.
            pose.method_46416((float) plan.sx, (float) plan.sy, 0.0F);
            pose.method_22905((float) plan.s, (float) plan.s, 1.0F);

            int PW = plan.panelWU;
            drawThinPanel(g, 0, 0, PW, plan.panelHU);
            Draw.text(g, plan.title, 4, 3, CYAN);
            // A one-unit separator under the title, inset 2 units on each side.
            Draw.rect(g, 2, 12, PW - 4, 1, BLUE);

            if (entries.isEmpty()) {
                Draw.text(g, eng ? "No players online" : "Aucun joueur en ligne", 4, 17, MUTED);
            }

            for (TabLayout.Row rl : plan.rows) {
                // Row backgrounds alternate by the parity of rl.r, are 15 units tall, and extend 2
                // units past each side of the row.
                Draw.rect(g, rl.x - 2, rl.y, rl.w + 4, 15,
                        rl.r % 2 == 0 ? PANEL2 : PANEL);
                // Math.max(0, 2) is always 2.
                int iconY = rl.y + Math.max(0, 2); // icones decalees de 2 px dans la ligne
                // Staff puis grade.
                if (rl.staff != null) drawBadge(g, rl.staff, rl.x, iconY);
                if (rl.grade != null) drawBadge(g, rl.grade, rl.x, iconY);
                // A color of 0, which nameColorOf yields for "00000000", falls back to TEXT.
                int nameColor = rl.e.nameColor != 0 ? rl.e.nameColor : TEXT;
                Draw.text(g, rl.e.name, rl.x + rl.nameX, rl.y + 4, nameColor);
            }

            // Rows that did not fit are shown as "+N", right-aligned 4 units from the panel edge
            // on the title line.
            if (plan.hidden > 0) {
                String more = "+" + plan.hidden;
                Draw.text(g, more, PW - Draw.tw(more) - 4, 3, MUTED);
            }
        } finally {
            pose.method_22909();
        }
    }

    // ---------- Helpers ----------

    /** Localise les libelles serveur ("Monde 2" -> "World 2", etc.). */
    private static String localizeLabel(String label) {
        // The label is returned unchanged unless the client is in English; null becomes "".
        if (label == null || label.isEmpty() || !ClientLang.isEnglish()) return label == null ? "" : label;
        // The order matters: the full "Spawn · Monde 1" is replaced first, and a bare "Monde 1" is
        // never translated.
        return label
                .replace("Spawn \u00B7 Monde 1", "Spawn \u00B7 World 1")
                .replace("Monde 2", "World 2")
                .replace("Monde 3", "World 3")
                .replace("En ligne", "Online");
    }

    /** Etiquette courte du monde. */
    private static String shortWorldTag(Section s) {
        if (s == null) return "";
        String id = s.id == null ? "" : s.id;
        // Known ids map to fixed short tags, and the label is not consulted for them.
        switch (id) {
            case "spawn":       return "Spawn";
            case "ressource1":  return "M2";
            case "ressource2":  return "M3";
            case "ressource3":  return "Lobby";
        }
        // id inconnu -> deduire du label serveur
        String l = s.label == null ? "" : s.label;
        // The lobby and spawn checks ignore case, while the Monde and World checks are
        // case-sensitive. For example, "Monde 2 - Ressources" gives M2; anything unmatched gives
        // the localized label, or the id if the label is empty.
        if (l.toLowerCase().contains("lobby")) return "Lobby";
        if (l.toLowerCase().contains("spawn") || l.contains("Monde 1") || l.contains("World 1")) return "Spawn";
        if (l.contains("Monde 2") || l.contains("World 2")) return "M2";
        if (l.contains("Monde 3") || l.contains("World 3")) return "M3";
        return l.isEmpty() ? id : localizeLabel(l);
    }

    /** Dessine un chip depuis la texture badges/&lt;id&gt;. */
    private static void drawBadge(class_332 g, TabLayout.Chip c, int x, int row) {
        // Chips without an id or with a non-positive size are skipped silently.
        if (c == null || c.id == null || c.w <= 0 || c.h <= 0) return;
        // The texture path is badges/ plus the chip id, drawn at the chip's x offset from the row
        // start.
        Icons.gui(g, "badges/" + c.id, x + c.x, row, c.w, c.h);
    }

    /** ID de badge grade. */
    private static String gradeBadgeId(PlayerRow p) {
        // Identifiant de chip fourni directement (ex: grade_heros).
        if (p.badgeId != null && !p.badgeId.isEmpty()) return p.badgeId;

        // Sinon d'apres le glyphe console.
        String g = p.gradeGlyph == null ? "" : p.gradeGlyph;
        // Glyphs are tested in this fixed order and the first match wins, so a string holding two
        // glyphs gets the earlier-tested id.
        if (g.indexOf(0xE210) >= 0) return "grade_dresseur";
        if (g.indexOf(0xE211) >= 0) return "grade_explorateur";
        if (g.indexOf(0xE212) >= 0) return "grade_maitre";
        if (g.indexOf(0xE213) >= 0) return "grade_champion";
        if (g.indexOf(0xE214) >= 0) return "grade_divin";
        if (g.indexOf(0xE220) >= 0) return "grade_voyageur";
        if (g.indexOf(0xE221) >= 0) return "grade_aventurier";
        if (g.indexOf(0xE222) >= 0) return "grade_chercheur";
        if (g.indexOf(0xE223) >= 0) return "grade_veteran";
        if (g.indexOf(0xE224) >= 0) return "grade_elite";
        if (g.indexOf(0xE225) >= 0) return "grade_heros";
        if (g.indexOf(0xE226) >= 0) return "grade_joueur";

        // Sinon d'apres le nom du grade.
        String grade = p.grade == null ? "" : p.grade.toLowerCase();
        // Name matching uses lowercase substrings in this order, with accented and plain
        // spellings. It ends on grade_joueur, so a grade id is never null.
        if (grade.contains("divin")) return "grade_divin";
        if (grade.contains("champion")) return "grade_champion";
        if (grade.contains("ma\u00eetre") || grade.contains("maitre")) return "grade_maitre";
        if (grade.contains("explor")) return "grade_explorateur";
        if (grade.contains("dresseur")) return "grade_dresseur";
        if (grade.contains("voyageur")) return "grade_voyageur";
        if (grade.contains("aventur")) return "grade_aventurier";
        if (grade.contains("chercheur")) return "grade_chercheur";
        if (grade.contains("v\u00e9t\u00e9ran") || grade.contains("veteran")) return "grade_veteran";
        if (grade.contains("\u00e9lite") || grade.contains("elite")) return "grade_elite";
        if (grade.contains("h\u00e9ros") || grade.contains("heros")) return "grade_heros";
        return "grade_joueur";
    }

    /**
     * Returns null when nothing matches, so no staff chip is drawn for that player.
     */
    private static String staffBadgeId(PlayerRow p) {
        // Glyphe de police staff -> id de badge.
        String s = p.staffGlyph == null ? "" : p.staffGlyph;
        // As with grades, the first glyph found in this order decides the id.
        if (s.indexOf(0xE200) >= 0) return "fonda";        // Fondateur
        if (s.indexOf(0xE205) >= 0) return "admin";        // Administrateur
        if (s.indexOf(0xE201) >= 0) return "modo";         // Moderateur
        if (s.indexOf(0xE206) >= 0) return "developpeur";  // Developpeur
        if (s.indexOf(0xE202) >= 0) return "guide";        // Guide
        if (s.indexOf(0xE204) >= 0) return "designer";     // Game designer

        String staff = p.staff == null ? "" : p.staff.toLowerCase();
        // Falls back to lowercase substring matching on the staff name; for example,
        // "Administratrice" contains "administr" and gives admin.
        if (staff.contains("fondat") || staff.equals("fonda")) return "fonda";
        if (staff.contains("administr")) return "admin";
        if (staff.contains("développ") || staff.contains("develop")) return "developpeur";
        if (staff.contains("modo") || staff.contains("modér") || staff.contains("moder")) return "modo";
        if (staff.contains("design") || staff.contains("game designer")) return "designer";
        if (staff.contains("guide")) return "guide";
        return null;
    }

    private static int nameColorOf(PlayerRow p) {
        // gc = couleur du grade (RRGGBB ou AARRGGBB, # optionnel).
        String hex = p.colorHex;
        if (hex == null || hex.isEmpty()) return TEXT;
        String value = hex.trim();
        if (value.startsWith("#")) value = value.substring(1);
        try {
            // Six hex digits get full alpha; for example, "#3ECFFF" becomes 0xFF3ECFFF.
            if (value.length() == 6) return 0xFF000000 | Integer.parseInt(value, 16);
            // Eight digits are parsed as a long because values above 0x7FFFFFFF overflow
            // Integer.parseInt; the cast keeps the low 32 bits, so "FF3ECFFF" gives 0xFF3ECFFF.
            if (value.length() == 8) return (int) Long.parseLong(value, 16);
            // Any other length, such as three-digit shorthand, falls back to TEXT.
            return TEXT;
        } catch (Exception e) {
            return TEXT;
        }
    }

    /** Panneau translucide avec bordure cyan. */
    private static void drawThinPanel(class_332 g, int x, int y, int w, int h) {
        // Fills first, then draws four one-unit cyan edges, then a faint line just inside the top
        // edge.
        Draw.rect(g, x, y, w, h, PANEL);
        Draw.rect(g, x,     y,     w, 1, CYAN);
        Draw.rect(g, x,     y+h-1, w, 1, CYAN);
        Draw.rect(g, x,     y,     1, h, CYAN);
        Draw.rect(g, x+w-1, y,     1, h, CYAN);
        Draw.rect(g, x+1,   y+1,   w-2, 1, LINE);
    }

    // ---------- Parsing snapshot ----------

    private static Snapshot parseSnapshot() {
        Snapshot out = new Snapshot();
        // The volatile field is read once, so an accept arriving mid-parse cannot swap the string
        // partway through.
        String json = snapshotJson;
        if (json == null || json.isEmpty()) return out;
        if (json.indexOf("\"kind\":\"tablist\"") < 0) return out; // pas notre snapshot
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // The server total is taken first; if it is absent or zero or less, it is recounted
            // below.
            if (root.has("total")) out.total = root.get("total").getAsInt();
            out.hereId = root.has("here") ? root.get("here").getAsString() : "";
            JsonArray servers = root.getAsJsonArray("servers");
            if (servers == null) return out;
            for (JsonElement se : servers) {
                // A non-object server entry throws here; the catch keeps the sections already
                // read.
                JsonObject so = se.getAsJsonObject();
                out.sections.add(readSection(so));
            }
            if (out.total <= 0) {
                int n = 0; for (Section s : out.sections) n += s.players.size(); out.total = n;
            }
        } catch (Throwable ignored) {
            /* snapshot illisible : best effort */
        }
        return out;
    }

    private static Section readSection(JsonObject so) {
        Section s = new Section();
        // A missing w gives the id "?", and a missing l reuses the id as the label.
        s.id = so.has("w") ? so.get("w").getAsString() : "?";
        s.label = so.has("l") ? so.get("l").getAsString() : s.id;
        // A missing p array yields a section with no players.
        JsonArray players = so.has("p") ? so.getAsJsonArray("p") : new JsonArray();
        for (JsonElement pe : players) {
            JsonObject po = pe.getAsJsonObject();
            PlayerRow p = new PlayerRow();
            p.name = po.has("n") ? po.get("n").getAsString() : "?";
            p.grade = po.has("g") ? po.get("g").getAsString() : "";
            p.gradeGlyph = po.has("gi") ? po.get("gi").getAsString() : "";
            p.badgeId = po.has("gb") ? po.get("gb").getAsString() : "";
            p.colorHex = po.has("gc") ? po.get("gc").getAsString() : "";
            p.staff = po.has("s") ? po.get("s").getAsString() : "";
            p.staffGlyph = po.has("si") ? po.get("si").getAsString() : "";
            s.players.add(p);
        }
        return s;
    }

    /**
     * A total of 0 or less means no usable count, which render replaces with its own.
     */
    static final class Snapshot {
        int total;
        String hereId = "";
        List<Section> sections = new java.util.ArrayList<>();
    }

    /** Pseudo du joueur local, ou null. */
    private static String localPlayerName() {
        // Tries the display name through reflection, and on any failure the profile name. It
        // returns null if there is no client or player, or if both lookups fail.
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1724 == null) return null;
            try { // nom affiche, sinon nom du profil
                Object n = mc.field_1724.getClass().getMethod("method_5477").invoke(mc.field_1724);
                return String.valueOf(n.getClass().getMethod("getString").invoke(n));
            } catch (Throwable t) {
                Object n = mc.field_1724.getClass().getMethod("method_7334").invoke(mc.field_1724);
                return String.valueOf(n.getClass().getMethod("getName").invoke(n));
            }
        } catch (Throwable ignored) { return null; /* best effort */ }
    }

    /**
     * Fallback and empty sections share the id "local", which shortWorldTag resolves from the
     * label.
     */
    private static Section emptySec(String label) {
        Section s = new Section(); s.id = "local"; s.label = label; return s;
    }

    /** Repli : joueurs de la tab liste du client, dans une seule section. */
    private static java.util.List<Section> localFallback(class_310 mc) {
        java.util.List<Section> out = new java.util.ArrayList<>();
        Section s = emptySec(ClientLang.isEnglish() ? "Online" : "En ligne");
        try {
            Object network = null;
            // Candidate method names are tried in order, and the loop stops at the first non-null
            // handler.
            for (String m : new String[]{"method_1562", "method_18589", "getNetworkHandler"}) {
                try { network = mc.getClass().getMethod(m).invoke(mc); if (network != null) break; }
                catch (Throwable ignored) { /* best effort */ }
            }
            if (network != null) {
                Object list = null;
                // This loop stops at the first call that does not throw, whatever it returns.
                for (String m : new String[]{"method_2880", "getPlayerList"}) {
                    try { list = network.getClass().getMethod(m).invoke(network); break; }
                    catch (Throwable ignored) { /* best effort */ }
                }
                // Only an Iterable result is walked; each entry's name comes from its profile, and
                // stays "?" if that lookup fails.
                if (list instanceof Iterable<?> it) {
                    for (Object entry : it) {
                        PlayerRow p = new PlayerRow();
                        p.name = "?";
                        try {
                            Object prof = entry.getClass().getMethod("method_2966").invoke(entry);
                            p.name = String.valueOf(prof.getClass().getMethod("getName").invoke(prof));
                        } catch (Throwable ignored) { /* best effort */ }
                        s.players.add(p);
                    }
                }
            }
        } catch (Throwable ignored) { /* best effort */ }
        // Exactly one section is returned, possibly with no players.
        out.add(s);
        return out;
    }

    /**
     * Fields default to empty strings, so the helpers rarely meet null.
     */
    static final class Section {
        String id = "", label = "";
        List<PlayerRow> players = new java.util.ArrayList<>();
    }

    /**
     * Every field defaults to "", which sends the badge helpers to their name fallbacks and the
     * color to TEXT.
     */
    static final class PlayerRow {
        String name = "", grade = "", gradeGlyph = "", staff = "", staffGlyph = "", colorHex = "";
        String badgeId = "";
    }
}
