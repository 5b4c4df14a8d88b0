/*
 * Maps a player's current biome to one of a fixed set of category ids, then draws a legendary
 * species from that category's weighted pool and builds a JSON summary of the pool. categoryOf
 * tries the biome tags in TAG_ORDER first and falls back to substring matching on the biome id
 * through classifyId; any reflection failure yields DEFAULT_CAT. The static initializer fills
 * three insertion-ordered maps keyed by the same category id, and pool, label, roll and infoJson
 * read them. Lookups of an unknown category fall back to the overworld pool, or to the raw id as a
 * label.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Pool de légendaires par "catégorie de biome".
 * Poids = rareté relative (plus petit = plus rare).
 */
public final class LegendaryBiomes {
  /**
   * Category used when the biome cannot be read or matches nothing, and the pool that pool() falls
   * back to for unknown ids.
   */
  public static final String DEFAULT_CAT = "overworld";

  /** poids = rareté (plus petit = plus rare). */
  public static final class Entry {
    /**
     * Weight only counts relative to the other entries of the same pool; roll and infoJson clamp
     * negative weights to 0 when summing the total.
     */
    public final String species; public final int weight;
    Entry(String s, int w){ species = s; weight = w; }
  }

  /**
   * Pool entries per category id; the two label maps below share the same keys because cat()
   * writes all three together.
   */
  private static final Map<String, Entry[]>  POOLS = new LinkedHashMap<>();
  private static final Map<String, String>  CAT_LABEL_FR = new LinkedHashMap<>();
  private static final Map<String, String>  CAT_LABEL_EN = new LinkedHashMap<>();

  /**
   * Registers one category with its pool and its French and English labels; calling it again with
   * the same id would replace all three values.
   */
  private static void cat(String id, String fr, String en, Entry... es){
    POOLS.put(id, es); CAT_LABEL_FR.put(id, fr); CAT_LABEL_EN.put(id, en);
  }
  private static Entry e(String s, int w){ return new Entry(s, w); }

  static {
    // The weights of every pool below add up to 100 (ocean: 20+15+12+10+8+8+7+7+5+8), so each
    // weight is also its percentage chance in roll and infoJson. A species may appear in several
    // pools.
    cat("ocean",     "Océan / Côte",       "Ocean / Coast",
        e("kyogre",20), e("lugia",15), e("tapufini",12), e("regice",10),
        e("articuno",8), e("tapukoko",8), e("tapulele",7), e("tapubulu",7),
        e("moltres",5), e("munkidori",8));
    cat("mountain",  "Montagne / Pics",    "Mountain / Peaks",
        e("rayquaza",10), e("dialga",15), e("palkia",15), e("zapdos",12),
        e("registeel",10), e("azelf",8), e("mesprit",8), e("uxie",8),
        e("fezandipiti",7), e("zekrom",7));
    cat("forest",    "Forêt / Jungle",     "Forest / Jungle",
        e("cobalion",14), e("terrakion",14), e("virizion",14), e("calyrex",12),
        e("kubfu",12), e("tapubulu",10), e("tapukoko",10), e("yveltal",14));
    cat("plains",    "Plaines / Savane",   "Plains / Savanna",
        e("hooh",22), e("xerneas",14), e("okidogi",12), e("landorus",12),
        e("cresselia",10), e("thundurus",10), e("tornadus",10), e("regieleki",10));
    cat("desert",    "Désert / Badlands",  "Desert / Badlands",
        e("groudon",18), e("regirock",16), e("regigigas",16), e("tinglu",14),
        e("heatran",14), e("yveltal",12), e("zacian",10));
    cat("volcanic",  "Volcanique",         "Volcanic",
        e("groudon",45), e("heatran",40), e("reshiram",15));
    cat("ice",       "Glace / Neige",      "Ice / Snow",
        e("articuno",28), e("chienpao",24), e("glastrier",18), e("kyurem",18), e("regice",12));
    cat("swamp",     "Marais",             "Swamp",
        e("enamorus",45), e("wochien",35), e("spectrier",20));
    cat("spooky",    "Sombre / Sinistre",  "Spooky",
        e("wochien",28), e("spectrier",24), e("zacian",24), e("zamazenta",24));
    cat("deep_dark", "Deep Dark",          "Deep Dark",
        e("regidrago",55), e("cosmog",45));
    cat("cave",      "Grotte luxuriante",  "Lush Cave",
        e("ogerpon",70), e("diancie",30));
    cat("island",    "Îles",               "Islands",
        e("tapukoko",16), e("tapulele",16), e("tapubulu",16), e("tapufini",16),
        e("azelf",12), e("mesprit",12), e("uxie",12));
    cat("end",       "The End",            "The End",
        e("eternatus",20), e("giratina",20), e("necrozma",20), e("koraidon",20), e("miraidon",20));
    cat("nether",    "Nether",             "Nether",
        e("heatran",28), e("chiyu",24), e("groudon",16), e("yveltal",16), e("reshiram",16));
    cat("overworld", "Overworld (général)", "Overworld (general)",
        e("rayquaza",10), e("zygarde",14), e("latias",10), e("latios",10), e("terapagos",10),
        e("articuno",8), e("zapdos",8), e("moltres",8), e("raikou",7), e("entei",7), e("suicune",8));
  }

