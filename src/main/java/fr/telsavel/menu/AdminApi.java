/*
 * Builds the JSON documents behind a staff panel: open picks a tab from the caller's StaffPerms
 * level, writes common fields into one shared root object, then hands that object to one fill
 * method per tab. playerSection, guildSection and searchCatalog answer narrower requests in the
 * same envelope style. Data comes from live server state and from stores read through JsonStore
 * (web_orders.json, chat-reports.json, known_players.json, profiles.json, admin-stats.json). Most
 * reads are wrapped so that a failure leaves a field empty instead of aborting the response.
 * Players are merged across sources by lower-cased UUID text, and list tabs end in pageSlice,
 * which writes rows, total and pages.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * JSON panel API for staff.
 */
public final class AdminApi {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private AdminApi() {
    }

    /**
     * Rows per page used by pageSlice for every paged tab.
     */
    public static final int PAGE = 25;

    /**
     * Entry point for the tabbed panel; always returns a JSON string. query carries both the tab
     * filter and an optional ps= suggestion parameter, which are split apart below.
     */
    public static String open(class_3222 p, String tab, int page, String query) {
        StaffPerms.Level lv = StaffPerms.of(p);
        boolean fondateur = lv.atLeast(StaffPerms.Level.FOUNDER);
        // Callers below MODO get a bare error object with no tab, rows or other fields; everything
        // after this point assumes at least MODO.
        if (!lv.atLeast(StaffPerms.Level.MODO)) {
            return "{\"kind\":\"admin\",\"err\":\"Accès refusé. Le menu staff est réservé aux modérateurs et fondateurs.\"}";
        }
        // A missing or empty tab defaults to overview for founders and to tickets for everyone
        // else.
        String t = tab == null || tab.isEmpty() ? (fondateur ? "overview" : "tickets") : tab;
        // Non-founders are confined to five tabs. Any other request, including founder tabs such
        // as economy or staff, is rewritten to tickets rather than rejected, and tab echoes
        // tickets.
        if (!fondateur) {
            switch (t) {
                case "tickets", "sanctions", "guilds", "warps", "reports" -> {
                }
                default -> t = "tickets";
            }
        }
        // Common envelope fields are written for every tab before the tab-specific fill runs, so
        // fill methods may read them back, as fillEconomy does with q.
        JsonObject root = new JsonObject();
        root.addProperty("kind", "admin");
        root.addProperty("tab", t);
        // Only the echoed value is clamped; fill methods receive the raw page and clamp it again
        // in pageSlice.
        root.addProperty("page", Math.max(0, page));
        root.addProperty("perm", lv.name());
        root.addProperty("permLabel", StaffPerms.label(lv));
        root.addProperty("staffEdit", StaffPerms.canEditStaff(p));
        root.addProperty("self", p.method_5820());
        root.addProperty("cmodOn", Cmod.isOn(p.method_5667()));
        root.addProperty("vanished", VanishBridge.isVanished(p));
        boolean canVanish = false;
        // Any throwable from method_5687(2) leaves canVanish false.
        try {
            canVanish = p.method_5687(2);
        } catch (Throwable ignored) {
        }
        root.addProperty("canVanish", canVanish);
        // q echoes the raw query, ps= part included.
        root.addProperty("q", query == null ? "" : query);
        // Example: query "ps=ab&status=open" gives pq "ab" for suggestions and filter
        // "status=open" for the tab; plain "steve" serves as both.
        String pq = playerSuggestQuery(query);
        if (!pq.isEmpty()) {
            root.add("suggestions", suggestPlayers(p, pq, 14));
        } else {
            root.add("suggestions", new JsonArray());
        }
        String filter = stripPlayerSuggestParam(query);

        // Several branches recheck the level even after the whitelist above, so each path stays
        // guarded on its own. Gated branches answer with err and, for list-style tabs, an empty
        // rows array.
        switch (t) {
            case "overview" -> fillOverview(root, p);
            case "players" -> fillPlayers(root, p, page, filter, lv);
            case "economy" -> fillEconomy(root, p, lv);
            case "orders" -> fillOrders(root, p, page, filter, lv);
            case "tickets" -> fillTickets(root, p, page, filter, lv);
            case "sanctions" -> fillSanctions(root, p, page, filter, lv);
            case "staff" -> fillStaff(root, p, lv);
            case "reports" -> fillReports(root, p, page, filter);
            case "guilds" -> {
                if (!lv.atLeast(StaffPerms.Level.MODO)) {
                    root.addProperty("err", "Modérateur requis.");
                    root.add("rows", new JsonArray());
                } else
                    AdminInspect.fillGuilds(root, page, filter);
            }
            case "warps" -> {
                if (!lv.atLeast(StaffPerms.Level.MODO)) {
                    root.addProperty("err", "Modérateur requis.");
                    root.add("rows", new JsonArray());
                } else
                    AdminInspect.fillAllWarps(root, page, filter);
            }
            case "stats" -> {
                if (!lv.atLeast(StaffPerms.Level.FOUNDER))
                    root.addProperty("err", "Fondateur requis.");
                else
                    AdminStats.fill(root, lv, filter);
            }
            case "events" -> {
                if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
                    root.addProperty("err", "Fondateur requis.");
                    root.add("rows", new JsonArray());
                } else {
                    // After the event panel fields, the caller's position is attached. Each
                    // coordinate is rounded to one decimal: 12.345 times 10 is 123.45, which
                    // rounds to 123, then divides back to 12.3.
                    AdminEvents.fillPanel(root);
                    // Position du staff connecté.
                    try {
                        JsonObject mePos = new JsonObject();
                        mePos.addProperty("x", Math.round(p.method_23317() * 10.0) / 10.0);
                        mePos.addProperty("y", Math.round(p.method_23318() * 10.0) / 10.0);
                        mePos.addProperty("z", Math.round(p.method_23321() * 10.0) / 10.0);
                        try {
                            // dim is optional; if reading it throws, mePos is still added without
                            // it.
                            mePos.addProperty("dim", String.valueOf(p.method_37908().method_27983()));
                        } catch (Throwable ignored) {
                        }
                        // world falls back to ? when MenuMod.WORLD is null.
                        mePos.addProperty("world", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
                        root.add("mePos", mePos);
                    } catch (Throwable ignored) {
                    }
                }
            }
            case "ops" -> {
                if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
                    root.addProperty("err", "Fondateur requis.");
                    root.add("rows", new JsonArray());
                } else {
                    AdminOps.fillOps(root);
                    // With no filter the ops tab shows the latest 25 audit entries; a filter
                    // switches to a search capped at 40.
                    if (filter == null || filter.isBlank())
                        root.add("auditSearch", AdminAudit.recent(25));
                    else
                        root.add("auditSearch", AdminAudit.search(filter, 40));
                }
            }
            case "tf" -> {
                if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
                    root.addProperty("err", "Fondateur requis.");
                } else {
                    // The filter and the raw page go straight to TfBridge.ledgerQuery, so
                    // pageSlice is not used for this tab.
                    root.add("tf", TfBridge.ledgerQuery(filter, page));
                }
            }
            // Only founders can reach this branch, because t was forced into the whitelist
            // otherwise. A founder naming an unknown tab gets the overview, while tab still echoes
            // the unknown name.
            default -> {
                if (lv.atLeast(StaffPerms.Level.FOUNDER))
                    fillOverview(root, p);
                else
                    fillTickets(root, p, page, filter, lv);
            }
        }
        String out = root.toString();
        // Size guard on the serialized text. Above 120,000 characters, a rows array with more than
        // five entries is cut to its first five and err is set. For example, 25 rows totalling
        // 150,000 characters shrink to rows 0–4. A response that is oversized for other reasons,
        // with no rows or five or fewer, is returned whole.
        if (out.length() > 120_000) {
            if (root.has("rows") && root.get("rows").isJsonArray() && root.getAsJsonArray("rows").size() > 5) {
                JsonArray trimmed = new JsonArray();
                JsonArray full = root.getAsJsonArray("rows");
                for (int i = 0; i < Math.min(5, full.size()); i++)
                    trimmed.add(full.get(i));
                root.add("rows", trimmed);
                root.addProperty("err", "Réponse tronquée — affine la recherche.");
            }
            // Serializes again after the trim; when nothing was trimmed, this yields the same
            // oversized text.
            return root.toString();
        }
        return out;
    }

    /**
     * Founder dashboard: counts, today's orders, server timing, sanction totals, an online roster
     * and recent audit. Each section is guarded separately, so one failing source does not blank
     * the rest.
     */
    private static void fillOverview(JsonObject root, class_3222 p) {
        net.minecraft.server.MinecraftServer srv = p.field_13995;
        int online = 0;
        try {
            // A failure reading the online list reports zero rather than failing the tab.
            online = srv.method_3760().method_14571().size();
        } catch (Throwable ignored) {
        }
        root.addProperty("online", online);
        root.addProperty("world", MenuMod.WORLD);
        root.addProperty("backend", MenuMod.WORLD);
        root.addProperty("ticketsOpen", Tickets.countOpen());

        JsonObject reports = JsonStore.read("chat-reports.json");
        int n = 0;
        if (reports.has("reports") && reports.get("reports").isJsonArray())
            n = reports.getAsJsonArray("reports").size();
        // reportsPending counts every stored report, not only unhandled ones, and is capped at
        // 999.
        root.addProperty("reportsPending", Math.min(n, 999));

        long ordersDay = 0, coinsDay = 0;
        // startOfDayMs returns milliseconds, and paid_at is compared against its value in seconds.
        // Example: UTC midnight at 1,700,000,000,000 ms becomes 1,700,000,000.
        long startDay = startOfDayMs() / 1000L;
        JsonObject wo = JsonStore.read("web_orders.json");
        if (wo.has("orders") && wo.get("orders").isJsonObject()) {
            for (var e : wo.getAsJsonObject("orders").entrySet()) {
                if (!e.getValue().isJsonObject())
                    continue;
                JsonObject o = e.getValue().getAsJsonObject();
                // Orders without paid_at count as 0 and so never fall in today; a missing coins
                // value adds 0.
                long paid = o.has("paid_at") ? o.get("paid_at").getAsLong() : 0L;
                if (paid >= startDay) {
                    ordersDay++;
                    coinsDay += o.has("coins") ? o.get("coins").getAsLong() : 0L;
                }
            }
        }
        root.addProperty("ordersToday", ordersDay);
        root.addProperty("coinsToday", coinsDay);
        root.addProperty("pendingDeliveries", AdminNotes.pendingDeliveries());
        root.add("importantNotes", AdminNotes.importantRecent(12));
        root.add("pendingRows", AdminNotes.pendingRows(20));

        // Live: TPS (mspt) when exposed
        double mspt = -1;
        // mspt is looked up by reflection in two attempts, with -1 meaning unknown. The first
        // attempt calls method_30612 and then method_54645 on its result, and a numeric result is
        // divided by 1,000,000. If that leaves mspt at -1, field_4715 is read as a long array and
        // averaged.
        try {
            try {
                Object ts = srv.getClass().getMethod("method_30612").invoke(srv);
                Object avg = ts != null
                        ? ts.getClass().getMethod("method_54645").invoke(ts)
                        : null;
                if (avg instanceof Number num)
                    mspt = num.doubleValue() / 1_000_000.0;
            } catch (Throwable ignored) {
            }
            if (mspt < 0) {
                try {
                    long[] times = (long[]) srv.getClass().getField("field_4715").get(srv);
                    if (times != null && times.length > 0) {
                        long sum = 0;
                        for (long t : times)
                            sum += t;
                        // Example: times {40,000,000, 60,000,000} average 50,000,000, which
                        // divides to an mspt of 50.0.
                        mspt = (sum / (double) times.length) / 1_000_000.0;
                    }
                } catch (Throwable ignored) {
                }
            }
            // tps is 1000/mspt capped at 20, with mspt floored at 0.01 so the division never uses
            // zero. An mspt of 25 gives 40, capped to 20; an mspt of 80 gives 12.5. Both values
            // are rounded to two decimals. While mspt stays -1, neither field is written.
            if (mspt >= 0) {
                root.addProperty("mspt", Math.round(mspt * 100.0) / 100.0);
                double tps = Math.min(20.0, 1000.0 / Math.max(mspt, 0.01));
                root.addProperty("tps", Math.round(tps * 100.0) / 100.0);
            }
        } catch (Throwable ignored) {
        }

        int muted = 0, banned = 0;
        try {
            // Counts active mutes and bans across every key in the sanctions store; safeUuid lets
            // keys that are not UUIDs pass without throwing.
            for (String k : Sanctions.all().keySet()) {
                UUID u = safeUuid(k);
                if (Sanctions.isMuted(u))
                    muted++;
                if (Sanctions.banMessage(u) != null)
                    banned++;
            }
        } catch (Throwable ignored) {
        }
        root.addProperty("mutedActive", muted);
        root.addProperty("bannedActive", banned);

        JsonArray onlineArr = new JsonArray();
        try {
            // Roster of online players with economy, staff label, sanction flags, guild and ping,
            // stopping after 40 rows. ping is added only when liveStats returns one.
            for (class_3222 o : srv.method_3760().method_14571()) {
                JsonObject row = new JsonObject();
                UUID u = o.method_5667();
                row.addProperty("name", o.method_5820());
                row.addProperty("uuid", u.toString());
                row.addProperty("grade", Profiles.grade(u));
                row.addProperty("coins", Economy.coins(u));
                row.addProperty("staff", StaffPerms.label(StaffPerms.ofUuid(u)));
                row.addProperty("muted", Sanctions.isMuted(u));
                row.addProperty("banned", Sanctions.banMessage(u) != null);
                JsonObject g = AdminInspect.guildOfPlayer(u, o.method_5820());
                if (g != null) {
                    row.addProperty("guild", str(g, "name"));
                    // guildId is -1 when the guild object has no id.
                    row.addProperty("guildId", g.has("id") ? g.get("id").getAsInt() : -1);
                }
                try {
                    JsonObject live = AdminInspect.liveStats(srv, u);
                    if (live != null && live.has("ping"))
                        row.addProperty("ping", live.get("ping").getAsInt());
                } catch (Throwable ignored) {
                }
                onlineArr.add(row);
                if (onlineArr.size() >= 40)
                    break;
            }
        } catch (Throwable ignored) {
        }
        root.add("onlinePlayers", onlineArr);
        root.add("audit", AdminAudit.recent(20));
    }

    /**
     * Player search tab. Candidates are merged from live players, known_players.json and
     * profiles.json, up to 400 summary rows are built, and a detail panel is attached when the
     * query names one player exactly.
     */
    private static void fillPlayers(JsonObject root, class_3222 op, int page, String query, StaffPerms.Level lv) {
        if (!lv.atLeast(StaffPerms.Level.MODO)) {
            root.addProperty("err", "Modérateur requis.");
            root.add("rows", new JsonArray());
            return;
        }
        List<JsonObject> rows = new ArrayList<>();
        // q is trimmed and lower-cased. Matching is a substring test on the name or the UUID text,
        // so "ab" matches both Abby and any UUID containing ab.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Keyed by lower-cased UUID, so the same player from several sources appears once.
        // Insertion order fixes row order: online players first, then known players, then
        // profiles.
        Map<String, NameUuid> merged = new LinkedHashMap<>();
        // Each source sits in its own try, so a failing store only drops that source.
        try {
            for (class_3222 o : op.field_13995.method_3760().method_14571()) {
                String uuid = o.method_5667().toString();
                String n = o.method_5820();
                if (!q.isEmpty()
                        && !n.toLowerCase(Locale.ROOT).contains(q)
                        && !uuid.toLowerCase(Locale.ROOT).contains(q))
                    continue;
                // Online entries go in first with online=true, and the stored sources below never
                // overwrite them.
                merged.put(uuid.toLowerCase(Locale.ROOT), new NameUuid(n, uuid, true));
            }
        } catch (Throwable ignored) {
        }
        try {
            JsonObject snap = JsonStore.read("known_players.json");
            // known_players.json is accepted in two shapes: an array under players, or a map from
            // UUID to an object or a plain name. In the map shape, the updated_at and players keys
            // are skipped.
            if (snap.has("players") && snap.get("players").isJsonArray()) {
                JsonArray arr = snap.getAsJsonArray("players");
                for (int i = 0; i < arr.size(); i++) {
                    if (!arr.get(i).isJsonObject())
                        continue;
                    JsonObject e = arr.get(i).getAsJsonObject();
                    String n = str(e, "name");
                    String uuid = str(e, "uuid");
                    if (uuid.isEmpty())
                        continue;
                    if (!q.isEmpty()
                            && !n.toLowerCase(Locale.ROOT).contains(q)
                            && !uuid.toLowerCase(Locale.ROOT).contains(q))
                        continue;
                    String k = uuid.toLowerCase(Locale.ROOT);
                    if (!merged.containsKey(k))
                        merged.put(k, new NameUuid(n, uuid, false));
                }
            } else {
                for (String uuid : snap.keySet()) {
                    if ("updated_at".equals(uuid) || "players".equals(uuid))
                        continue;
                    JsonElement ve = snap.get(uuid);
                    String n = "";
                    // In the map shape, the key is the UUID unless the entry object carries its
                    // own uuid field.
                    String id = uuid;
                    if (ve.isJsonObject()) {
                        JsonObject e = ve.getAsJsonObject();
                        n = str(e, "name");
                        if (e.has("uuid"))
                            id = str(e, "uuid");
                    } else if (ve.isJsonPrimitive())
                        n = ve.getAsString();
                    if (id.isEmpty())
                        continue;
                    if (!q.isEmpty()
                            && !n.toLowerCase(Locale.ROOT).contains(q)
                            && !id.toLowerCase(Locale.ROOT).contains(q))
                        continue;
                    String k = id.toLowerCase(Locale.ROOT);
                    if (!merged.containsKey(k))
                        merged.put(k, new NameUuid(n, id, false));
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            JsonObject prof = JsonStore.read("profiles.json");
            for (String uuid : prof.keySet()) {
                if (!prof.get(uuid).isJsonObject())
                    continue;
                String k = uuid.toLowerCase(Locale.ROOT);
                if (merged.containsKey(k))
                    continue;
                // Profile keys are UUIDs only, so the name comes from resolveName, which may fall
                // back to an eight-character prefix of the UUID.
                String n = resolveName(uuid);
                if (!q.isEmpty() && !n.toLowerCase(Locale.ROOT).contains(q)
                        && !uuid.toLowerCase(Locale.ROOT).contains(q))
                    continue;
                merged.put(k, new NameUuid(n, uuid, false));
            }
        } catch (Throwable ignored) {
        }
        // Rows are built in merge order. An entry whose uuid does not parse is skipped and does
        // not count toward the 400 cap.
        int built = 0;
        for (NameUuid nu : merged.values()) {
            try {
                rows.add(playerRow(UUID.fromString(nu.uuid), nu.name, nu.online, false));
            } catch (Exception ignored) {
                continue;
            }
            if (++built >= 400)
                break;
        }
        // Exact hit on query → detail panel
        JsonObject exact = null;
        // The exact lookup compares the lower-cased name or UUID against q in full; the first
        // matching row wins.
        if (!q.isEmpty()) {
            for (JsonObject r : rows) {
                String n = str(r, "name").toLowerCase(Locale.ROOT);
                String uuid = str(r, "uuid").toLowerCase(Locale.ROOT);
                if (n.equals(q) || uuid.equals(q)) {
                    exact = r;
                    break;
                }
            }
            // When no row matched but the trimmed query parses as a UUID, a detail row is built
            // for it, even if no store knows that player.
            if (exact == null) {
                try {
                    UUID u = UUID.fromString(query.trim());
                    exact = playerRow(u, resolveName(u.toString()), false, true);
                } catch (Exception ignored) {
                }
            }
        }
        // The detail is rebuilt with the server and level, so it carries dollars, live stats and,
        // for founders, IP data that the summary rows omit. If that rebuild throws, the lighter
        // exact row is used instead.
        if (exact != null) {
            try {
                UUID u = UUID.fromString(str(exact, "uuid"));
                boolean online = exact.has("online") && exact.get("online").getAsBoolean();
                root.add("detail", playerRow(u, str(exact, "name"), online, true, op.field_13995, lv));
            } catch (Exception ignored) {
                root.add("detail", exact);
            }
        }
        // Paging covers the row list only; detail sits outside it.
        pageSlice(root, rows, page);
    }

    /** Une section joueur seule (sans charger les autres joueurs). */
    public static String playerSection(class_3222 op, String query, String sub) {
        // Delegates with subPage 0.
        return playerSection(op, query, sub, 0);
    }

    /**
     * Loads one player's detail plus one optional section, named by sub (trimmed and lower-cased,
     * with null meaning overview), without scanning all players. rows holds a single summary row,
     * and total and pages are both 1.
     */
    public static String playerSection(class_3222 op, String query, String sub, int subPage) {
        StaffPerms.Level lv = StaffPerms.of(op);
        if (!lv.atLeast(StaffPerms.Level.MODO))
            return "{\"kind\":\"admin\",\"err\":\"Modérateur requis.\",\"tab\":\"players\",\"rows\":[]}";
        String section = sub == null ? "overview" : sub.trim().toLowerCase(Locale.ROOT);
        String q = query == null ? "" : query.trim();
        JsonObject root = new JsonObject();
        root.addProperty("kind", "admin");
        root.addProperty("tab", "players");
        root.addProperty("page", 0);
        root.addProperty("perm", lv.name());
        root.addProperty("permLabel", StaffPerms.label(lv));
        root.addProperty("self", op.method_5820());
        root.addProperty("q", q);
        root.addProperty("playerSub", section);
        root.add("suggestions", q.isEmpty() ? new JsonArray() : suggestPlayers(op, q, 14));
        // resolveTarget returns null for an empty or unmatched query, which becomes the not-found
        // error.
        NameUuid nu = resolveTarget(op, q);
        if (nu == null) {
            root.addProperty("err", "Joueur introuvable.");
            root.add("rows", new JsonArray());
            return root.toString();
        }
        try {
            UUID t = UUID.fromString(nu.uuid);
            net.minecraft.server.MinecraftServer srv = op.field_13995;
            JsonObject det = playerRow(t, nu.name, nu.online, true, srv, lv);
            // Section names share branches: sanctions, sanction and historique page the history by
            // subPage at 10 per page, and pass, quests, ranked, game, kits and forge all load the
            // same game block. Any other name, overview included, adds nothing beyond the base
            // detail.
            if ("inv".equals(section)) {
                det.add("inventory", AdminInspect.inventoryOf(srv, t, nu.name));
            } else if ("poke".equals(section)) {
                det.add("pokemon", AdminInspect.pokemonOf(srv, t, nu.name));
            } else if ("give".equals(section)) {
                // The give section bundles up to 40 shop offers and two catalog searches with an
                // empty query and a limit of 36 each.
                det.add("offers", slimOffers());
                det.add("giveItems", AdminCatalog.searchItems("", 36));
                det.add("givePokemon", AdminCatalog.searchPokemon("", 36));
            } else if ("sanctions".equals(section) || "sanction".equals(section) || "historique".equals(section)) {
                det.add("sanctionHistory", Sanctions.historyPage(t, nu.name, subPage, 10));
            } else if ("pass".equals(section) || "quests".equals(section) || "ranked".equals(section)
                    || "game".equals(section) || "kits".equals(section) || "forge".equals(section)) {
                JsonObject game = AdminEvents.playerGame(t, nu.name);
                try {
                    // det already holds a game block from playerRow; this replaces it. If the
                    // forge data fails, the new block is attached without it.
                    game.add("forge", AdminOps.forgeOf(t));
                    game.add("forgeIcons", Forge.talentIcons());
                } catch (Throwable ignored) {
                }
                det.add("game", game);
            }
            root.add("detail", det);
            JsonArray stub = new JsonArray();
            stub.add(playerRow(t, nu.name, nu.online, false));
            root.add("rows", stub);
            root.addProperty("total", 1);
            root.addProperty("pages", 1);
        } catch (Exception e) {
            root.addProperty("err", e.getMessage() == null ? "inspect fail" : e.getMessage());
            root.add("rows", new JsonArray());
        }
        String out = root.toString();
        // This cap is lower than the one in open: past 95,000 characters, the whole detail is
        // dropped and only the envelope and the stub remain.
        if (out.length() > 95_000) {
            root.remove("detail");
            root.addProperty("err", "Inventaire/PC trop volumineux — affine côté serveur.");
            return root.toString();
        }
        return out;
    }

    /** Une section guilde seule (overview / coffre / claims / warps). */
    public static String guildSection(class_3222 op, int guildId, String sub) {
        StaffPerms.Level lv = StaffPerms.of(op);
        if (!lv.atLeast(StaffPerms.Level.MODO))
            return "{\"kind\":\"admin\",\"err\":\"Modérateur requis.\",\"tab\":\"guilds\",\"rows\":[]}";
        String section = sub == null || sub.isEmpty() ? "overview" : sub.trim().toLowerCase(Locale.ROOT);
        JsonObject root = new JsonObject();
        root.addProperty("kind", "admin");
        root.addProperty("tab", "guilds");
        root.addProperty("page", 0);
        root.addProperty("perm", lv.name());
        root.addProperty("permLabel", StaffPerms.label(lv));
        root.addProperty("self", op.method_5820());
        // q echoes the guild id as text.
        root.addProperty("q", String.valueOf(guildId));
        root.addProperty("guildSub", section);
        root.add("suggestions", new JsonArray());
        // Negative ids are rejected before any lookup; an id with no guild gives an error naming
        // that id.
        if (guildId < 0) {
            root.addProperty("err", "ID guilde invalide.");
            root.add("rows", new JsonArray());
            return root.toString();
        }
        JsonObject g = AdminInspect.guildDetail(guildId);
        if (g == null) {
            root.addProperty("err", "Guilde #" + guildId + " introuvable.");
            root.add("rows", new JsonArray());
            return root.toString();
        }
        try {
            if ("vault".equals(section) || "chest".equals(section) || "coffre".equals(section))
                g.add("vault", AdminInspect.guildVaultItems(guildId));
            else if ("claims".equals(section))
                g.add("claimsList", AdminInspect.guildClaims(guildId));
            else if ("warps".equals(section))
                g.add("memberWarps", AdminInspect.guildMemberWarps(guildId));
            // The stub row copies id, name, chef, memberCount and claims from the detail, using 0
            // for missing counts.
            root.add("detail", g);
            JsonArray stub = new JsonArray();
            JsonObject s = new JsonObject();
            s.addProperty("id", guildId);
            s.addProperty("name", str(g, "name"));
            s.addProperty("chef", str(g, "chef"));
            s.addProperty("memberCount", g.has("memberCount") ? g.get("memberCount").getAsInt() : 0);
            s.addProperty("claims", g.has("claims") ? g.get("claims").getAsInt() : 0);
            stub.add(s);
            root.add("rows", stub);
            root.addProperty("total", 1);
            root.addProperty("pages", 1);
        } catch (Exception e) {
            root.addProperty("err", e.getMessage() == null ? "guild inspect fail" : e.getMessage());
            root.add("rows", new JsonArray());
        }
        String out = root.toString();
        // Past 95,000 characters, the detail is dropped and rows keeps the stub.
        if (out.length() > 95_000) {
            root.remove("detail");
            root.addProperty("err", "Données guilde trop volumineuses.");
            return root.toString();
        }
        return out;
    }

    /**
     * Resolved player identity passed between the lookup helpers. uuid stays as text and is parsed
     * later by callers, so a malformed value surfaces there.
     */
    static final class NameUuid {

        final String name;
        final String uuid;
        final boolean online;

        NameUuid(String name, String uuid, boolean online) {
            // A null name becomes ?; uuid and online are stored as given.
            this.name = name == null ? "?" : name;
            this.uuid = uuid;
            this.online = online;
        }
    }

    /**
     * Resolves one player from a name or a UUID. It tries online players first (name or UUID,
     * ignoring case), then any text that parses as a UUID, then the array shape of
     * known_players.json, then profile UUIDs through resolveName. Returns null for null, empty or
     * unmatched input.
     */
    static NameUuid resolveTarget(class_3222 op, String query) {
        if (query == null || query.isEmpty())
            return null;
        try {
            for (class_3222 o : op.field_13995.method_3760().method_14571()) {
                if (o.method_5820().equalsIgnoreCase(query)
                        || o.method_5667().toString().equalsIgnoreCase(query))
                    return new NameUuid(o.method_5820(), o.method_5667().toString(), true);
            }
        } catch (Throwable ignored) {
        }
        try {
            // Any parsable UUID is accepted here, even for a player never seen. It is marked
            // offline with a resolved or shortened name.
            UUID u = UUID.fromString(query);
            return new NameUuid(resolveName(u.toString()), u.toString(), false);
        } catch (Exception ignored) {
        }
        try {
            JsonObject snap = JsonStore.read("known_players.json");
            // Only the array shape of known_players.json is searched here; fillPlayers and
            // suggestPlayers also read the map shape.
            if (snap.has("players") && snap.get("players").isJsonArray()) {
                for (var e : snap.getAsJsonArray("players")) {
                    if (!e.isJsonObject())
                        continue;
                    JsonObject pe = e.getAsJsonObject();
                    String n = str(pe, "name");
                    String u = str(pe, "uuid");
                    if (n.equalsIgnoreCase(query) || u.equalsIgnoreCase(query))
                        return new NameUuid(n, u, false);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            JsonObject prof = JsonStore.read("profiles.json");
            for (String uuid : prof.keySet()) {
                String n = resolveName(uuid);
                if (n.equalsIgnoreCase(query))
                    return new NameUuid(n, uuid, false);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Recherche catalogue items / pokémon / joueurs. */
    public static String searchCatalog(class_3222 p, String kind, String q) {
        StaffPerms.Level lv = StaffPerms.of(p);
        JsonObject root = new JsonObject();
        root.addProperty("kind", "admin_search");
        String k = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
        root.addProperty("searchKind", k.isEmpty() ? "items" : k);
        root.addProperty("q", q == null ? "" : q);
        if ("players".equals(k) || "player".equals(k) || "names".equals(k)) {
            if (!lv.atLeast(StaffPerms.Level.GUIDE)) {
                root.addProperty("err", "Permission refusée.");
                root.add("results", new JsonArray());
                return root.toString();
            }
            JsonArray names = suggestPlayers(p, q, 16);
            JsonArray results = new JsonArray();
            for (var e : names) {
                if (!e.isJsonPrimitive())
                    continue;
                String n = e.getAsString();
                if (n == null || n.isBlank())
                    continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", n);
                o.addProperty("label", n);
                results.add(o);
            }
            root.add("results", results);
            return root.toString();
        }
        if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
            root.addProperty("err", "Fondateur requis.");
            root.add("results", new JsonArray());
            return root.toString();
        }
        // poke, pokemon and species search the species catalog; any other kind, known or not,
        // falls through to the item search. Both are capped at 48.
        if ("poke".equals(k) || "pokemon".equals(k) || "species".equals(k))
            root.add("results", AdminCatalog.searchPokemon(q, 48));
        else
            root.add("results", AdminCatalog.searchItems(q, 48));
        return root.toString();
    }

    /**
     * Compact shop list for the give section: at most 40 object entries with id, label and price
     * renamed to coins. On failure it returns whatever was collected so far.
     */
    private static JsonArray slimOffers() {
        JsonArray out = new JsonArray();
        try {
            JsonArray full = Shop.filtered("");
            for (int i = 0; i < full.size() && out.size() < 40; i++) {
                if (!full.get(i).isJsonObject())
                    continue;
                JsonObject o = full.get(i).getAsJsonObject();
                JsonObject s = new JsonObject();
                s.addProperty("id", str(o, "id"));
                s.addProperty("label", str(o, "label"));
                if (o.has("price"))
                    s.addProperty("coins", o.get("price").getAsLong());
                out.add(s);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Summary-row shorthand: with no server there are no dollars or live data, and level MODO
     * means no IP fields.
     */
    private static JsonObject playerRow(UUID u, String name, boolean online, boolean detail) {
        return playerRow(u, name, online, detail, null, StaffPerms.Level.MODO);
    }

    /**
     * Server given but level fixed at MODO, so dollars and live stats appear while IP fields never
     * do.
     */
    private static JsonObject playerRow(UUID u, String name, boolean online, boolean detail, net.minecraft.server.MinecraftServer srv) {
        return playerRow(u, name, online, detail, srv, StaffPerms.Level.MODO);
    }

    /**
     * Builds one player object. Base fields come from the profile, economy, staff and sanction
     * stores; srv adds dollars, a founder level adds IP, and detail adds sanctions, tickets,
     * orders, reports, keys, warps, guild, meta, play info, live or stale stats, audit, notes,
     * grade options and game data.
     */
    private static JsonObject playerRow(UUID u, String name, boolean online, boolean detail,
            net.minecraft.server.MinecraftServer srv, StaffPerms.Level lv) {
        JsonObject row = new JsonObject();
        row.addProperty("uuid", u.toString());
        // An empty or null name is replaced by resolveName.
        row.addProperty("name", name != null && !name.isEmpty() ? name : resolveName(u.toString()));
        row.addProperty("online", online);
        row.addProperty("grade", Profiles.grade(u));
        row.addProperty("tag", Profiles.tag(u));
        row.addProperty("coins", Economy.coins(u));
        row.addProperty("moon", Economy.moon(u));
        row.addProperty("skillPoints", Economy.skill(u));
        row.addProperty("staff", StaffPerms.label(StaffPerms.ofUuid(u)));
        JsonObject sanc = Sanctions.get(u);
        // warns is the size of the warns array, or 0 when it is absent.
        row.addProperty("warns", sanc.has("warns") ? sanc.getAsJsonArray("warns").size() : 0);
        row.addProperty("muted", Sanctions.isMuted(u));
        row.addProperty("banned", Sanctions.banMessage(u) != null);
        attachSessionTimers(row, sanc);
        // Dollars : seulement quand le serveur est fourni.
        if (srv != null) {
            try {
                // The dollar lookup gets the online player when findOnline finds one; any failure
                // records 0.
                row.addProperty("dollars", Economy.dollars(u, srv, AdminInspect.findOnline(srv, u)).longValue());
            } catch (Throwable ignored) {
                row.addProperty("dollars", 0L);
            }
        }
        // IP de dernière connexion — fondateur uniquement.
        if (lv != null && lv.atLeast(StaffPerms.Level.FOUNDER)) {
            try {
                JsonObject play = AdminStats.playInfo(u);
                // IP publique en priorité, sinon la dernière IP connue (type « local » par défaut).
                if (play.has("lastPublicIp")) {
                    row.addProperty("ip", play.get("lastPublicIp").getAsString());
                    row.addProperty("ipKind", "public");
                } else if (play.has("lastIp")) {
                    row.addProperty("ip", play.get("lastIp").getAsString());
                    row.addProperty("ipKind", play.has("lastIpKind") ? play.get("lastIpKind").getAsString() : "local");
                }
            } catch (Throwable ignored) {
            }
        }
        if (detail) {
            row.add("sanctions", sanc);
            try {
                // History page 0 at 10 per page. On failure, an empty page with the same shape is
                // written, so items, total, page, pages and pageSize are always present.
                row.add("sanctionHistory", Sanctions.historyPage(u, name, 0, 10));
            } catch (Throwable ignored) {
                JsonObject hist = new JsonObject();
                hist.add("items", new JsonArray());
                hist.addProperty("total", 0);
                hist.addProperty("page", 0);
                hist.addProperty("pages", 1);
                hist.addProperty("pageSize", 10);
                row.add("sanctionHistory", hist);
            }
            JsonArray tix = new JsonArray();
            // Only the first 15 tickets from listFor are kept, reduced to id, subject, status and
            // updated.
            for (JsonObject t : Tickets.listFor(u)) {
                JsonObject tr = new JsonObject();
                tr.addProperty("id", str(t, "id"));
                tr.addProperty("subject", str(t, "subject"));
                tr.addProperty("status", str(t, "status"));
                tr.addProperty("updated", t.has("updated") ? t.get("updated").getAsLong() : 0);
                tix.add(tr);
                if (tix.size() >= 15)
                    break;
            }
            row.add("tickets", tix);
            row.add("orders", ordersFor(u, name));
            row.add("reports", reportsForPlayer(name, u.toString()));
            row.add("keys", AdminInspect.keysOf(u));
            try {
                row.add("warps", AdminInspect.warpsOf(u));
            } catch (Throwable ignored) {
                row.add("warps", new JsonArray());
            }
            // The guild summary also finds this player's own rank by matching the member uuid, or
            // the name ignoring case; the first match wins.
            JsonObject guild = AdminInspect.guildOfPlayer(u, name);
            if (guild != null) {
                JsonObject gs = new JsonObject();
                gs.addProperty("id", guild.has("id") ? guild.get("id").getAsInt() : -1);
                gs.addProperty("name", str(guild, "name"));
                gs.addProperty("chef", str(guild, "chef"));
                gs.addProperty("memberCount", guild.has("memberCount") ? guild.get("memberCount").getAsInt() : 0);
                gs.addProperty("claims", guild.has("claims") ? guild.get("claims").getAsInt() : 0);
                gs.addProperty("motd", str(guild, "motd"));
                gs.addProperty("desc", str(guild, "desc"));
                if (guild.has("members") && guild.get("members").isJsonArray()) {
                    for (var me : guild.getAsJsonArray("members")) {
                        if (!me.isJsonObject())
                            continue;
                        JsonObject m = me.getAsJsonObject();
                        if (u.toString().equalsIgnoreCase(str(m, "uuid"))
                                || (name != null && name.equalsIgnoreCase(str(m, "name")))) {
                            gs.addProperty("myRank", str(m, "rank"));
                            if (m.has("rankLevel"))
                                gs.addProperty("myRankLevel", m.get("rankLevel").getAsInt());
                            break;
                        }
                    }
                }
                row.add("guild", gs);
            }
            JsonObject meta = AdminInspect.profileMeta(u, name);
            // meta keeps its own lastSeen and firstSeen; play info fills them only when meta lacks
            // them.
            JsonObject play = AdminStats.playInfo(u);
            if (play != null) {
                if (play.has("lastSeen") && !meta.has("lastSeen"))
                    meta.addProperty("lastSeen", play.get("lastSeen").getAsLong());
                if (play.has("firstSeen") && !meta.has("firstSeen"))
                    meta.addProperty("firstSeen", play.get("firstSeen").getAsLong());
                row.add("play", play);
            }
            row.add("meta", meta);
            JsonObject liveObj = null;
            // Live stats are fetched only for an online player with a known server. stale=false
            // distinguishes them from the cached copy used below.
            if (srv != null && online) {
                liveObj = AdminInspect.liveStats(srv, u);
                if (liveObj != null) {
                    liveObj.addProperty("stale", false);
                    // Founders get the live IP. When it is missing, empty or classed local, the
                    // stored lastPublicIp replaces it. Example: a live address classed local, with
                    // a stored public one, shows the public address with ipPublic true.
                    if (lv != null && lv.atLeast(StaffPerms.Level.FOUNDER)) {
                        try {
                            String ip = AdminStats.resolveIp(AdminInspect.findOnline(srv, u));
                            String kind = AdminStats.ipKind(ip);
                            if ((ip == null || ip.isEmpty() || "local".equals(kind)) && play != null
                                    && play.has("lastPublicIp")) {
                                ip = play.get("lastPublicIp").getAsString();
                                kind = "public";
                            }
                            if (ip != null && !ip.isEmpty()) {
                                liveObj.addProperty("ip", ip);
                                liveObj.addProperty("ipKind", kind);
                                liveObj.addProperty("ipPublic", "public".equals(kind));
                            }
                            AdminStats.enrichIpDisplay(liveObj);
                        } catch (Throwable ignored) {
                        }
                    }
                    // ipRaw is removed for every level before the live block is attached.
                    liveObj.remove("ipRaw");
                    try {
                        // touchLive is called with the online player whenever live stats are
                        // shown.
                        class_3222 op = AdminInspect.findOnline(srv, u);
                        if (op != null)
                            AdminStats.touchLive(op);
                    } catch (Throwable ignored) {
                    }
                    row.add("live", liveObj);
                }
            }
            // With no live data, the cached lastLive snapshot is deep-copied, so marking it stale
            // and editing IP fields leaves play unchanged. Founders get the stored IP under the
            // same public-first rule; other levels have ip and ipRaw stripped.
            if (liveObj == null && play != null && play.has("lastLive") && play.get("lastLive").isJsonObject()) {
                JsonObject stale = play.getAsJsonObject("lastLive").deepCopy();
                stale.addProperty("stale", true);
                if (lv != null && lv.atLeast(StaffPerms.Level.FOUNDER)) {
                    if (play.has("lastPublicIp")) {
                        stale.addProperty("ip", play.get("lastPublicIp").getAsString());
                        stale.addProperty("ipKind", "public");
                        stale.addProperty("ipPublic", true);
                    } else if (play.has("lastIp")) {
                        stale.addProperty("ip", play.get("lastIp").getAsString());
                        stale.addProperty("ipKind", play.has("lastIpKind") ? play.get("lastIpKind").getAsString() : "local");
                        stale.addProperty("ipPublic", false);
                    }
                    AdminStats.enrichIpDisplay(stale);
                } else {
                    stale.remove("ip");
                    stale.remove("ipRaw");
                }
                row.add("live", stale);
            }
            // Audit is looked up by name when one is known, otherwise by UUID text, with 12
            // entries.
            row.add("audit", AdminAudit.recentFor(
                    name != null && !name.isEmpty() ? name : u.toString(), 12));
            try {
                row.add("notes", AdminNotes.list(u));
                row.addProperty("notesCount", AdminNotes.count(u));
            } catch (Throwable ignored) {
                row.add("notes", new JsonArray());
                row.addProperty("notesCount", 0);
            }
            // Grades dédupliqués par id pour le panneau Grade.
            {
                // Grades sharing an id are listed once, keeping the first; null definitions and
                // null ids are skipped.
                JsonArray gopt = new JsonArray();
                java.util.LinkedHashSet<String> seenId = new java.util.LinkedHashSet<>();
                for (Grades.Def gd : Grades.all()) {
                    if (gd == null || gd.id == null || !seenId.add(gd.id))
                        continue;
                    JsonObject go = new JsonObject();
                    go.addProperty("id", gd.id);
                    go.addProperty("name", gd.name);
                    go.addProperty("price", gd.priceCoins);
                    go.addProperty("rank", gd.rank);
                    gopt.add(go);
                }
                row.add("gradeOptions", gopt);
            }
            // Stats de jeu et forge dans « game ».
            try {
                // game comes from AdminEvents.playerGame plus forge data; any throwable leaves
                // game out of the row.
                JsonObject g = row.has("game") && row.get("game").isJsonObject()
                        ? row.getAsJsonObject("game") : AdminEvents.playerGame(u, name);
                g.add("forge", AdminOps.forgeOf(u));
                g.add("forgeIcons", Forge.talentIcons());
                row.add("game", g);
            } catch (Throwable ignored) {
            }
            // For founders, the top-level ip prefers the live or stale block, then lastPublicIp,
            // then lastIp. It may overwrite the value set in the base section above.
            if (lv != null && lv.atLeast(StaffPerms.Level.FOUNDER)) {
                try {
                    if (row.has("live") && row.getAsJsonObject("live").has("ip")) {
                        row.addProperty("ip", row.getAsJsonObject("live").get("ip").getAsString());
                        if (row.getAsJsonObject("live").has("ipKind"))
                            row.addProperty("ipKind", row.getAsJsonObject("live").get("ipKind").getAsString());
                    } else if (play != null && play.has("lastPublicIp")) {
                        row.addProperty("ip", play.get("lastPublicIp").getAsString());
                        row.addProperty("ipKind", "public");
                    } else if (play != null && play.has("lastIp")) {
                        row.addProperty("ip", play.get("lastIp").getAsString());
                        row.addProperty("ipKind", play.has("lastIpKind") ? play.get("lastIpKind").getAsString() : "local");
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return row;
    }

    /** Copie muteUntil / banUntil / raison / auteur / temps restant dans la ligne joueur. */
    private static void attachSessionTimers(JsonObject row, JsonObject sanc) {
        // One clock read serves both mute and ban, so their remaining times agree.
        long nowMs = System.currentTimeMillis();
        try {
            if (sanc.has("mute") && sanc.get("mute").isJsonObject()) {
                JsonObject m = sanc.getAsJsonObject("mute");
                long until = m.has("until") ? m.get("until").getAsLong() : 0L;
                row.addProperty("muteUntil", until);
                row.addProperty("muteReason", m.has("reason") ? m.get("reason").getAsString() : "");
                row.addProperty("muteBy", m.has("by") ? m.get("by").getAsString() : "");
                // A future until gives the remaining milliseconds: until = now + 60,000 yields
                // 60,000. until 0 on a player still muted yields -1. A past until writes no
                // remaining field at all.
                if (until > 0L && until > nowMs)
                    row.addProperty("muteRemainMs", until - nowMs);
                else if (until == 0L && Sanctions.isMuted(safeUuid(str(row, "uuid"))))
                    row.addProperty("muteRemainMs", -1L);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (sanc.has("ban") && sanc.get("ban").isJsonObject()) {
                JsonObject b = sanc.getAsJsonObject("ban");
                long until = b.has("until") ? b.get("until").getAsLong() : 0L;
                row.addProperty("banUntil", until);
                row.addProperty("banReason", b.has("reason") ? b.get("reason").getAsString() : "");
                row.addProperty("banBy", b.has("by") ? b.get("by").getAsString() : "");
                // Same rules as for mute. The uuid is read back from row, so row must already hold
                // uuid before this call.
                if (until > 0L && until > nowMs)
                    row.addProperty("banRemainMs", until - nowMs);
                else if (until == 0L && Sanctions.banMessage(safeUuid(str(row, "uuid"))) != null)
                    row.addProperty("banRemainMs", -1L);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Requête de suggestion joueur : paramètre ps=, sinon texte brut commençant par une lettre ou un chiffre. */
    private static String playerSuggestQuery(String rawQuery) {
        // Blank input yields empty text, which means no suggestions.
        if (rawQuery == null || rawQuery.isBlank())
            return "";
        String raw = rawQuery.trim();
        String ps = "";
        // Splits on & and on spaces. A part starting with ps= (case-insensitive) is URL-decoded,
        // and the last such part wins. Example: "status=open&ps=ab%20c" yields "ab c". If decoding
        // fails, the undecoded text is kept.
        for (String part : raw.split("[& ]+")) {
            if (part.regionMatches(true, 0, "ps=", 0, 3)) {
                ps = part.substring(3).trim();
                try {
                    ps = java.net.URLDecoder.decode(ps, java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
            }
        }
        if (!ps.isEmpty())
            return ps;
        // Without ps=, any text containing = is treated as a filter rather than a name, so
        // "status=open" yields empty. Text starting with a symbol such as # also yields empty.
        if (raw.indexOf('=') >= 0)
            return "";
        if (raw.isEmpty() || !Character.isLetterOrDigit(raw.charAt(0)))
            return "";
        return raw;
    }

    /**
     * Removes every ps= part, splitting on & only, and rejoins the rest with &:
     * "ps=ab&status=open" becomes "status=open". Null becomes empty text; blank text is returned
     * unchanged.
     */
    private static String stripPlayerSuggestParam(String rawQuery) {
        if (rawQuery == null || rawQuery.isBlank())
            return rawQuery == null ? "" : rawQuery;
        StringBuilder out = new StringBuilder();
        for (String part : rawQuery.split("&")) {
            if (part.regionMatches(true, 0, "ps=", 0, 3))
                continue;
            if (out.length() > 0)
                out.append('&');
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Collects names containing the lower-cased query from online players, both shapes of
     * known_players.json, the players in admin-stats.json and profile names. Prefix matches sort
     * first, the rest alphabetically ignoring case, and at most limit names are returned.
     */
    private static JsonArray suggestPlayers(class_3222 op, String query, int limit) {
        JsonArray out = new JsonArray();
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty())
            return out;
        // The set compares exact strings, so the same name in different casing can appear twice.
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        try {
            for (class_3222 o : op.field_13995.method_3760().method_14571()) {
                String n = o.method_5820();
                if (n.toLowerCase(Locale.ROOT).startsWith(q) || n.toLowerCase(Locale.ROOT).contains(q))
                    names.add(n);
            }
        } catch (Throwable ignored) {
        }
        try {
            JsonObject snap = JsonStore.read("known_players.json");
            if (snap.has("players") && snap.get("players").isJsonArray()) {
                for (var e : snap.getAsJsonArray("players")) {
                    if (!e.isJsonObject())
                        continue;
                    String n = str(e.getAsJsonObject(), "name");
                    if (!n.isEmpty() && n.toLowerCase(Locale.ROOT).contains(q))
                        names.add(n);
                }
            } else {
                for (String uuid : snap.keySet()) {
                    if ("updated_at".equals(uuid) || "players".equals(uuid))
                        continue;
                    JsonElement ve = snap.get(uuid);
                    String n = "";
                    if (ve.isJsonObject())
                        n = str(ve.getAsJsonObject(), "name");
                    else if (ve.isJsonPrimitive())
                        n = ve.getAsString();
                    if (!n.isEmpty() && n.toLowerCase(Locale.ROOT).contains(q))
                        names.add(n);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            JsonObject stats = JsonStore.read("admin-stats.json");
            if (stats.has("players") && stats.get("players").isJsonObject()) {
                for (var en : stats.getAsJsonObject("players").entrySet()) {
                    if (!en.getValue().isJsonObject())
                        continue;
                    String n = str(en.getValue().getAsJsonObject(), "name");
                    if (!n.isEmpty() && n.toLowerCase(Locale.ROOT).contains(q))
                        names.add(n);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            JsonObject prof = JsonStore.read("profiles.json");
            for (String uuid : prof.keySet()) {
                if (!prof.get(uuid).isJsonObject())
                    continue;
                String n = resolveName(uuid);
                // The ? that resolveName returns for empty input is excluded from suggestions.
                if (!n.isEmpty() && !n.equals("?") && n.toLowerCase(Locale.ROOT).contains(q))
                    names.add(n);
            }
        } catch (Throwable ignored) {
        }
        List<String> sorted = new ArrayList<>(names);
        // Example for q "ab" with Gabe, Abel and abby: the prefix matches abby and Abel come
        // first, ordered ignoring case, then Gabe.
        sorted.sort((a, b) -> {
            boolean pa = a.toLowerCase(Locale.ROOT).startsWith(q);
            boolean pb = b.toLowerCase(Locale.ROOT).startsWith(q);
            if (pa != pb)
                return pa ? -1 : 1;
            return a.compareToIgnoreCase(b);
        });
        for (String n : sorted) {
            out.add(n);
            if (out.size() >= limit)
                break;
        }
        return out;
    }

    /**
     * Adds the inventoryOf and pokemonOf results to an existing row, using its uuid and name. A
     * null row or op does nothing. Any failure, including a uuid that does not parse, is recorded
     * as inspectErr rather than thrown.
     */
    static void attachInspect(JsonObject row, class_3222 op) {
        if (row == null || op == null)
            return;
        try {
            UUID t = UUID.fromString(str(row, "uuid"));
            String name = str(row, "name");
            net.minecraft.server.MinecraftServer srv = op.field_13995;
            row.add("inventory", AdminInspect.inventoryOf(srv, t, name));
            row.add("pokemon", AdminInspect.pokemonOf(srv, t, name));
        } catch (Throwable e) {
            row.addProperty("inspectErr", e.getMessage() == null ? "inspect fail" : e.getMessage());
        }
    }

    /**
     * Orders for one player, matched on player_uuid or, when a name is known, on player_name, both
     * ignoring case. Newest paid_at comes first, with a missing paid_at sorting last, and at most
     * 20 are returned.
     */
    private static JsonArray ordersFor(UUID u, String name) {
        JsonArray out = new JsonArray();
        String us = u.toString().toLowerCase(Locale.ROOT);
        String nm = name == null ? "" : name.toLowerCase(Locale.ROOT);
        try {
            JsonObject wo = JsonStore.read("web_orders.json");
            if (!wo.has("orders") || !wo.get("orders").isJsonObject())
                return out;
            List<JsonObject> matched = new ArrayList<>();
            for (var e : wo.getAsJsonObject("orders").entrySet()) {
                if (!e.getValue().isJsonObject())
                    continue;
                JsonObject o = e.getValue().getAsJsonObject();
                String orderUuid = str(o, "player_uuid").toLowerCase(Locale.ROOT);
                String orderName = str(o, "player_name").toLowerCase(Locale.ROOT);
                if (orderUuid.equals(us) || (!nm.isEmpty() && orderName.equals(nm))) {
                    // An order lacking an id gets its map key as id.
                    if (!o.has("id"))
                        o.addProperty("id", e.getKey());
                    matched.add(o);
                }
            }
            matched.sort((a, b) -> Long.compare(
                    b.has("paid_at") ? b.get("paid_at").getAsLong() : 0,
                    a.has("paid_at") ? a.get("paid_at").getAsLong() : 0));
            for (int i = 0; i < matched.size() && i < 20; i++)
                out.add(matched.get(i));
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Walks the reports array from its last entry backward and collects at most 20 matches.
     */
    private static JsonArray reportsForPlayer(String name, String uuid) {
        JsonArray out = new JsonArray();
        String nm = name == null ? "" : name.toLowerCase(Locale.ROOT);
        try {
            JsonObject reports = JsonStore.read("chat-reports.json");
            if (!reports.has("reports") || !reports.get("reports").isJsonArray())
                return out;
            JsonArray arr = reports.getAsJsonArray("reports");
            for (int i = arr.size() - 1; i >= 0 && out.size() < 20; i--) {
                if (!arr.get(i).isJsonObject())
                    continue;
                JsonObject o = arr.get(i).getAsJsonObject();
                String author = str(o, "author").toLowerCase(Locale.ROOT);
                String reporter = str(o, "reporter").toLowerCase(Locale.ROOT);
                // Precedence makes the name test and the uuid test alternatives: a lower-cased
                // name equal to author or reporter, or player_uuid equal to uuid ignoring case.
                // Each side has its own emptiness guard.
                if (!nm.isEmpty() && (author.equals(nm) || reporter.equals(nm))
                        || (!uuid.isEmpty() && str(o, "player_uuid").equalsIgnoreCase(uuid)))
                    out.add(o);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Founder-only economy tab. It lists every grade (not deduplicated, unlike gradeOptions) and
     * the full shop list. When the query resolves to a player, it adds a playerEco block with
     * coins, keys, orders and 15 audit entries. No rows or paging are written.
     */
    private static void fillEconomy(JsonObject root, class_3222 p, StaffPerms.Level lv) {
        if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
            root.addProperty("err", "Fondateur requis.");
            return;
        }
        JsonArray grades = new JsonArray();
        for (var d : Grades.all()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            o.addProperty("name", d.name);
            o.addProperty("price", d.priceCoins);
            o.addProperty("rank", d.rank);
            grades.add(o);
        }
        root.add("grades", grades);
        try {
            root.add("offers", Shop.filtered(""));
        } catch (Throwable e) {
            root.add("offers", new JsonArray());
        }
        root.addProperty("hint", "Coins, grade, clés, objets, Pokémon, offres boutique.");
        // The target comes from the q already in root, which is the raw query that open writes
        // before calling this, ps= part included.
        String q = root.has("q") ? root.get("q").getAsString() : "";
        if (q != null && !q.trim().isEmpty()) {
            NameUuid nu = resolveTarget(p, q.trim());
            if (nu != null) {
                try {
                    UUID t = UUID.fromString(nu.uuid);
                    JsonObject det = new JsonObject();
                    det.addProperty("name", nu.name);
                    det.addProperty("uuid", nu.uuid);
                    det.addProperty("coins", Economy.coins(t));
                    det.add("keys", AdminInspect.keysOf(t));
                    det.add("orders", ordersFor(t, nu.name));
                    det.add("audit", AdminAudit.recentFor(nu.name, 15));
                    root.add("playerEco", det);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Founder-only order list from web_orders.json. Each entry object gets its key as id, plus
     * created and fulfilled copied from created_at and fulfilled_at when absent. A lower-case
     * substring filter runs over a blob of descriptive fields, and results sort newest paid_at
     * first before paging.
     */
    private static void fillOrders(JsonObject root, class_3222 p, int page, String query, StaffPerms.Level lv) {
        if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
            root.addProperty("err", "Fondateur requis.");
            root.add("rows", new JsonArray());
            return;
        }
        List<JsonObject> rows = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JsonObject wo = JsonStore.read("web_orders.json");
        if (wo.has("orders") && wo.get("orders").isJsonObject()) {
            for (var e : wo.getAsJsonObject("orders").entrySet()) {
                if (!e.getValue().isJsonObject())
                    continue;
                JsonObject o = e.getValue().getAsJsonObject();
                o.addProperty("id", e.getKey());
                if (o.has("created_at") && !o.has("created"))
                    o.addProperty("created", o.get("created_at").getAsLong());
                if (o.has("fulfilled_at") && !o.has("fulfilled"))
                    o.addProperty("fulfilled", o.get("fulfilled_at").getAsLong());
                if (!q.isEmpty()) {
                    // Example: q "pending" keeps an order whose status, label, type or any other
                    // listed field contains pending.
                    String blob = (str(o, "player_name") + " " + str(o, "label") + " " + str(o, "offer_id") + " "
                            + str(o, "player_uuid") + " " + str(o, "fulfilled_via") + " "
                            + str(o, "status") + " " + str(o, "type") + " " + str(o, "data") + " "
                            + str(o, "kind")).toLowerCase(Locale.ROOT);
                    if (!blob.contains(q))
                        continue;
                }
                rows.add(o);
            }
        }
        rows.sort((a, b) -> Long.compare(
                b.has("paid_at") ? b.get("paid_at").getAsLong() : 0,
                a.has("paid_at") ? a.get("paid_at").getAsLong() : 0));
        pageSlice(root, rows, page);
        // Pending deliveries are added alongside the page, at most 40 rows.
        root.addProperty("pendingDeliveries", AdminNotes.pendingDeliveries());
        root.add("pendingRows", AdminNotes.pendingRows(40));
    }

    /**
     * Ticket list with no level check of its own; the MODO gate in open guards it. Filtering is a
     * substring test on id, name, subject and status.
     */
    private static void fillTickets(JsonObject root, class_3222 p, int page, String query, StaffPerms.Level lv) {
        List<JsonObject> rows = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (JsonObject t : Tickets.listAll()) {
            if (!q.isEmpty()) {
                String blob = (str(t, "id") + " " + str(t, "name") + " " + str(t, "subject") + " "
                        + str(t, "status")).toLowerCase(Locale.ROOT);
                if (!blob.contains(q))
                    continue;
            }
            // Id exact → ticket complet en détail.
            if (q.equalsIgnoreCase(str(t, "id"))) {
                root.add("detail", t);
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", str(t, "id"));
            r.addProperty("name", str(t, "name"));
            r.addProperty("subject", str(t, "subject"));
            r.addProperty("category", str(t, "category"));
            r.addProperty("status", str(t, "status"));
            r.addProperty("created", t.has("created") ? t.get("created").getAsLong() : 0);
            r.addProperty("updated", t.has("updated") ? t.get("updated").getAsLong() : 0);
            // msgs is the size of the messages array, or 0 when it is absent.
            r.addProperty("msgs", t.has("messages") ? t.getAsJsonArray("messages").size() : 0);
            rows.add(r);
        }
        pageSlice(root, rows, page);
    }

    /**
     * Sanction list with one row per object entry in the store: UUID key, name, warn count, active
     * flags, raw data and timers. The name/UUID filter runs after each row is built, so
     * resolveName is called for every entry.
     */
    private static void fillSanctions(JsonObject root, class_3222 p, int page, String query, StaffPerms.Level lv) {
        if (!lv.atLeast(StaffPerms.Level.MODO)) {
            root.addProperty("err", "Modérateur requis.");
            root.add("rows", new JsonArray());
            return;
        }
        List<JsonObject> rows = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JsonObject all = Sanctions.all();
        for (String uuid : all.keySet()) {
            if (!all.get(uuid).isJsonObject())
                continue;
            JsonObject sanc = all.getAsJsonObject(uuid);
            JsonObject r = new JsonObject();
            r.addProperty("uuid", uuid);
            String name = resolveName(uuid);
            r.addProperty("name", name);
            r.addProperty("warns", sanc.has("warns") ? sanc.getAsJsonArray("warns").size() : 0);
            // safeUuid keeps keys that are not UUIDs from throwing.
            r.addProperty("muted", Sanctions.isMuted(safeUuid(uuid)));
            r.addProperty("banned", Sanctions.banMessage(safeUuid(uuid)) != null);
            r.add("data", sanc);
            attachSessionTimers(r, sanc);
            if (!q.isEmpty()) {
                if (!name.toLowerCase(Locale.ROOT).contains(q)
                        && !uuid.toLowerCase(Locale.ROOT).contains(q))
                    continue;
            }
            rows.add(r);
        }
        pageSlice(root, rows, page);
    }

    /**
     * Founder-only staff roster: six role lists from StaffPerms.listRole, copied into arrays of
     * the same names, with no paging.
     */
    private static void fillStaff(JsonObject root, class_3222 p, StaffPerms.Level lv) {
        if (!lv.atLeast(StaffPerms.Level.FOUNDER)) {
            root.addProperty("err", "Fondateur requis.");
            return;
        }
        JsonArray fon = new JsonArray(), adm = new JsonArray(), mod = new JsonArray(),
                dev = new JsonArray(), des = new JsonArray(), gui = new JsonArray();
        for (JsonObject r : StaffPerms.listRole("founders"))
            fon.add(r);
        for (JsonObject r : StaffPerms.listRole("admins"))
            adm.add(r);
        for (JsonObject r : StaffPerms.listRole("modos"))
            mod.add(r);
        for (JsonObject r : StaffPerms.listRole("developers"))
            dev.add(r);
        for (JsonObject r : StaffPerms.listRole("designers"))
            des.add(r);
        for (JsonObject r : StaffPerms.listRole("guides"))
            gui.add(r);
        root.add("founders", fon);
        root.add("admins", adm);
        root.add("modos", mod);
        root.add("developers", dev);
        root.add("designers", des);
        root.add("guides", gui);
    }

    /**
     * Reports tab. Each report, taken from the end of the array backward, is copied, tagged chat
     * or form, given surrounding chat context, filtered, then paged. A separate chat array holds
     * up to 40 chat lines.
     */
    private static void fillReports(JsonObject root, class_3222 p, int page, String query) {
        JsonObject reports = JsonStore.read("chat-reports.json");
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> chatLines = new ArrayList<>();
        if (reports.has("lines") && reports.get("lines").isJsonArray()) {
            JsonArray lines = reports.getAsJsonArray("lines");
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).isJsonObject())
                    chatLines.add(lines.get(i).getAsJsonObject());
        }
        List<JsonObject> all = new ArrayList<>();
        if (reports.has("reports") && reports.get("reports").isJsonArray()) {
            JsonArray arr = reports.getAsJsonArray("reports");
            for (int i = arr.size() - 1; i >= 0; i--) {
                if (!arr.get(i).isJsonObject())
                    continue;
                // deepCopy keeps the added kind and context fields out of the object read from the
                // store.
                JsonObject o = arr.get(i).getAsJsonObject().deepCopy();
                // A report counts as a form when its id is form or when it has a subject.
                boolean isForm = "form".equalsIgnoreCase(str(o, "id"))
                        || o.has("subject");
                if (isForm) {
                    o.addProperty("kind", "form");
                    o.addProperty("kindLabel", "Formulaire");
                } else {
                    o.addProperty("kind", "chat");
                    o.addProperty("kindLabel", "Chat");
                }
                JsonArray context = new JsonArray();
                String reportId = str(o, "id");
                String author = str(o, "author");
                String text = str(o, "text");
                int matchIdx = -1;
                // The anchor is the first chat line with the same id or, failing that, the same
                // author (ignoring case) and identical text.
                for (int j = 0; j < chatLines.size(); j++) {
                    JsonObject ln = chatLines.get(j);
                    if (!reportId.isEmpty() && reportId.equals(str(ln, "id"))) {
                        matchIdx = j;
                        break;
                    }
                    if (!author.isEmpty() && author.equalsIgnoreCase(str(ln, "author"))
                            && !text.isEmpty() && text.equals(str(ln, "text"))) {
                        matchIdx = j;
                        break;
                    }
                }
                // Context spans three lines on each side, clipped at the ends: a match at index 1
                // among 10 lines gives indices 0 to 4, with only index 1 highlighted. With no
                // anchor, context stays empty.
                if (matchIdx >= 0) {
                    int from = Math.max(0, matchIdx - 3);
                    int to = Math.min(chatLines.size() - 1, matchIdx + 3);
                    for (int j = from; j <= to; j++) {
                        JsonObject ln = chatLines.get(j).deepCopy();
                        ln.addProperty("highlight", j == matchIdx);
                        context.add(ln);
                    }
                }
                o.add("context", context);
                if (!q.isEmpty()) {
                    String blob = (str(o, "reporter") + " " + str(o, "author") + " " + str(o, "text") + " "
                            + str(o, "subject") + " " + str(o, "world") + " " + str(o, "server") + " "
                            + str(o, "kindLabel")).toLowerCase(Locale.ROOT);
                    if (!blob.contains(q))
                        continue;
                }
                all.add(o);
            }
        }
        JsonArray chat = new JsonArray();
        // Chat lines are read from the end backward, filtered on author, text and world, and
        // capped at 40.
        for (int i = chatLines.size() - 1; i >= 0 && chat.size() < 40; i--) {
            JsonObject ln = chatLines.get(i);
            if (!q.isEmpty()) {
                String blob = (str(ln, "author") + " " + str(ln, "text") + " " + str(ln, "world"))
                        .toLowerCase(Locale.ROOT);
                if (!blob.contains(q))
                    continue;
            }
            chat.add(ln);
        }
        root.add("chat", chat);
        // reportsTotal counts reports after filtering; chatTotal counts all chat lines before any
        // filter.
        root.addProperty("reportsTotal", all.size());
        root.addProperty("chatTotal", chatLines.size());
        pageSlice(root, all, page);
    }

    /**
     * Writes rows, total and pages for one 25-row page. A negative page counts as 0, and a page
     * past the end gives empty rows with the totals intact. Example: 60 items on page 2 give items
     * 50–59 and pages = (60+24)/25 = 3; no items still reports 1 page.
     */
    private static void pageSlice(JsonObject root, List<JsonObject> all, int page) {
        int p = Math.max(0, page);
        int total = all.size();
        int from = p * PAGE;
        int to = Math.min(total, from + PAGE);
        JsonArray rows = new JsonArray();
        if (from < total)
            for (int i = from; i < to; i++)
                rows.add(all.get(i));
        root.add("rows", rows);
        root.addProperty("total", total);
        root.addProperty("pages", Math.max(1, (total + PAGE - 1) / PAGE));
    }

    /**
     * Midnight of the current UTC day in milliseconds: the remainder modulo 86,400,000 is the time
     * elapsed since that midnight.
     */
    private static long startOfDayMs() {
        long now = System.currentTimeMillis();
        return now - (now % 86_400_000L);
    }

    /**
     * Missing keys and JSON null read as empty text; other values go through getAsString.
     */
    private static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull())
            return "";
        return o.get(k).getAsString();
    }

    /**
     * Parse failures return new UUID(0, 0) instead of throwing, so loops over stored keys keep
     * going.
     */
    private static UUID safeUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (Exception e) {
            return new UUID(0, 0);
        }
    }

    /**
     * Name for a UUID string. It first checks the array shape of known_players.json (uuid ignoring
     * case, non-empty name), then a direct key in the map shape, and otherwise uses the first
     * eight characters of the input. Null or empty input gives ?.
     */
    private static String resolveName(String uuid) {
        if (uuid == null || uuid.isEmpty())
            return "?";
        try {
            JsonObject snap = JsonStore.read("known_players.json");
            if (snap.has("players") && snap.get("players").isJsonArray()) {
                JsonArray arr = snap.getAsJsonArray("players");
                for (int i = 0; i < arr.size(); i++) {
                    if (!arr.get(i).isJsonObject())
                        continue;
                    JsonObject e = arr.get(i).getAsJsonObject();
                    if (uuid.equalsIgnoreCase(str(e, "uuid"))) {
                        String n = str(e, "name");
                        if (!n.isEmpty())
                            return n;
                    }
                }
            }
            // The map lookup matches the key exactly, unlike the case-insensitive array search
            // above, and returns an object entry's name even when it is empty.
            if (snap.has(uuid)) {
                com.google.gson.JsonElement ve = snap.get(uuid);
                if (ve.isJsonObject() && ve.getAsJsonObject().has("name"))
                    return ve.getAsJsonObject().get("name").getAsString();
                if (ve.isJsonPrimitive())
                    return ve.getAsString();
            }
        } catch (Throwable ignored) {
        }
        // Input shorter than eight characters is returned whole.
        return uuid.length() >= 8 ? uuid.substring(0, 8) : uuid;
    }
}
