/*
 * Runs a crafting station whose recipe catalog and per-player talent levels live in two JSON
 * files, read and written through JsonStore. catalog() seeds a built-in set of recipes and talent
 * metadata when the stored file has no "recipes" key. Every other method reads recipes through it
 * on each call. view() turns each recipe into a status object (ready, missing or locked) from an
 * inventory tally and the stored talent level. craft() re-runs the same two checks, removes
 * ingredients slot by slot, then runs the recipe's give command. onCapture() raises capped talent
 * counters for captured species, whose names speciesFromCapture() pulls out by reflection.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Forgeron.
 * Catalogue de recettes (cat: outils / armures / skins) lu depuis
 * forge_recipes.json, avec contrainte de TALENT. Craft : retire les items
 * reels (registre) seulement si talent OK + stock OK, puis execute la commande
 * give de la recette.
 *
 * Talents : compteur persistant forge_talents.json [uuid_joueur][talent]=niveau.
 * +1 par capture d'une espece liee (max 5).
 */
public final class Forge {

    /**
     * Only static members; no instance is ever created.
     */
    private Forge() {}

    /**
     * Both names are handed to JsonStore as keys; the recipe file holds "recipes" and
     * "talentMeta", the talent file maps a player UUID string to an object of talent id to level.
     */
    private static final String RECIPES_FILE = "forge_recipes.json";
    private static final String TALENTS_FILE = "forge_talents.json";

    public static JsonObject catalog() {
        // A stored file that already has "recipes" is returned as is, even without "talentMeta";
        // talentSpecies and onCapture both cope with that key being absent.
        JsonObject c = JsonStore.read(RECIPES_FILE);
        if (!c.has("recipes")) {
            c = defaultCatalog();
            JsonStore.write(RECIPES_FILE, c);
        }
        return c;
    }

    public static void ensureCatalog() {
        // Runs the same seed-and-write path as catalog() and drops the result, so the recipe file
        // can be created before the first menu request.
        catalog();
    }