  private LegendaryBiomes(){}

  /** Ordre de priorité : {pool, namespace, path}. */
  private static final String[][] TAG_ORDER = {
    {"ocean","cobblemon","is_ocean"},{"ocean","cobblemon","is_deep_ocean"},{"ocean","cobblemon","is_frozen_ocean"},
    {"ocean","cobblemon","is_coast"},{"ocean","cobblemon","is_beach"},{"ocean","cobblemon","is_river"},
    {"mountain","cobblemon","is_mountain"},{"mountain","cobblemon","is_peak"},{"mountain","cobblemon","is_sky"},
    {"forest","cobblemon","is_forest"},{"forest","cobblemon","is_jungle"},{"forest","cobblemon","is_bamboo"},{"forest","cobblemon","is_snowy_taiga"},
    {"plains","cobblemon","is_plains"},{"plains","cobblemon","is_savanna"},{"plains","cobblemon","is_floral"},
    {"desert","cobblemon","is_desert"},{"desert","cobblemon","is_sandy"},{"desert","cobblemon","is_badlands"},
    {"volcanic","cobblemon","is_volcanic"},
    {"ice","cobblemon","is_freezing"},{"ice","cobblemon","is_glacial"},
    {"swamp","cobblemon","is_swamp"},
    {"spooky","cobblemon","is_spooky"},
    {"deep_dark","cobblemon","is_deep_dark"},
    {"cave","cobblemon","is_lush"},
    {"island","cobblemon","is_island"},
    {"end","cobblemon","is_end"},
    {"nether","cobblemon","nether/is_wasteland"},{"nether","cobblemon","nether/is_basalt"},{"nether","cobblemon","nether/is_soul_sand"},
  };

  /**
   * Resolves the biome at the player's position by reflection and returns the category of the
   * first TAG_ORDER row whose tag contains it, so row order matters: a biome tagged both is_ocean
   * and is_freezing becomes ocean. Any exception, including a missing method, yields DEFAULT_CAT.
   */
  public static String categoryOf(class_3222 player){
    try {
      class_1937 world = player.method_37908();
      class_2338 pos = player.method_24515();
      class_6880<?> biome = (class_6880<?>) world.getClass().getMethod("method_23753", class_2338.class).invoke(world, pos);
      if (biome == null) return DEFAULT_CAT;
      for (String[] t : TAG_ORDER) {
        if (inTag(biome, t[1], t[2])) return t[0];
      }
      // No tag matched, so the id text decides; an unreadable id arrives as an empty string, which
      // matches no keyword and so gives DEFAULT_CAT.
      return classifyId(biomeId(biome)); // fallback sur l'id du biome
    } catch (Throwable ignore) { return DEFAULT_CAT; }
  }

  /**
   * Same biome lookup as categoryOf, returning the id text for display: '?' on any failure and an
   * empty string when the biome has no key.
   */
  public static String biomeIdOf(class_3222 player){
    try {
      class_1937 world = player.method_37908();
      class_2338 pos = player.method_24515();
      class_6880<?> biome = (class_6880<?>) world.getClass().getMethod("method_23753", class_2338.class).invoke(world, pos);
      return biomeId(biome);
    } catch (Throwable ignore) { return "?"; }
  }

  /**
   * Builds the tag key namespace:path in the registry given by class_7924.field_41236 and asks the
   * biome holder whether it belongs; only a Boolean true counts, and any other result or any
   * exception gives false.
   */
  private static boolean inTag(class_6880<?> biome, String ns, String path){
    try {
      class_2960 id = class_2960.method_60655(ns, path);
      class_6862<?> key = class_6862.method_40092(class_7924.field_41236, id);
      Object r = biome.getClass().getMethod("method_40220", class_6862.class).invoke(biome, key);
      return Boolean.TRUE.equals(r);
    } catch (Throwable ignore) { return false; }
  }

  /**
   * Reads the biome's optional registry key and returns its identifier as text, e.g.
   * minecraft:plains; an absent key or any failure returns an empty string.
   */
  private static String biomeId(class_6880<?> biome){
    try {
      Optional<?> ref = (Optional<?>) biome.getClass().getMethod("method_40230").invoke(biome);
      if (ref == null || !ref.isPresent()) return "";
      class_5321<?> key = (class_5321<?>) ref.get();
      return key.method_29177().toString();
    } catch (Throwable ignore) { return ""; }
  }

