/*
 * Builds autocomplete suggestions for an admin UI. Items come from the live registry and Pokémon
 * species are read by reflection. Each result is a JSON array of {id, label, icon}. Both search
 * methods normalise the query the same way, clamp the limit to 8..64, score every candidate with
 * score, sort by score then label, and cut the list to the limit. An empty query skips scoring and
 * returns the fixed popular lists in array order. A Throwable while reading the registry or the
 * species collection falls back to scoring those same popular lists. pretty and shortLabel turn
 * ids into display labels.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Catalogue LIVE pour l'autocomplete admin :
 * - vrais items du registry vanilla + tous mods chargés (Cobblemon, mods)
 * - vraies espèces Pokémon via com.cobblemon.mod (Reflection, sans dépendance dure)
 * On lit le Registry au runtime plutôt qu'une liste figée.
 */
public final class AdminCatalog {
    private AdminCatalog() {}

    /**
     * Items les plus utiles, proposés quand la recherche est vide
     * ou si le registry est indisponible.
     */
    private static final String[] POPULAR_ITEMS = new String[] {
        "cobblemon:poke_ball", "cobblemon:great_ball", "cobblemon:ultra_ball",
        "cobblemon:master_ball", "cobblemon:quick_ball", "cobblemon:timer_ball",
        "cobblemon:dusk_ball", "cobblemon:dive_ball", "cobblemon:net_ball",
        "cobblemon:nest_ball", "cobblemon:repeat_ball", "cobblemon:luxury_ball",
        "cobblemon:premier_ball", "cobblemon:heal_ball", "cobblemon:friend_ball",
        "cobblemon:love_ball", "cobblemon:level_ball", "cobblemon:heavy_ball",
        "cobblemon:fast_ball", "cobblemon:moon_ball", "cobblemon:beast_ball",
        "cobblemon:cherish_ball", "cobblemon:park_ball", "cobblemon:sport_ball",
        "cobblemon:safari_ball", "cobblemon:dream_ball",
        // Soins
        "cobblemon:potion", "cobblemon:super_potion", "cobblemon:hyper_potion",
        "cobblemon:max_potion", "cobblemon:full_restore", "cobblemon:revive",
        "cobblemon:max_revive", "cobblemon:ether", "cobblemon:max_ether",
        "cobblemon:elixir", "cobblemon:max_elixir",
        "cobblemon:antidote", "cobblemon:awakening", "cobblemon:burn_heal",
        "cobblemon:ice_heal", "cobblemon:paralyze_heal", "cobblemon:full_heal",
        // Bonbons / capsules
        "cobblemon:rare_candy", "cobblemon:exp_candy_xs", "cobblemon:exp_candy_s",
        "cobblemon:exp_candy_m", "cobblemon:exp_candy_l", "cobblemon:exp_candy_xl",
        "cobblemon:ability_capsule", "cobblemon:ability_patch",
        // Pierres d'évolution les plus courantes
        "cobblemon:fire_stone", "cobblemon:water_stone", "cobblemon:thunder_stone",
        "cobblemon:leaf_stone", "cobblemon:moon_stone", "cobblemon:sun_stone",
        "cobblemon:dawn_stone", "cobblemon:dusk_stone", "cobblemon:shiny_stone",
        "cobblemon:ice_stone", "cobblemon:oval_stone",
        // Items vanilla de valeur
        "minecraft:diamond", "minecraft:netherite_ingot", "minecraft:golden_apple",
        "minecraft:enchanted_golden_apple", "minecraft:elytra", "minecraft:totem_of_undying"
    };

    /** Espèces populaires (recherche vide, ou repli si Cobblemon non chargé). */
    private static final String[] POPULAR_POKE = new String[] {
        "pikachu","eevee","charmander","bulbasaur","squirtle","chikorita","cyndaquil","totodile",
        "treecko","torchic","mudkip","turtwig","chimchar","piplup","snivy","tepig","oshawott",
        "chespin","fennekin","froakie","rowlet","litten","popplio","grookey","scorbunny","sobble",
        "sprigatito","fuecoco","quaxly","gengar","lucario","garchomp","dragonite","tyranitar",
        "metagross","salamence","rayquaza","groudon","kyogre","dialga","palkia","giratina",
        "mewtwo","mew","arceus","darkrai","shiny"
    };