    private static JsonObject defaultCatalog() {
        JsonObject root = new JsonObject();
        // Each recipe's talent id must match a talentMeta key added below for its species to be
        // listed and for captures to raise it; one talent can gate several recipes, e.g.
        // onix_picks gates the pickaxe, the chestplate and the helmet skin.
        JsonArray recipes = new JsonArray();

        // isForgePickaxe looks for the text "Pioche Onix" in an item's name, so the custom_name in
        // this give command has to keep containing it for the forged pickaxe to be recognised.
        recipes.add(recipe("onix_pickaxe", "Pioche Onix", "outils", "minecraft:netherite_pickaxe",
            "Utilité : permet de miner en 1×2",
            "Effet de l'outil : Mine une zone de 1×2 blocs.", "onix_picks", "Pioches Onix / Steelix / Mega-Steelix", 1,
            "give @s minecraft:netherite_pickaxe[custom_name='{\"text\":\"Pioche Onix\",\"italic\":false,\"color\":\"gold\"}',lore=['{\"text\":\"Mine une zone 1x2\",\"color\":\"gray\",\"italic\":false}','{\"text\":\"telsavel:onix_pickaxe\",\"color\":\"dark_gray\",\"italic\":false}'],enchantment_glint_override=true] 1",
            ing("minecraft:netherite_pickaxe", "Pioche en netherite", 1),
            ing("cobblemon:hard_stone", "Cœur de roche d'Onix", 8)));

        recipes.add(recipe("azure_flute", "Flûte Azur", "outils", "minecraft:goat_horn",
            "Utilité : invoque Arceus (Myths & Legends)",
            "Effet : objet légendaire Myths & Legends.", "azure_flute", "Flûte Azur (captures légendaires)", 1,
            "give @s mythsandlegends:azure_flute 1",
            ing("minecraft:nether_star", "Étoile du Nether", 1),
            ing("cobblemon:dragon_scale", "Écaille de dragon", 4),
            ing("minecraft:gold_block", "Bloc d'or", 2)));

        recipes.add(recipe("biome_compass", "Boussole des biomes", "outils", "minecraft:compass",
            "Utilité : compteur / boussole de progression",
            "Effet : objet Counter Cobblemon.", "biome_compass", "Boussoles des biomes", 1,
            "give @s cobbled_counter:counter 1",
            ing("minecraft:compass", "Boussole", 1),
            ing("minecraft:ender_eye", "Œil de l'Ender", 4),
            ing("cobblemon:dawn_stone", "Pierre Aube", 1)));

        recipes.add(recipe("malvalame_sword", "Épée de Malvalame", "outils", "minecraft:netherite_sword",
            "Utilité : lame imprégnée de Malvalame",
            "Effet de l'outil : Tranchant V + Recul II.", "malvalame_sword", "Épées Malvalame / Absol", 1,
            "give @s minecraft:netherite_sword[custom_name='{\"text\":\"Épée de Malvalame\",\"italic\":false,\"color\":\"dark_purple\"}',enchantments={levels:{'minecraft:sharpness':5,'minecraft:knockback':2}},lore=['{\"text\":\"telsavel:malvalame_sword\",\"color\":\"dark_gray\",\"italic\":false}']] 1",
            ing("minecraft:netherite_sword", "Épée en netherite", 1),
            ing("cobblemon:razor_claw", "Griffe rasoir", 4),
            ing("minecraft:echo_shard", "Éclat de résonance", 4)));

        recipes.add(recipe("scizor_hoe", "Houe Cizayox", "outils", "minecraft:netherite_hoe",
            "Utilité : labour accéléré style Cizayox",
            "Effet de l'outil : Efficacité V + Fortune III.", "scizor_hoe", "Houes Cizayox / Scyther", 1,
            "give @s minecraft:netherite_hoe[custom_name='{\"text\":\"Houe Cizayox\",\"italic\":false,\"color\":\"red\"}',enchantments={levels:{'minecraft:efficiency':5,'minecraft:fortune':3}},lore=['{\"text\":\"telsavel:scizor_hoe\",\"color\":\"dark_gray\",\"italic\":false}']] 1",
            ing("minecraft:netherite_hoe", "Houe en netherite", 1),
            ing("cobblemon:metal_coat", "Peau métal", 4),
            ing("minecraft:iron_block", "Bloc de fer", 4)));

        recipes.add(recipe("venusaur_scythe", "Faux Florizarre", "outils", "minecraft:netherite_hoe",
            "Utilité : récolte de zone végétale",
            "Effet de l'outil : Fortune III + Unbreaking III.", "venusaur_scythe", "Faux Florizarre / Herbizarre", 1,
            "give @s minecraft:netherite_hoe[custom_name='{\"text\":\"Faux Florizarre\",\"italic\":false,\"color\":\"green\"}',enchantments={levels:{'minecraft:fortune':3,'minecraft:unbreaking':3}},lore=['{\"text\":\"telsavel:venusaur_scythe\",\"color\":\"dark_gray\",\"italic\":false}']] 1",
            ing("minecraft:netherite_hoe", "Houe en netherite", 1),
            ing("cobblemon:miracle_seed", "Grain miracle", 4),
            ing("minecraft:moss_block", "Bloc de mousse", 8)));

        // A talentLevel of 2 needs two captures of linked species; onCapture stops counting at 5,
        // so a recipe requiring more than 5 could never unlock.
        recipes.add(recipe("steelix_chest", "Plastron Steelix", "armures", "minecraft:netherite_chestplate",
            "Utilité : protection rocheuse",
            "Effet : Protection IV + Épines III.", "onix_picks", "Pioches Onix / Steelix / Mega-Steelix", 2,
            "give @s minecraft:netherite_chestplate[custom_name='{\"text\":\"Plastron Steelix\",\"italic\":false,\"color\":\"gray\"}',enchantments={levels:{'minecraft:protection':4,'minecraft:thorns':3}},lore=['{\"text\":\"telsavel:steelix_chest\",\"color\":\"dark_gray\",\"italic\":false}']] 1",
            ing("minecraft:netherite_chestplate", "Plastron en netherite", 1),
            ing("cobblemon:hard_stone", "Cœur de roche d'Onix", 12),
            ing("cobblemon:metal_coat", "Peau métal", 4)));

        recipes.add(recipe("scizor_boots", "Bottes Cizayox", "armures", "minecraft:netherite_boots",
            "Utilité : mobilité acérée",
            "Effet : Depth Strider III + Feather Falling IV.", "scizor_hoe", "Houes Cizayox / Scyther", 2,
            "give @s minecraft:netherite_boots[custom_name='{\"text\":\"Bottes Cizayox\",\"italic\":false,\"color\":\"red\"}',enchantments={levels:{'minecraft:depth_strider':3,'minecraft:feather_falling':4}},lore=['{\"text\":\"telsavel:scizor_boots\",\"color\":\"dark_gray\",\"italic\":false}']] 1",
            ing("minecraft:netherite_boots", "Bottes en netherite", 1),
            ing("cobblemon:metal_coat", "Peau métal", 6)));

        recipes.add(recipe("skin_onix_helm", "Casque cosmétique Onix", "skins", "minecraft:carved_pumpkin",
            "Utilité : skin tête Onix (cosmétique)",
            "Effet : purement cosmétique.", "onix_picks", "Pioches Onix / Steelix / Mega-Steelix", 1,
            "give @s minecraft:carved_pumpkin[custom_name='{\"text\":\"Casque cosmétique Onix\",\"italic\":false,\"color\":\"gold\"}',lore=['{\"text\":\"Skin Forgeron\",\"color\":\"gray\",\"italic\":false}']] 1",
            ing("minecraft:carved_pumpkin", "Citrouille sculptée", 1),
            ing("cobblemon:hard_stone", "Cœur de roche d'Onix", 4)));

        recipes.add(recipe("skin_azure_cape", "Cape Azur", "skins", "minecraft:elytra",
            "Utilité : skin cape Azur",
            "Effet : élytres renommées (cosmétique).", "azure_flute", "Flûte Azur (captures légendaires)", 1,
            "give @s minecraft:elytra[custom_name='{\"text\":\"Cape Azur\",\"italic\":false,\"color\":\"aqua\"}',lore=['{\"text\":\"Skin Forgeron\",\"color\":\"gray\",\"italic\":false}']] 1",
            ing("minecraft:elytra", "Élytres", 1),
            ing("minecraft:phantom_membrane", "Membrane de Phantom", 8)));

        root.add("recipes", recipes);

        // Species entries are bare lowercase names without a namespace; onCapture compares them
        // case-insensitively with the normalised capture name.
        JsonObject tm = new JsonObject();
        tm.add("onix_picks", talentMeta("Pioches Onix / Steelix / Mega-Steelix", "onix", "steelix"));
        tm.add("azure_flute", talentMeta("Flûte Azur (captures légendaires)", "arceus", "dialga", "palkia", "giratina"));
        tm.add("biome_compass", talentMeta("Boussoles des biomes", "unown", "porygon", "porygon2", "porygonz"));
        tm.add("malvalame_sword", talentMeta("Épées Malvalame / Absol", "absol", "houndoom", "mightyena"));
        tm.add("scizor_hoe", talentMeta("Houes Cizayox / Scyther", "scyther", "scizor", "kleavor"));
        tm.add("venusaur_scythe", talentMeta("Faux Florizarre / Herbizarre", "bulbasaur", "ivysaur", "venusaur"));
        root.add("talentMeta", tm);
        return root;
    }