  /**
   * Keyword fallback checked top to bottom, and the first hit wins. Order decides overlaps:
   * minecraft:frozen_ocean becomes ocean before the ice test is reached, and minecraft:snowy_taiga
   * becomes forest.
   */
  private static String classifyId(String id){
    if (id == null) return DEFAULT_CAT;
    String l = id.toLowerCase(Locale.ROOT);
    if (l.contains("ocean") || l.contains("beach") || l.contains("river") || l.contains("coast")) return "ocean";
    if (l.contains("peak") || l.contains("mountain") || l.contains("hill") || l.contains("windswept")) return "mountain";
    // dark_forest is excluded here so that it falls through to spooky further down.
    if (l.contains("jungle") || (l.contains("forest") && !l.contains("dark_forest")) || l.contains("taiga") || l.contains("grove")) return "forest";
    // A savanna id that also contains plateau goes to desert; minecraft:savanna alone passes on to
    // the plains test on the next line.
    if (l.contains("desert") || l.contains("badlands") || (l.contains("savanna") && l.contains("plateau"))) return "desert";
    if (l.contains("savanna") || l.contains("plains") || l.contains("meadow") || l.contains("sunflower")) return "plains";
    if (l.contains("frozen") || l.contains("snow") || l.contains("ice") || l.contains("cold")) return "ice";
    if (l.contains("swamp") || l.contains("mangrove")) return "swamp";
    if (l.contains("dark_forest") || l.contains("spooky")) return "spooky";
    if (l.contains("deep_dark")) return "deep_dark";
    if (l.contains("lush_caves")) return "cave";
    if (l.contains("nether") || l.contains("basalt") || l.contains("soul_sand") || l.contains("crimson") || l.contains("warped") || l.contains("crimson")) return "nether";
    if (l.contains("end") || l.contains("the_end")) return "end";
    return DEFAULT_CAT;
  }

  /**
   * Unknown or null category ids get the overworld pool, so callers always receive a pool.
   */
  public static Entry[] pool(String cat){
    Entry[] p = POOLS.get(cat);
    return p != null ? p : POOLS.get(DEFAULT_CAT);
  }

  /**
   * Picks the English or French label map; an unknown id is returned unchanged as its own label.
   */
  public static String label(String cat, boolean en){
    String l = (en ? CAT_LABEL_EN : CAT_LABEL_FR).get(cat);
    return l != null ? l : cat;
  }

  /**
   * Strips any namespace and capitalises the first letter: cobblemon:kyogre gives Kyogre. If
   * nothing follows the colon, the input is returned as is.
   */
  public static String displayName(String species){
    if (species == null || species.isEmpty()) return "?";
    String nm = species;
    int c = nm.indexOf(':');
    if (c >= 0) nm = nm.substring(c + 1);
    if (nm.isEmpty()) return species;
    return Character.toUpperCase(nm.charAt(0)) + nm.substring(1);
  }

  /** Tire une espèce pondérée par la rareté de la catégorie. */
  public static String roll(String cat){
    // Weighted draw: pick is uniform in [0, total) and the first entry whose running sum exceeds
    // it wins. For volcanic (45, 40, 15), picks 0-44 give groudon, 45-84 give heatran and 85-99
    // give reshiram.
    Entry[] pool = pool(cat);
    int total = 0; for (Entry en : pool) total += Math.max(0, en.weight);
    // A pool with no positive weight cannot be drawn from, so a fixed species is returned instead.
    if (total <= 0) return "rayquaza";
    int pick = ThreadLocalRandom.current().nextInt(total), acc = 0;
    for (Entry en : pool) { acc += Math.max(0, en.weight); if (pick < acc) return en.species; }
    return pool[pool.length - 1].species;
  }

  /** Payload info : catégorie + pool avec probabilités (poids/total en %), trié par chance. */
  public static JsonObject infoJson(class_3222 player, boolean en){
    // Category and biome id are resolved separately, so each call does its own reflective biome
    // lookup.
    String cat = categoryOf(player);
    String biome = biomeIdOf(player);
    Entry[] pool = pool(cat);
    int total = 0; for (Entry e : pool) total += Math.max(0, e.weight);
    JsonObject info = new JsonObject();
    info.addProperty("kind", "leginfo");
    info.addProperty("cat", cat);
    info.addProperty("catLabel", label(cat, en));
    info.addProperty("biome", biome);
    info.addProperty("lang", en ? "en" : "fr");
    JsonArray list = new JsonArray();
    List<Entry> sorted = new ArrayList<>();
    for (Entry e : pool) sorted.add(e);
    // Highest weight first; Collections.sort is stable, so equal weights keep their declaration
    // order, as with the three 24-weight entries of spooky.
    Collections.sort(sorted, (a, b) -> Integer.compare(b.weight, a.weight));
    for (Entry e : sorted) {
      JsonObject o = new JsonObject();
      o.addProperty("id", e.species);
      o.addProperty("name", displayName(e.species));
      // Percentage of the clamped total, rounded to nearest: a weight of 20 out of 100 gives 20. A
      // zero total reports 0 rather than dividing by zero.
      o.addProperty("pct", total <= 0 ? 0 : Math.round(100f * e.weight / total));
      o.addProperty("weight", e.weight);
      list.add(o);
    }
    info.add("list", list);
    return info;
  }
}