    public static JsonArray searchItems(String q, int limit) {
        // Clamps the requested size to 8..64, so a limit of 0 still allows up to 8 hits and a
        // limit of 100 allows 64.
        int L = Math.max(8, Math.min(64, limit));
        // Normalises the query to the shape of id paths: null becomes empty, and " Poke Ball "
        // becomes "poke_ball".
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        List<Hit> hits = new ArrayList<>();
        if (needle.isEmpty()) {
            // Recherche vide => liste populaire
            for (String id : POPULAR_ITEMS) {
                // Popular entries all get score 0 and keep their array order, because this branch
                // returns before any sorting.
                hits.add(new Hit(id, shortLabel(id), 0));
                if (hits.size() >= L) break;
            }
            return toJson(hits, false);
        }
        try {
            // Walks every identifier the registry lookup yields; a Throwable anywhere in this loop
            // jumps to the popular-list fallback below.
            for (class_2960 id : class_7923.field_41178.method_10235()) {
                if (id == null) continue;
                String sid = id.toString();                    // namespace:path
                String path = id.method_12832();
                String ns = id.method_12836();
                int m = score(needle, sid, path, ns);
                // Negative scores mean no match and are never stored.
                if (m < 0) continue;
                // Bias COBBLEMON first
                if ("cobblemon".equals(ns)) m -= 2;
                else if ("minecraft".equals(ns)) m += 0;
                else m += 4; // mods tiers après
                // The stored score already carries the namespace bias: cobblemon -2, minecraft
                // unchanged, others +4. So a cobblemon path prefix (1 → -1) sorts ahead of an
                // exact minecraft match (0), and an exact match from a third-party mod becomes 4.
                hits.add(new Hit(sid, pretty(path), m));
            }
        } catch (Throwable t) {
            // Fallback : « popular list » si registry indisponible
            for (String p : POPULAR_ITEMS) {
                // The fallback passes the lowercased pretty label as the path, e.g. "poke ball"
                // for cobblemon:poke_ball, so the needle poke_ball still scores 0 through the
                // namespace-qualified id check. No namespace bias is applied here.
                int m = score(needle, p, shortLabel(p).toLowerCase(Locale.ROOT), p.contains(":") ? p.split(":")[0] : "");
                if (m >= 0) hits.add(new Hit(p, shortLabel(p), m));
            }
        }
        // Sorts by ascending score, where lower is better, and breaks ties by label ignoring case.
        hits.sort(Comparator.comparingInt((Hit h) -> h.score).thenComparing(h -> h.label, String.CASE_INSENSITIVE_ORDER));
        // subList is a view over the sorted list, which toJson only reads.
        if (hits.size() > L) hits = hits.subList(0, L);
        return toJson(hits, false);
    }

    public static JsonArray searchPokemon(String q, int limit) {
        int L = Math.max(8, Math.min(64, limit));
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        List<Hit> hits = new ArrayList<>();
        // Holds the ids already emitted, so a species met twice produces a single hit.
        Set<String> seen = new LinkedHashSet<>();
        if (needle.isEmpty()) {
            for (String p : POPULAR_POKE) {
                // The "shiny" entry is skipped here and in the fallback, so it never becomes a
                // suggestion.
                if ("shiny".equals(p)) continue;
                String id = "cobblemon:" + p;
                if (seen.add(id)) hits.add(new Hit(id, pretty(p), 0));
                if (hits.size() >= L) break;
            }
            return toJson(hits, true);
        }
        try {
            // The species class is looked up by name at runtime; if it is absent, Class.forName
            // throws and the catch below serves the popular list instead.
            Class<?> ps = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            java.lang.reflect.Method getSpecies = ps.getMethod("getSpecies");
            // getSpecies is invoked as a static method with a null receiver. A result that is not
            // a Collection yields no hits and does not trigger the fallback.
            Object col = getSpecies.invoke(null);
            if (col instanceof Collection) {
                for (Object sp : (Collection<?>) col) {
                    if (sp == null) continue;
                    String name = "";
                    String rid = "";
                    // Each accessor is tried on its own, so a species lacking one still
                    // contributes through the other; a failed call leaves that value empty.
                    try { Object n = sp.getClass().getMethod("getName").invoke(sp); name = n == null ? "" : String.valueOf(n).toLowerCase(Locale.ROOT); } catch (Throwable ignored) {}
                    try { Object r = sp.getClass().getMethod("resourceIdentifier").invoke(sp); if (r != null) rid = String.valueOf(r); } catch (Throwable ignored) {}
                    // Without an identifier, the id is rebuilt from the lowercased name, e.g.
                    // Pikachu gives cobblemon:pikachu. With neither value, the species is skipped.
                    if (rid.isEmpty() && !name.isEmpty()) rid = "cobblemon:" + name;
                    if (rid.isEmpty()) continue;
                    String pname = rid.contains(":") ? rid.substring(rid.indexOf(':') + 1) : rid;
                    // Scoring always uses the cobblemon namespace, and Pokémon get no namespace
                    // bias.
                    int m = score(needle, rid.toLowerCase(Locale.ROOT), pname.toLowerCase(Locale.ROOT), "cobblemon");
                    if (m < 0) continue;
                    if (seen.add(rid)) hits.add(new Hit(rid, pretty(pname), m));
                }
            }
        } catch (Throwable t) {
            // Fallback liste populaire (mêmes filtres)
            for (String p : POPULAR_POKE) {
                if ("shiny".equals(p)) continue;
                String id = "cobblemon:" + p;
                int m = score(needle, id, p, "cobblemon");
                if (m < 0) continue;
                if (seen.add(id)) hits.add(new Hit(id, pretty(p), m));
            }
        }
        hits.sort(Comparator.comparingInt((Hit h) -> h.score).thenComparing(h -> h.label, String.CASE_INSENSITIVE_ORDER));
        if (hits.size() > L) hits = hits.subList(0, L);
        return toJson(hits, true);
    }