    /** Helper : méta d'un talent = label affiché + liste d'espèces qui le font monter. */
    private static JsonObject talentMeta(String label, String... species) {
        // The label is what the menu shows for the talent; the species array is what onCapture
        // scans and what enrich returns as talentSpecies.
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        JsonArray arr = new JsonArray();
        for (String s : species) arr.add(s);
        o.add("species", arr);
        return o;
    }

    private static JsonObject ing(String id, String label, int count) {
        // The id must equal the registry id string produced by itemId, e.g. "minecraft:compass";
        // count is a total summed across all inventory slots, not per stack.
        JsonObject o = new JsonObject();
        o.addProperty("id", id); o.addProperty("label", label); o.addProperty("count", count);
        return o;
    }

    private static JsonObject recipe(String id, String label, String cat, String icon,
                                     String utility, String effect,
                                     String talent, String talentLabel, int talentLevel,
                                     String give, JsonObject... ingredients) {
        // The "give" text is run as a command by craft once the ingredients are gone; talent and
        // talentLevel are the unlock condition checked by both enrich and craft.
        JsonObject o = new JsonObject();
        o.addProperty("id", id); o.addProperty("label", label); o.addProperty("cat", cat);
        o.addProperty("icon", icon);
        o.addProperty("utility", utility);
        o.addProperty("effect", effect);
        o.addProperty("talent", talent); o.addProperty("talentLabel", talentLabel);
        o.addProperty("talentLevel", talentLevel); o.addProperty("give", give);
        JsonArray ia = new JsonArray(); for (JsonObject ig : ingredients) ia.add(ig);
        o.add("ingredients", ia);
        // Nombre de composants de la recette.
        o.addProperty("components", ia.size());
        return o;
    }

