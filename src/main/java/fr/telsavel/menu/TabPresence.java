package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Tablist réseau (par île). Chaque monde publie son roster réel dans un
 * JSON partagé ({@code <world>-players.json}) ; l'agrégation ne garde que les 4 mondes
 * de {@link #WORLDS}. Garde défensive, jamais throw dans un handler.
 */
public final class TabPresence {
    private TabPresence() {}

    /** Dossier partagé des pages de présence. */
    private static final Path DIR = Paths.get("/home/cobblemon/shared/pop");
    /** Les 4 mondes agrégés. Le Lobby = ressource3. */
    private static final String[] WORLDS = {"ressource3", "spawn", "ressource1", "ressource2"};

    /**
     * Display name of a world id; null gives "?", an unlisted id is shown as is.
     */
    public static String label(String world) {
        if (world == null) return "?";
        switch (world) {
            case "ressource3": return "Lobby";
            case "spawn": return "Spawn · Monde 1";
            case "ressource1": return "Monde 2";
            case "ressource2": return "Monde 3";
            default: return world;
        }
    }

    /** Écrit sa page dans le fichier partagé. NICKNAME : le nom affiché = {@link Nicknames#shown}
     *  (pseudo porté si actif, sinon vrai pseudo) ; {@code u} reste l'UUID. */
    public static void write(MinecraftServer server, String world) {
        // Without a world name there is no file name to write, so nothing is published.
        if (world == null || world.isBlank()) return;
        try {
            Files.createDirectories(DIR);
            JsonArray arr = new JsonArray();
            List<class_3222> online = new ArrayList<>(server.method_3760().method_14571());
            // Players are sorted by real name, case-insensitively, so the published order does not
            // change when a nickname is put on.
            online.sort(Comparator.comparing(p -> p.method_5820().toLowerCase()));
            for (class_3222 p : online) {
                JsonObject o = new JsonObject();
                boolean nk = Nicknames.active(p);
                o.addProperty("n", Nicknames.shown(p));
                o.addProperty("u", p.method_5667().toString());
                // "nk" is present only for nickname holders; absent means no nickname.
                if (nk) o.addProperty("nk", 1);              // porteur d'un pseudo
                // Grade affiché : nom + glyphe + clé de badge + couleur.
                // Défensif : en cas d'erreur, valeurs par défaut du grade Joueur.
                try {
                    DisplayGrade g = DisplayGrade.of(p.method_5667());
                    o.addProperty("g", g.name); o.addProperty("gi", g.glyph); o.addProperty("gb", g.badgeId); o.addProperty("gc", g.colorHex);
                } catch (Throwable ignored) {
                    // Fallback uses the default player grade values so the entry still has every
                    // grade field.
                    o.addProperty("g", "Joueur"); o.addProperty("gi", "");
                    o.addProperty("gb", "grade_joueur"); o.addProperty("gc", "#3ecfff");
                }
                try { // rôle staff (erreur → vide)
                    StaffPerms.Level lvl = StaffPerms.listedOf(p);
                    // NICKNAME : un joueur sous pseudo (ou /cmod) ne montre aucun rôle staff.
                    if (nk || Cmod.isOn(p.method_5667())) lvl = StaffPerms.Level.NONE;
                    o.addProperty("s", lvl == StaffPerms.Level.NONE ? "" : StaffPerms.label(lvl));
                    o.addProperty("si", GradeTeams.staffGlyph(lvl));
                } catch (Throwable ignored) { o.addProperty("s", ""); o.addProperty("si", ""); }
                // "v" is written only for vanished players; its absence means visible.
                try { if (VanishBridge.isVanished(p)) o.addProperty("v", true); } catch (Throwable ignored) {}
                arr.add(o);
            }
            JsonObject doc = new JsonObject();
            doc.addProperty("w", world);
            doc.addProperty("t", System.currentTimeMillis());
            doc.add("p", arr);
            // One file per world, overwritten on each call; any I/O failure is swallowed and the
            // previous file stays.
            Files.write(DIR.resolve(world + "-players.json"), doc.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }

    /**
     * Agrège les 4 pages de monde pour l'affichage TABLIST.
     * <ul>
     *   <li>observateur autorisé à voir les vanishés : roster complet</li>
     *   <li>autre observateur : les vanishés sont filtrés, sauf lui-même</li>
     * </ul>
     */
    public static String aggregateJson() {
        return aggregateJson(null);
    }

    public static String aggregateJson(class_3222 viewer) {
        JsonObject out = new JsonObject();
        out.addProperty("kind", "tablist");
        String here = MenuMod.WORLD; // monde courant
        // "here" is left out when the current world is unset, blank or "unknown".
        if (here != null && !here.isBlank() && !"unknown".equals(here)) out.addProperty("here", here);
        boolean canViewVanish = viewer != null && VanishBridge.canViewVanished(viewer);
        UUID viewerUuid = viewer == null ? null : viewer.method_5667();
        JsonArray servers = new JsonArray();
        int total = 0;
        for (String w : WORLDS) {
            JsonObject page = readWorld(w);
            if (page == null) page = emptyWorld(w); // jamais d'erreur visible
            JsonObject section = filterSection(page, canViewVanish, viewerUuid);
            servers.add(section);
            // The total counts entries after filtering, so it can differ between observers.
            try { total += section.getAsJsonArray("p").size(); } catch (Throwable ignored) {}
        }
        out.add("servers", servers);
        out.addProperty("total", total); // joueurs visibles pour cet observateur
        return out.toString();
    }

    /** Envoie la vue complète à ceux qui voient les vanishés et la vue publique aux autres joueurs. */
    public static void syncAll(MinecraftServer server) {
        // Both shared payloads are built lazily, at most once per sync, from the first matching
        // player.
        String viewPayload = null;
        String publicPayload = null;
        for (class_3222 p : server.method_3760().method_14571()) {
            String payload;
            if (VanishBridge.canViewVanished(p)) {
                // With vanish view nothing is filtered, so the result does not depend on which
                // viewer built it.
                if (viewPayload == null) viewPayload = aggregateJson(p);
                payload = viewPayload;
            } else if (VanishBridge.isVanished(p)) {
                // Built for each vanished player: only their own vanished entry is kept, so the
                // payload is never shared.
                payload = aggregateJson(p); // vanishé sans view : vue propre où il se voit lui-même
            } else {
                // A non-vanished viewer's own entry is never filtered, so one public payload fits
                // all of them.
                if (publicPayload == null) publicPayload = aggregateJson(p);
                payload = publicPayload;
            }
            Net.send(p, payload);
        }
    }

    /** Retire les vanishés d'une page monde quand l'observateur n'a pas Vanish view. */
    private static JsonObject filterSection(JsonObject page, boolean canViewVanish, UUID viewerUuid) {
        JsonObject section = new JsonObject();
        if (page.has("w")) section.add("w", page.get("w"));
        if (page.has("l")) section.add("l", page.get("l"));
        final JsonArray roster;
        // A "p" that is not an array throws here and becomes an empty roster.
        try { roster = page.getAsJsonArray("p"); } catch (Throwable t) { section.add("p", new JsonArray()); return section; }
        // A missing "p" yields null, and an empty roster has nothing to filter.
        if (canViewVanish || roster == null || roster.isEmpty()) {
            section.add("p", roster == null ? new JsonArray() : roster);
            return section;
        }
        JsonArray visible = new JsonArray();
        for (JsonElement entry : roster) {
            if (!entry.isJsonObject()) continue;
            JsonObject player = entry.getAsJsonObject();
            // Vanished entries stay only when they are the observer's own.
            if (!isVanishedEntry(player) || isSelf(player, viewerUuid)) visible.add(player);
        }
        section.add("p", visible);
        return section;
    }

    private static boolean isVanishedEntry(JsonObject p) {
        // Only a primitive that reads as true counts as vanished; anything else, or an error,
        // leaves the entry visible.
        try { return p.has("v") && p.get("v").isJsonPrimitive() && p.get("v").getAsBoolean(); }
        catch (Throwable t) { return false; }
    }

    private static boolean isSelf(JsonObject p, UUID viewerUuid) {
        if (viewerUuid == null || !p.has("u")) return false;
        // UUID strings are compared case-insensitively.
        try { return viewerUuid.toString().equalsIgnoreCase(p.get("u").getAsString()); }
        catch (Throwable t) { return false; }
    }

    /** Page vide d'un monde (jamais d'erreur visible, juste une section vide). */
    private static JsonObject emptyWorld(String w) {
        JsonObject o = new JsonObject();
        o.addProperty("w", w);
        o.addProperty("l", label(w));
        o.add("p", new JsonArray());
        return o;
    }

    /** Lit la page de monde, normalisée {w,l,p}. Absente/corrompue → page vide. */
    private static JsonObject readWorld(String w) {
        try {
            Path f = DIR.resolve(w + "-players.json");
            // A world that has not published yet shows as an empty section.
            if (!Files.isRegularFile(f)) return emptyWorld(w);
            JsonObject doc = JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("w", w);
            // "w" and "l" are rebuilt locally, so file content cannot change a section's name, and
            // "t" is dropped.
            o.addProperty("l", label(w));
            o.add("p", doc.has("p") ? doc.getAsJsonArray("p") : new JsonArray());
            return o;
        } catch (Throwable t) { return emptyWorld(w); }
    }
}
