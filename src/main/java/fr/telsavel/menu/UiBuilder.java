/*
 * Builds the JSON state a player menu screen renders, serialized to a string, for one of ten
 * sections chosen by index. build writes the common fields (section, tab, world, player identity,
 * extra string) and then dispatches to one private builder per section. Each builder adds its own
 * keys by reading Economy, Profiles, Auction, Shop, Ranked and other helpers. The tab number
 * selects a sub-view inside a section. The free-form extra string carries section-specific input
 * such as a forge selection, guild mode, warp filter or auction search. All builders write into
 * the same root object, so a key written later replaces an earlier one.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

public final class UiBuilder {
    private UiBuilder() {}

    /**
     * Section labels in the same order as the switch cases in build, so SECS[sec] names the
     * section that index produces; for example index 9 is "Forgeron", which is handled by forge.
     */
    public static final String[] SECS = {
        "Dresseur", "Monde", "Quêtes", "Guilde", "Warps", "HDV", "Boutique", "Ranked", "Battle Pass", "Forgeron"
    };

    /**
     * The extra string is used twice: it is stored under "extra" with null turned into an empty
     * string, and it is passed on as the section argument, whose meaning depends on sec.
     */
    public static String build(class_3222 p, int sec, int tab, String world, String forgeSel) {
        JsonObject o = new JsonObject();
        o.addProperty("sec", sec);
        o.addProperty("tab", tab);
        o.addProperty("world", world);
        o.addProperty("name", p.method_5477().getString());
        o.addProperty("uuid", p.method_5667().toString());
        o.addProperty("extra", forgeSel == null ? "" : forgeSel);
        // Each case writes its own keys on top of the common ones; sections 2 and 8 ignore the tab
        // and just embed a view keyed by the player's UUID.
        switch (sec) {
            case 0 -> trainer(o, p, tab);
            case 1 -> worldSec(o, p, tab, world);
            case 2 -> o.add("quests", Quests.view(p.method_5667()));
            case 3 -> guild(o, p, tab, forgeSel);
            case 4 -> warps(o, p, tab, forgeSel);
            case 5 -> auction(o, p, tab, forgeSel);
            case 6 -> shop(o, p, tab);
            case 7 -> ranked(o, p, tab);
            case 8 -> o.add("pass", TfBridge.battlePassView(p.method_5667()));
            case 9 -> forge(o, p, tab, forgeSel);
            // Any sec outside 0 to 9, including negatives, falls back to the trainer section at
            // tab 0, while "sec" still reports the requested value.
            default -> trainer(o, p, 0);
        }
        return o.toString();
    }

    private static void forge(JsonObject o, class_3222 p, int tab, String sel) {
        // Tabs 1, 2 and 3 pick a named bucket; tab 0 and every other value, for example 7 or -1,
        // fall back to "tous".
        String bucket = tab == 1 ? "armures" : tab == 2 ? "outils" : tab == 3 ? "skins" : "tous";
        o.add("forge", Forge.view(p, bucket));
        o.addProperty("forgeSel", sel == null ? "" : sel);
    }

    /**
     * Fills the trainer profile: level progress, economy and profile values, battle pass tier,
     * kits, tags, favorites, soft ranks and two fixed reference tables.
     */
    private static void trainer(JsonObject o, class_3222 p, int tab) {
        UUID u = p.method_5667();
        long lv = Economy.level(u);
        long xp = Economy.xp(u);
        long next = Economy.xpForNext(lv);
        // Progress inside the current level is total XP minus the XP needed to reach that level,
        // clamped at zero; with xp 1500 and a threshold of 1200 this gives 300, and a threshold
        // above xp gives 0 instead of a negative value.
        long into = Math.max(0, xp - Economy.xpToReach(lv));
        o.addProperty("level", lv);
        o.addProperty("xp", xp);
        o.addProperty("into", into);
        o.addProperty("need", next);
        o.addProperty("rank", Economy.rank(lv));
        o.addProperty("grade", Profiles.grade(u));
        o.addProperty("tag", Profiles.tag(u));
        o.addProperty("badges", Profiles.badges(u));
        o.addProperty("skill", Economy.skill(u));
        o.addProperty("reach", Economy.reachLevel(u));
        o.addProperty("speed", Economy.speedLevel(u));
        o.addProperty("coins", Economy.coins(u));
        o.addProperty("pd", Economy.dollars(p).toString());
        o.addProperty("afk", Economy.afk(u));
        o.addProperty("dex", 0);
        // The battle pass view must carry "tier" and "premium"; if either is absent, get returns
        // null and the following getAs call throws, which aborts the whole build.
        com.google.gson.JsonObject pv = TfBridge.battlePassView(u);
        o.addProperty("passTier", pv.get("tier").getAsInt());
        o.addProperty("passPrem", pv.get("premium").getAsBoolean());

        com.google.gson.JsonArray kits = Kits.list(u);
        o.add("kits", kits);

        JsonObject prof = Profiles.get(u);
        // Missing profile keys are sent as empty arrays, so both lists are always present in the
        // output.
        o.add("tags", prof.has("tags") ? prof.get("tags") : new JsonArray());
        o.add("favorites", prof.has("favorites") ? prof.get("favorites") : new JsonArray());
        // Fixed level bands covering 1 to 100 without gaps; they are display data and are not
        // matched against the player's level here.
        JsonArray ranks = new JsonArray();
        ranks.add(rankInfo("Dresseur débutant", 1, 10));
        ranks.add(rankInfo("Dresseur confirmé", 11, 30));
        ranks.add(rankInfo("Dresseur expert", 31, 60));
        ranks.add(rankInfo("Maître dresseur", 61, 90));
        ranks.add(rankInfo("Légende", 91, 100));
        o.add("ranks", ranks);
        o.addProperty("softRank", Profiles.softRank(u));
        o.addProperty("gtsSlots", Profiles.gtsSlots(u));
        o.addProperty("breedSpaces", Profiles.breedSpaces(u));
        o.add("softRanks", SoftRanks.catalogJson(u));
        // Fixed XP amounts per activity, sent as reference only; this code awards nothing.
        JsonArray means = new JsonArray();
        means.add(mean("Capture", 8));
        means.add(mean("Victoire sauvage", 10));
        means.add(mean("Victoire dresseur", 25));
        means.add(mean("PvP", 35));
        means.add(mean("Éclosion", 30));
        means.add(mean("Pêche", 12));
        means.add(mean("Biome", 40));
        means.add(mean("Jeu actif", 2));
        o.add("means", means);
    }

    private static JsonObject rankInfo(String n, int lo, int hi) {
        JsonObject j = new JsonObject();
        j.addProperty("name", n);
        j.addProperty("from", lo);
        j.addProperty("to", hi);
        return j;
    }

    private static JsonObject mean(String label, int xp) {
        JsonObject j = new JsonObject();
        j.addProperty("label", label);
        j.addProperty("xp", xp);
        return j;
    }

    /**
     * Lists the hub and three resource servers with their player counts, then the dimensions, the
     * zones and the current world name.
     */
    private static void worldSec(JsonObject o, class_3222 p, int tab, String world) {
        Map<String, Integer> pop = Pop.all();
        String[] ress = {"ressource1", "ressource2", "ressource3"};
        String rec = "ressource1";
        // Picks the resource server with the fewest players; a server absent from the population
        // map counts as 0, and the strict comparison keeps the earlier one on ties. With counts 5
        // and 2 for ressource1 and ressource2 and none for ressource3, ressource3 is recommended
        // with 0.
        int minP = Integer.MAX_VALUE;
        for (String r : ress) {
            int c = pop.containsKey(r) ? pop.get(r) : 0;
            if (c < minP) { minP = c; rec = r; }
        }
        JsonArray servers = new JsonArray();
        addSrv(servers, "spawn", "Spawn", "Hub · construction", pop, rec, true);
        addSrv(servers, "ressource1", "Ressource 1", "Monde classique", pop, rec, false);
        addSrv(servers, "ressource2", "Ressource 2", "Monde classique", pop, rec, false);
        addSrv(servers, "ressource3", "Ressource 3", "Monde classique", pop, rec, false);
        o.add("servers", servers);

        JsonArray dims = new JsonArray();
        dims.add(dim("overworld", "Classique", "Monde normal"));
        dims.add(dim("nether", "Nether", "Régén. 1er du mois"));
        dims.add(dim("end", "End", "Régén. 15 du mois"));
        o.add("dims", dims);
        o.add("zones", Zones.zonesJson());
        o.addProperty("current", world);
        o.addProperty("regenNether", "1er du mois");
        o.addProperty("regenEnd", "15 du mois");
    }

    /**
     * Appends one server entry; "rec" is true only for the recommended id and never for the hub,
     * and the capacity is a constant 80.
     */
    private static void addSrv(JsonArray a, String id, String label, String hint, Map<String, Integer> pop, String rec, boolean hub) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("label", label);
        s.addProperty("hint", hint);
        s.addProperty("players", pop.containsKey(id) ? pop.get(id) : 0);
        s.addProperty("max", 80);
        s.addProperty("rec", id.equals(rec) && !hub);
        s.addProperty("hub", hub);
        a.add(s);
    }

    private static JsonObject dim(String id, String label, String hint) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("label", label);
        d.addProperty("hint", hint);
        return d;
    }

    /**
     * Fills guild data through reflection, so the guild module is not a compile-time dependency.
     */
    private static void guild(JsonObject o, class_3222 p, int tab, String extra) {
        // Defaults describing a player without a guild are written first; each reflective step
        // below may fail silently, and any key it did not overwrite keeps these values.
        o.addProperty("hasGuild", false);
        o.addProperty("gname", "");
        o.addProperty("gdesc", "Rejoins ou crée une guilde avec /g create <nom>");
        o.addProperty("motd", "");
        o.addProperty("gMode", extra == null ? "" : extra);
        o.add("members", new JsonArray());
        o.add("log", new JsonArray());
        o.add("guilds", new JsonArray());
        {
            JsonArray on = new JsonArray();
            try {
                // Names of all other online players, with the caller excluded by UUID; an
                // exception leaves the list as built so far.
                for (class_3222 ot : p.method_5682().method_3760().method_14571()) {
                    if (ot.method_5667().equals(p.method_5667())) continue;
                    on.add(ot.method_5477().getString());
                }
            } catch (Throwable ignored) {}
            o.add("online", on);
        }
        try {
            // Reads the static STORE field of GuildMod; if the class or field is absent, the outer
            // catch leaves the defaults untouched.
            Class<?> gm = Class.forName("fr.telsavel.guild.GuildMod");
            java.lang.reflect.Field sf = gm.getDeclaredField("STORE"); sf.setAccessible(true);
            Object store = sf.get(null);
            try {
                // Builds the guild directory from store.all(). A missing description becomes an
                // empty string and a missing or null members list counts as 0. A failure reading
                // any guild name discards the whole directory and keeps the empty "guilds" array.
                java.util.List<?> all = (java.util.List<?>) store.getClass().getMethod("all").invoke(store);
                com.google.gson.JsonArray ga = new com.google.gson.JsonArray();
                for (Object g : all) {
                    JsonObject go = new JsonObject();
                    go.addProperty("name", String.valueOf(g.getClass().getField("name").get(g)));
                    try { go.addProperty("desc", String.valueOf(g.getClass().getField("description").get(g))); } catch (Throwable t) { go.addProperty("desc", ""); }
                    int n = 0; try { java.util.List<?> ml = (java.util.List<?>) g.getClass().getField("members").get(g); n = ml == null ? 0 : ml.size(); } catch (Throwable ignored) {}
                    go.addProperty("members", n);
                    ga.add(go);
                }
                o.add("guilds", ga);
            } catch (Throwable ignored) {}

            // Looks up the caller's guild by UUID. A null result keeps the no-guild defaults;
            // otherwise name, description, motd and members replace them one by one, and each of
            // these steps tolerates its own failure.
            Object guild = store.getClass().getMethod("byPlayer", UUID.class).invoke(store, p.method_5667());
            if (guild != null) {
                o.addProperty("hasGuild", true);
                o.addProperty("gname", String.valueOf(guild.getClass().getField("name").get(guild)));
                try { o.addProperty("gdesc", String.valueOf(guild.getClass().getField("description").get(guild))); } catch (Throwable t) {}
                try { o.addProperty("motd", String.valueOf(guild.getClass().getField("motd").get(guild))); } catch (Throwable t) {}
                try {
                    @SuppressWarnings("unchecked")
                    java.util.List<Object> members = (java.util.List<Object>) guild.getClass().getField("members").get(guild);
                    JsonArray ma = new JsonArray();
                    for (Object m : members) {
                        JsonObject mo = new JsonObject();
                        mo.addProperty("name", String.valueOf(m.getClass().getField("name").get(m)));
                        // A member whose rank or rank label cannot be read is shown with rank "?",
                        // while a failure on a member name drops the whole member list back to the
                        // empty default.
                        try { Object rank = m.getClass().getField("rank").get(m); mo.addProperty("rank", String.valueOf(rank.getClass().getField("label").get(rank))); } catch (Throwable t) { mo.addProperty("rank", "?"); }
                        ma.add(mo);
                    }
                    o.add("members", ma);
                } catch (Throwable t) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tab 1 shows the player's own warps, tab 2 favorites, and every other tab all warps.
     */
    private static void warps(JsonObject o, class_3222 p, int tab, String extra) {
        String view = tab == 1 ? "mine" : tab == 2 ? "fav" : "all";
        String filter = "tous", query = "", sort = "recent";
        if (extra != null && !extra.isEmpty()) {
            // The extra string has the form "filter;query;sort". The -1 limit keeps trailing empty
            // parts, so "pvp;arene;" gives filter "pvp", query "arene" and an empty sort. An empty
            // first part keeps the "tous" filter.
            String[] parts = extra.split(";", -1);
            if (parts.length > 0 && !parts[0].isEmpty()) filter = parts[0];
            if (parts.length > 1) query = parts[1];
            if (parts.length > 2) sort = parts[2];
        }
        o.add("warps", PWarps.list(p.method_5667(), view, filter, query, sort));
        o.addProperty("filter", filter);
        o.addProperty("query", query);
        o.addProperty("sort", sort);
        o.addProperty("limit", Profiles.warpLimit(p.method_5667()));
    }

    /**
     * Tab 1 lists the player's own listings, tab 2 their history, tab 3 what they can put up, and
     * any other tab the market filtered by the search text.
     */
    private static void auction(JsonObject o, class_3222 p, int tab, String search) {
        String q = search == null ? "" : search;
        if (tab == 1)       o.add("listings", Auction.mine(p.method_5667()));
        else if (tab == 2)  o.add("listings", Auction.history(p.method_5667()));
        else if (tab == 3) {
            // The tab 3 view still sends an empty "listings" array, followed by the partyForUi,
            // pcForUi and bagForUi results together with the gtsSlots limit and the countMyPokes
            // usage.
            o.add("listings", new com.google.gson.JsonArray());
            o.add("party", Auction.partyForUi(p));
            o.add("pc", Auction.pcForUi(p));
            o.add("bag", Auction.bagForUi(p));
            o.addProperty("gtsSlots", Profiles.gtsSlots(p.method_5667()));
            o.addProperty("gtsUsed", Auction.countMyPokes(p.method_5667()));
        }
        else                o.add("listings", Auction.market(q, "recent"));
        o.addProperty("pd", Economy.dollars(p).toString());
        o.addProperty("query", q);
    }

    /**
     * Tabs 1 to 4 select a category; tab 0 and any other value use "tout". Offers of type grade
     * are then annotated against the player's current grade.
     */
    private static void shop(JsonObject o, class_3222 p, int tab) {
        String cat = "tout";
        if (tab == 1)       cat = "grades";
        else if (tab == 2)  cat = "cles";
        else if (tab == 3)  cat = "pokemons";
        else if (tab == 4)  cat = "kits";
        JsonArray offers = Shop.filtered(cat);
        UUID u = p.method_5667();
        String myGrade = Profiles.grade(u);
        int myRank = Grades.rankOf(u);
        for (com.google.gson.JsonElement el : offers) {
            JsonObject off = el.getAsJsonObject();
            if (off.has("type") && "grade".equals(off.get("type").getAsString())) {
                Grades.Def d = null;
                // The grade definition is found by offer id first, then parsed from the offer's
                // data string when the id is absent or unknown.
                if (off.has("id")) d = Grades.byId(off.get("id").getAsString());
                if (d == null && off.has("data")) d = Grades.fromOfferData(off.get("data").getAsString());
                if (d != null) {
                    off.addProperty("rank", d.rank);
                    // A grade at or below the player's rank counts as owned, and ownedExact marks
                    // the exact current grade. With rank 3, an offer of rank 2 is owned but not
                    // exact, and rank 4 is neither.
                    if (d.rank <= myRank) { off.addProperty("owned", true); off.addProperty("ownedExact", d.rank == myRank); }
                    // Perks already present on the offer take precedence over the definition's
                    // perkLines.
                    if (!off.has("perks")) {
                        JsonArray ps = new JsonArray(); for (String x : d.perkLines) ps.add(x); off.add("perks", ps);
                    }
                } else if (off.has("data") && off.get("data").getAsString().equalsIgnoreCase(myGrade)) {
                    off.addProperty("owned", true); off.addProperty("ownedExact", true);
                }
            }
        }
        // This is the array returned by Shop.filtered, annotated in place by the loop above.
        o.add("offers", offers);
        o.addProperty("coins", Economy.coins(u));
        o.addProperty("site", "https://serveur.example/boutique");
        o.addProperty("grade", myGrade);
        o.addProperty("gradeRank", myRank);
        o.add("keys", Shop.keys(u));
        com.google.gson.JsonObject pv = TfBridge.battlePassView(u);
        o.addProperty("passTier", pv.get("tier").getAsInt());
        o.addProperty("passPrem", pv.get("premium").getAsBoolean());
        {
            // Excludes the caller as in the guild section, but takes names from method_5820 and
            // the server from field_13995.
            JsonArray on = new JsonArray();
            try {
                for (class_3222 ot : p.field_13995.method_3760().method_14571()) {
                    if (ot.method_5667().equals(u)) continue;
                    on.add(ot.method_5820());
                }
            } catch (Throwable ignored) {}
            o.add("online", on);
        }
    }

    private static void ranked(JsonObject o, class_3222 p, int tab) {
        // Tabs 10 and above select the double mode and lower tabs select solo; only the
        // leaderboard follows this mode.
        String mode = (tab >= 10) ? "double" : "solo";
        // Toujours inclure les deux profils (Solo + Double) pour le détail dans l'UI.
        JsonObject solo = Ranked.player(p.method_5667(), "solo");
        JsonObject dbl  = Ranked.player(p.method_5667(), "double");
        o.add("solo", solo);
        o.add("double", dbl);
        o.addProperty("mode", mode);

        o.addProperty("queued", Ranked.inQueue(p.method_5667()));
        o.addProperty("matches", RankedHooks.activeCount());
        o.addProperty("seasonEnds", Ranked.seasonEnds());
        o.add("board", Ranked.leaderboard(mode));
        JsonArray rew = new JsonArray();
        // Reward texts per tier are fixed strings for display only.
        rew.add(rew("Bronze", "500 ₽")); rew.add(rew("Argent", "1500 ₽ + tag"));
        rew.add(rew("Or", "3000 ₽ + 5 coins")); rew.add(rew("Platine", "6000 ₽ + 15 coins"));
        rew.add(rew("Diamant", "12000 ₽ + 40 coins")); rew.add(rew("Maître", "25000 ₽ + 100 coins + titre"));
        o.add("rewards", rew);
    }

    private static JsonObject rew(String r, String rw) { JsonObject j = new JsonObject(); j.addProperty("rank", r); j.addProperty("reward", rw); return j; }
}