    /** Vue enrichie : stock + talent du joueur. */
    public static JsonArray view(class_3222 player, String cat) {
        JsonArray out = new JsonArray();
        // Inventory is tallied once per call, so every recipe in this view is judged against the
        // same snapshot.
        Map<String, Integer> stock = countAll(player);
        UUID u = player.method_5667();
        for (JsonElement e : catalog().getAsJsonArray("recipes")) {
            JsonObject r = e.getAsJsonObject();
            String catR = r.get("cat").getAsString();
            // A null, empty or "tous" category (any case) keeps every recipe; otherwise the match
            // ignores case, so "ARMURES" keeps steelix_chest and scizor_boots.
            if (cat != null && !cat.isEmpty() && !"tous".equalsIgnoreCase(cat) && !cat.equalsIgnoreCase(catR)) continue;
            out.add(enrich(r, u, stock));
        }
        return out;
    }

    private static JsonObject enrich(JsonObject r, UUID u, Map<String, Integer> stock) {
        // A new object is built, so the catalog entry itself is not modified by the view.
        JsonObject o = new JsonObject();
        String catR = r.get("cat").getAsString();
        o.addProperty("id", r.get("id").getAsString());
        o.addProperty("label", r.get("label").getAsString());
        o.addProperty("cat", catR);
        o.addProperty("catLabel", catLabel(catR));
        o.addProperty("icon", r.get("icon").getAsString());
        // utility and effect are optional in stored recipes and fall back to an empty string.
        o.addProperty("utility", r.has("utility") ? r.get("utility").getAsString() : "");
        o.addProperty("effect", r.has("effect") ? r.get("effect").getAsString() : "");
        // Talent requis, niveau du joueur et espèces qui le font monter.
        String tal = r.get("talent").getAsString();
        o.addProperty("talent", tal);
        o.addProperty("talentLabel", r.get("talentLabel").getAsString());
        int need = r.get("talentLevel").getAsInt();
        // talentLevel reads the talents file again on each call, so a view reads it once per
        // listed recipe.
        int have = talentLevel(u, tal);
        o.addProperty("talentLevel", need);
        o.addProperty("talentHave", have);
        o.add("talentSpecies", talentSpecies(tal));
        // Older catalog entries written without "components" fall back to the ingredient count.
        o.addProperty("components", r.has("components") ? r.get("components").getAsInt() : r.getAsJsonArray("ingredients").size());
        String talentStatus = (have >= need) ? "ok" : "locked";
        boolean stockMiss = false;
        JsonArray ings = new JsonArray();
        for (JsonElement ie : r.getAsJsonArray("ingredients")) {
            JsonObject ing = ie.getAsJsonObject();
            String id = ing.get("id").getAsString();
            int c = ing.get("count").getAsInt();
            // Items absent from the inventory tally count as 0.
            int got = stock.getOrDefault(id, 0);
            JsonObject io = new JsonObject();
            io.addProperty("id", id); io.addProperty("label", ing.get("label").getAsString());
            io.addProperty("need", c); io.addProperty("have", got);
            ings.add(io);
            // The loop does not stop at the first shortfall, so need/have is reported for every
            // ingredient.
            if (got < c) stockMiss = true;
        }
        o.add("ingredients", ings);
        // Locked wins over missing: steelix_chest with talent 1 of 2 is "locked" even with a full
        // stock; with talent 2 and 10 of 12 hard stones it is "missing".
        String status = (talentStatus.equals("locked")) ? "locked" : stockMiss ? "missing" : "ready";
        o.addProperty("status", status);
        return o;
    }