    /* ── helpers ── */
    private static JsonArray toJson(List<Hit> hits, boolean isPoke) {
        // Each hit becomes {id, label, icon}. Pokémon icons use poke: plus the part after the
        // first colon (cobblemon:eevee → poke:eevee), while item icons reuse the id as is.
        JsonArray a = new JsonArray();
        for (Hit h : hits) {
            JsonObject o = new JsonObject();
            o.addProperty("id", h.id);
            o.addProperty("label", h.label);
            // Pour les Pokémon : icône `poke:<specname>`.
            // Pour les items : natif.
            if (isPoke) o.addProperty("icon", "poke:" + (h.id.contains(":") ? h.id.substring(h.id.indexOf(':')+1) : h.id));
            else        o.addProperty("icon", h.id);
            a.add(o);
        }
        return a;
    }

    /** Score bas = meilleur match, négatif = exclu. */
    private static int score(String needle, String fullId, String path, String ns) {
        // An empty needle matches anything with 0. Otherwise an exact path or full id gives 0, a
        // path prefix 1, a full-id or namespace:path prefix 2, and a substring 5 plus its position
        // in the path capped at 20; no match gives -1.
        if (needle == null || needle.isEmpty()) return 0;
        String fid = fullId == null ? "" : fullId.toLowerCase(Locale.ROOT);
        String p   = path == null ? "" : path.toLowerCase(Locale.ROOT);
        String n   = ns == null ? "" : ns.toLowerCase(Locale.ROOT);
        if (p.equals(needle)) return 0;
        if (fid.equals(needle)) return 0;
        // Lets a bare needle such as poke_ball match cobblemon:poke_ball exactly even when the
        // path passed in differs.
        if (fid.equals(n + ":" + needle)) return 0;
        if (p.startsWith(needle)) return 1;
        if (fid.startsWith(needle)) return 2;
        if ((n + ":" + p).startsWith(needle)) return 2;
        // Substring hits rank below prefixes and get worse the later the needle sits: ball in
        // poke_ball starts at index 5, giving 10.
        if (p.contains(needle) || fid.contains(needle)) return 5 + Math.min(20, p.indexOf(needle));
        // tokens
        String[] tok = p.split("[_\\-]");
        for (String t : tok) if (t.startsWith(needle)) return 3;
        return -1;
    }

    private static String shortLabel(String id) {
        // Strips the namespace before prettifying: cobblemon:rare_candy → Rare Candy. Null or
        // empty input gives ?.
        if (id == null || id.isEmpty()) return "?";
        int i = id.indexOf(':');
        String path = i >= 0 ? id.substring(i+1) : id;
        return pretty(path);
    }
    private static String pretty(String p) {
        if (p == null || p.isEmpty()) return "?";
        // Treats - and _ alike as word breaks, uppercases only each word's first letter and drops
        // empty pieces, so ho-oh becomes Ho Oh and a__b becomes A B.
        String[] parts = p.replace('-','_').split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(s.charAt(0)));
            if (s.length() > 1) sb.append(s.substring(1));
        }
        return sb.toString();
    }

    /**
     * Immutable search result holding the id sent to the client, its display label and its sort
     * score, where lower is better.
     */
    private static final class Hit {
        final String id; final String label; final int score;
        Hit(String id, String label, int score) { this.id = id; this.label = label; this.score = score; }
    }
}