    private static String catLabel(String cat) {
        if (cat == null) return "";
        // Case is ignored for known categories; any other category string is shown unchanged.
        switch (cat.toLowerCase(Locale.ROOT)) {
            case "outils": return "Outils";
            case "armures": return "Armures";
            case "skins": return "Skins";
            default: return cat;
        }
    }

    private static JsonArray talentSpecies(String talentId) {
        JsonArray arr = new JsonArray();
        if (talentId == null || talentId.isEmpty()) return arr;
        // Any failure while reading talentMeta, such as a non-object entry, ends with whatever
        // species were collected so far.
        try {
            JsonObject tm = catalog().getAsJsonObject("talentMeta");
            if (tm == null || !tm.has(talentId)) return arr;
            JsonObject meta = tm.getAsJsonObject(talentId);
            if (meta == null || !meta.has("species")) return arr;
            for (JsonElement se : meta.getAsJsonArray("species")) {
                arr.add(se.getAsString());
            }
        } catch (Throwable ignored) {}
        return arr;
    }

    /** Craft : vérif talent + stock, retrait réel, puis give. */
    public static String craft(class_3222 player, String recipeId) {
        JsonObject found = null;
        // Ids are compared exactly and case-sensitively; with duplicate ids the first recipe in
        // the array wins.
        for (JsonElement e : catalog().getAsJsonArray("recipes")) {
            JsonObject r = e.getAsJsonObject();
            if (recipeId.equals(r.get("id").getAsString())) { found = r; break; }
        }
        if (found == null) return "Recette introuvable.";
        UUID u = player.method_5667();
        // The talent check is repeated here instead of trusting the menu status, since the talent
        // file may have changed after the view was built.
        int need = found.get("talentLevel").getAsInt();
        int have = talentLevel(u, found.get("talent").getAsString());
        if (have < need) {
            return "Verrouillé — talent requis : " + found.get("talentLabel").getAsString()
                + " (niveau " + need + ", tu as " + have + ").";
        }
        // A fresh tally is taken and every ingredient is checked before anything is removed, so a
        // shortfall such as "Manquant : Peau métal (3/4)." leaves the inventory untouched.
        Map<String, Integer> stock = countAll(player);
        for (JsonElement ie : found.getAsJsonArray("ingredients")) {
            JsonObject ing = ie.getAsJsonObject();
            String id = ing.get("id").getAsString();
            int c = ing.get("count").getAsInt();
            if (stock.getOrDefault(id, 0) < c) {
                return "Manquant : " + ing.get("label").getAsString() + " (" + stock.getOrDefault(id, 0) + "/" + c + ").";
            }
        }
        // Removal follows the recipe's ingredient order and starts only after every count has
        // passed.
        for (JsonElement ie : found.getAsJsonArray("ingredients")) {
            JsonObject ing = ie.getAsJsonObject();
            if (!removeItems(player, ing.get("id").getAsString(), ing.get("count").getAsInt())) {
                return "Échec retrait : " + ing.get("label").getAsString() + " — craft annulé.";
            }
        }
        // The give command runs only after every ingredient removal returned true.
        PendingTp.runCmd(player, found.get("give").getAsString());
        return "Forgé : " + found.get("label").getAsString() + " !";
    }

    /**
     * Map talentId -> icône (depuis le catalogue) : première recette rencontrée
     * pour chaque talent.
     */
    public static JsonObject talentIcons() {
        // The first recipe seen for a talent sets its icon, so catalog order decides: onix_picks
        // maps to the netherite pickaxe, not the chestplate.
        JsonObject m = new JsonObject();
        try {
            JsonObject c = catalog();
            for (JsonElement e : c.getAsJsonArray("recipes")) {
                // Non-object entries are skipped, and any exception returns the map built up to
                // that point.
                if (!e.isJsonObject()) continue;
                JsonObject r = e.getAsJsonObject();
                if (r.has("talent") && r.has("icon")) {
                    String tal = r.get("talent").getAsString();
                    if (tal != null && !tal.isEmpty() && !m.has(tal)) {
                        m.addProperty(tal, r.get("icon").getAsString());
                    }
                }
            }
        } catch (Throwable ignored) {}
        return m;
    }

    /* ============================ TALENTS ============================ */

    public static int talentLevel(UUID u, String talent) {
        // The player's UUID string is the top-level key; an unknown player or talent reads as
        // level 0.
        JsonObject all = JsonStore.read(TALENTS_FILE);
        if (!all.has(u.toString())) return 0;
        JsonObject mine = all.getAsJsonObject(u.toString());
        return mine.has(talent) ? mine.get(talent).getAsInt() : 0;
    }

    /** Hook de capture Cobblemon : +1 (max 5) aux talents liés à l'espèce. */
    public static void onCapture(UUID player, String species) {
        if (player == null || species == null || species.isEmpty()) return;
        // Normalising turns "Cobblemon:Scizor " into "scizor": lowercase first, then the namespace
        // is stripped, then surrounding spaces trimmed.
        String sl = species.toLowerCase(Locale.ROOT).replace("cobblemon:", "").trim();
        JsonObject cat = catalog();
        if (!cat.has("talentMeta")) return;
        // Every talent whose species list contains the name is raised, so a species listed under
        // two talents would raise both; in the default catalog no species appears twice.
        for (Map.Entry<String, JsonElement> e : cat.getAsJsonObject("talentMeta").entrySet()) {
            JsonObject meta = e.getValue().getAsJsonObject();
            if (!meta.has("species")) continue;
            boolean match = false;
            for (JsonElement se : meta.getAsJsonArray("species")) {
                if (sl.equalsIgnoreCase(se.getAsString())) { match = true; break; }
            }
            if (!match) continue;
            final String talentKey = e.getKey();
            // Each matching talent gets its own read-modify-write through JsonStore.update.
            JsonStore.update(TALENTS_FILE, json -> {
                JsonObject mine = json.has(player.toString()) ? json.getAsJsonObject(player.toString()) : new JsonObject();
                int cur = mine.has(talentKey) ? mine.get(talentKey).getAsInt() : 0;
                // At 5 nothing is written, which caps the level; the player object is added back
                // so a first capture creates it in the file.
                if (cur < 5) { mine.addProperty(talentKey, cur + 1); json.add(player.toString(), mine); }
            });
        }
    }

    /** Extrait le nom d'espèce d'un événement de capture (réflexion, best-effort). */
    public static String speciesFromCapture(Object capture) {
        try {
            // The chain is getPokemon, then getSpecies, then getName or showdownId; every failure
            // returns an empty string, which onCapture ignores.
            Object pokemon = capture.getClass().getMethod("getPokemon").invoke(capture);
            if (pokemon == null) return "";
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            if (species == null) return "";
            // Pour l'espèce on prend getName ou showdownId.
            try {
                Object nm = species.getClass().getMethod("getName").invoke(species);
                if (nm != null) return String.valueOf(nm);
            } catch (Throwable ignored) {}
            // fallback pour les builds sans getName.
            try { Object s = species.getClass().getMethod("showdownId").invoke(species); return s != null ? String.valueOf(s) : ""; } catch (Throwable ignored) {}
            return "";
        } catch (Throwable t) { return ""; }
    }

    /** Objet forgé = pioche Onix, identifié par son custom_name. */
    public static boolean isForgePickaxe(class_1799 stack) {
        // Null or empty stacks are rejected; any stack whose name text contains "Pioche Onix"
        // matches, whatever item it is.
        if (stack == null || stack.method_7960()) return false;
        try {
            String n = stack.method_7964().getString();
            return n != null && n.contains("Pioche Onix");
        } catch (Throwable t) { return false; }
    }

    /**
     * The flag is per thread: runExtraBreak sets it for the duration of r and the finally block
     * clears it even if r throws, so code running inside r on the same thread sees breakingExtra()
     * as true.
     */
    private static final ThreadLocal<Boolean> BREAKING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    public static boolean breakingExtra() { return Boolean.TRUE.equals(BREAKING.get()); }
    public static void runExtraBreak(Runnable r) {
        BREAKING.set(Boolean.TRUE);
        try { r.run(); } finally { BREAKING.set(Boolean.FALSE); }
    }

    /* ============================ PLUMBING ============================ */

    private static Map<String, Integer> countAll(class_3222 p) {
        // Counts are summed per registry id across all slots; an exception part way leaves the
        // totals gathered so far.
        Map<String, Integer> m = new HashMap<>();
        try {
            class_1661 inv = p.method_31548();
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 s = inv.method_5438(i);
                if (s == null || s.method_7960()) continue;
                String id = itemId(s);
                // Stacks whose id cannot be resolved are left out of the tally.
                if (id != null) m.put(id, m.getOrDefault(id, 0) + s.method_7947());
            }
        } catch (Throwable ignored) {}
        return m;
    }

    private static String itemId(class_1799 stack) {
        try {
            // Looks up the stack's item in the registry and returns its id as a string such as
            // "cobblemon:hard_stone", or null if that fails.
            return class_7923.field_41178.method_10221(stack.method_7909()).toString();
        } catch (Throwable t) { return null; }
    }

    /** Retire `count` items de l'id donné. Retourne true si tout retiré. */
    private static boolean removeItems(class_3222 p, String itemId, int count) {
        try {
            class_1661 inv = p.method_31548();
            // Whole stacks are emptied until the remainder fits in one stack, which is then
            // shrunk: for 8 hard stones in stacks of 5 and 6, the first slot is cleared (left 3)
            // and the second is set to 3.
            int left = count;
            for (int i = 0; i < inv.method_5439() && left > 0; i++) {
                class_1799 s = inv.method_5438(i);
                if (s == null || s.method_7960() || !itemId.equals(itemId(s))) continue;
                int n = s.method_7947();
                if (n <= left) {
                    inv.method_5447(i, class_1799.field_8037);
                    left -= n;
                } else {
                    s.method_7939(n - left);
                    left = 0;
                }
            }
            // Returns false when the inventory held fewer than count matching items or any
            // exception occurred.
            return left == 0;
        } catch (Throwable t) { return false; }
    }
}
