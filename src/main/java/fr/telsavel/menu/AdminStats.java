/*
 * Records each player's connections and builds the admin panel's coin-sales and attendance
 * payload, keeping both in one JSON file handled through JsonStore. The join, quit and periodic
 * touch hooks each update that player's entry. Join opens a session, quit closes it and adds the
 * capped span to playMs, and each hook stores a live snapshot with a resolved and classified IP.
 * The fill path first merges in players found in playerdata folders and known_players.json. It
 * then reads web_orders.json, sorts each order into a channel and a category, and derives KPIs per
 * period, per rolling window, per day and per player, narrowed by a small query string. It ends by
 * writing today's daily slot back, keeping the join count the join hook maintains and trimming
 * history to 120 days.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_3222;
import net.minecraft.class_3244;

/**
 * Stats joueurs + économie coins pour le panneau admin, stockées dans
 * {@code admin-stats.json} via {@link JsonStore}.
 *
 * <p>Layout du fichier :
 * <pre>
 * {
 *   "players": {
 *     "&lt;uuid&gt;": { "name": "...", "firstSeen": ms, "lastSeen": ms,
 *                       "joins": n, "sessionStart": ms?, "playMs": total,
 *                       "sessions": n, "lastLive": {snapshot}, ... }
 *   },
 *   "daily": { "yyyy-MM-dd": { "joins": n, "newcomers": n, ... }, ... },
 *   "updated_at": ms
 * }
 * </pre>
 *
 * <p>Le snapshot {@code lastLive} part de {@link AdminInspect#liveStats},
 * complété par l'IP résolue (voir {@link #snapshotLive}).
 */
public final class AdminStats {
    /**
     * Only static members; the class is never instantiated.
     */
    private AdminStats() {}

    /**
     * Store name used for every read and update of the stats file; the player directory and the
     * order ledger live in their own files.
     */
    private static final String FILE = "admin-stats.json";

    /** IP WAN de l'instance (affichée face aux LAN). Override : TELSAVEL_WAN_IP. */
    public static final String SERVER_WAN_IP =
            System.getenv().getOrDefault("TELSAVEL_WAN_IP", "203.0.113.10");
    /**
     * Day keys, month bounds and start-of-day cuts all use this zone, so a "day" in daily and in
     * the series runs from local midnight to local midnight. Changing it would move the boundaries
     * of days already stored.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Paris");
    /**
     * Fixed length of a day in ms, used as a plain offset for rolling windows, so d7 always spans
     * exactly 7 × 86 400 000 ms even across a daylight-saving change.
     */
    private static final long DAY_MS = 86_400_000L;
    /** « Nouveau » = premier join dans les N derniers jours. */
    private static final long NEW_WINDOW_MS = 7L * DAY_MS;
    /**
     * Month ids have the form yyyy-MM, which sorts chronologically as plain text;
     * buildMonthOptions relies on that.
     */
    private static final DateTimeFormatter YM = DateTimeFormatter.ofPattern("yyyy-MM");

    /** Roots playerdata — détection « déjà vu » hors ledger. */
    private static final Path[] PLAYERDATA_ROOTS = {
            Path.of("/home/cobblemon/servers/lobby/world/playerdata"),
            Path.of("/home/cobblemon/servers/world1/world/playerdata"),
            Path.of("/home/cobblemon/servers/world2/world/playerdata"),
            Path.of("/home/cobblemon/servers/world3/world/playerdata"),
    };

    /**
     * Category ids in display order, matched by index with CAT_LABELS, so both arrays must change
     * together. categoryBreakdown emits rows only for ids listed here.
     */
    private static final String[] CAT_ORDER = {"keys", "grades", "poke", "kits", "pass", "coins", "other"};
    /**
     * Display label per category, at the same index as its id in CAT_ORDER.
     */
    private static final String[] CAT_LABELS = {
            "Clés", "Grades", "Pokémon", "Kits", "Pass", "Packs coins", "Autre"
    };

    /** Enregistre une connexion : compteurs joueur, snapshot live, joins du jour et annuaire. */
    public static void onJoin(class_3222 player) {
        // A null player is ignored, so no empty entry is written.
        if (player == null) return;
        // The uuid, name and time are captured before the update, so the player entry and the
        // daily bucket inside the lambda share one timestamp.
        final UUID uuid = player.method_5667();
        final String name = player.method_5820();
        final long now = System.currentTimeMillis();
        // The lambda edits the root handed over by JsonStore.update; the player entry, the day
        // bucket and updated_at are all changed within this one call.
        JsonStore.update(FILE, root -> {
            // ensureShape creates players and daily when they are missing, so the getAsJsonObject
            // calls below find objects.
            ensureShape(root);
            JsonObject players = root.getAsJsonObject("players");
            String key = uuid.toString();
            // A value under the uuid key that is not an object is replaced by a fresh entry
            // instead of failing.
            JsonObject p = (players.has(key) && players.get(key).isJsonObject()) ? players.getAsJsonObject(key) : new JsonObject();
            // firstSeen is written only once; a zero or negative value counts as missing, so an
            // entry left by a bootstrap without a time is filled on the next join.
            if (!p.has("firstSeen") || p.get("firstSeen").getAsLong() <= 0) {
                p.addProperty("firstSeen", now);
            }
            p.addProperty("lastSeen", now);
            p.addProperty("name", name == null ? "?" : name);
            // Cumulative join counter, read back by joinsOf and by loadSeen for the connection
            // KPIs.
            p.addProperty("joins", (p.has("joins") ? p.get("joins").getAsInt() : 0) + 1);

            // Marque la session en cours : sera close au quit.
            p.addProperty("sessionStart", now);

            // Building the snapshot is wrapped separately, so a failure there still lets the join
            // counters and the day bucket be saved.
            try {
                JsonObject last = snapshotLive(player);
                if (last != null) {
                    p.add("lastLive", last);
                    // lastIp follows every snapshot, but lastPublicIp changes only when the
                    // address is public. A later LAN join therefore keeps the last known public
                    // address, which playInfo shows first.
                    if (last.has("ip")) {
                        p.addProperty("lastIp", last.get("ip").getAsString());
                        p.addProperty("lastIpKind", last.has("ipKind") ? last.get("ipKind").getAsString() : "unknown");
                        if (last.has("ipPublic") && last.get("ipPublic").getAsBoolean()) {
                            p.addProperty("lastPublicIp", last.get("ip").getAsString());
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // Putting the entry back matters when it was created fresh above; for an existing
            // entry it is the same object.
            players.add(key, p);

            // The day bucket has its own catch, so an odd value under daily cannot undo the player
            // update above.
            try {
                JsonObject daily = root.getAsJsonObject("daily");
                // Day key is the local date in ZONE printed by LocalDate as yyyy-MM-dd.
                // persistDailySnapshot builds its key the same way, so both write to the same
                // slot.
                String dayKey = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate().toString();
                JsonObject d = (daily.has(dayKey) && daily.get(dayKey).isJsonObject()) ? daily.getAsJsonObject(dayKey) : new JsonObject();
                // joins for the day is the counter persistDailySnapshot carries over when it
                // rebuilds the slot.
                d.addProperty("joins", (d.has("joins") ? d.get("joins").getAsInt() : 0) + 1);
                // at keeps the time of the day's first join; a later persistDailySnapshot replaces
                // it with its own time.
                if (!d.has("at")) d.addProperty("at", now);
                daily.add(dayKey, d);
            } catch (Throwable ignored) {}

            // updated_at here is in milliseconds, while the directory file below is stamped in
            // seconds.
            root.addProperty("updated_at", now);
        });

        // Met aussi à jour l'annuaire des joueurs connus (known_players.json).
        try {
            // The directory update is a second, separate JsonStore call with its own catch; a
            // failure there leaves the stats update above in place.
            String displayName = name == null ? "?" : name;
            String uuidStr = uuid.toString();
            // known_players.json holds a players array of objects with name, uuid, firstSeen and
            // lastSeen; bootstrapFromPlayerdata reads names from it.
            JsonStore.update("known_players.json", root -> {
                // A missing players key, or one that is not an array, is reset to an empty array
                // before the search.
                if (!root.has("players") || !root.get("players").isJsonArray()) {
                    root.add("players", new JsonArray());
                }
                JsonArray arr = root.getAsJsonArray("players");
                boolean found = false;
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // Entries match by uuid ignoring case; jsonString gives "" when uuid is
                    // absent, so such entries never match.
                    if (!uuidStr.equalsIgnoreCase(jsonString(o, "uuid"))) continue;
                    found = true;
                    o.addProperty("name", displayName);
                    if (!o.has("firstSeen")) o.addProperty("firstSeen", now);
                    o.addProperty("lastSeen", now);
                    // Only the first matching entry is updated; the loop stops there.
                    break;
                }
                // Players not yet listed get a new entry with both timestamps set to now.
                if (!found) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", displayName);
                    o.addProperty("uuid", uuidStr);
                    o.addProperty("firstSeen", now);
                    o.addProperty("lastSeen", now);
                    arr.add(o);
                }
                // Stamp in epoch seconds, unlike the milliseconds used in the stats file.
                root.addProperty("updated_at", now / 1000);
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Nombre de joins (compteur cumulatif {@code joins} dans
     * {@code admin-stats.json}) du joueur donné.
     *
     * <p>Retourne {@code 0} si rien n'a été enregistré ou en cas d'erreur.
     */
    public static int joinsOf(UUID uuid) {
        // A null uuid yields 0, like an unknown player.
        if (uuid == null) return 0;
        try {
            // Direct read without ensureShape; each missing or non-object level is checked and
            // answers 0.
            JsonObject root = JsonStore.read(FILE);
            if (root == null || !root.has("players") || !root.get("players").isJsonObject()) return 0;
            JsonObject players = root.getAsJsonObject("players");
            String key = uuid.toString();
            if (!players.has(key) || !players.get(key).isJsonObject()) return 0;
            JsonObject p = players.getAsJsonObject(key);
            // A joins value that getAsInt cannot read throws and lands in the catch below, which
            // also returns 0.
            return p.has("joins") ? p.get("joins").getAsInt() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Clôt la session : closing snapshot + accumulation playMs. */
    public static void onQuit(class_3222 player) {
        // A null player is ignored, so no session can be closed for it.
        if (player == null) return;
        final UUID uuid = player.method_5667();
        final long now = System.currentTimeMillis();
        // The closing snapshot is taken before the update; if it throws, closingSnap stays null
        // and the session is still closed.
        JsonObject snap = null;
        try { snap = snapshotLive(player); } catch (Throwable ignored) {}
        // Final copy so the lambda can capture the snapshot.
        final JsonObject closingSnap = snap;
        JsonStore.update(FILE, root -> {
            ensureShape(root);
            JsonObject players = root.getAsJsonObject("players");
            String key = uuid.toString();
            // A player quitting without any stored entry gets a new one, which holds no session
            // time because sessionStart is absent.
            JsonObject p = (players.has(key) && players.get(key).isJsonObject()) ? players.getAsJsonObject(key) : new JsonObject();
            // The name refresh is guarded, so a failing getter leaves the stored name alone.
            try { p.addProperty("name", player.method_5820()); } catch (Throwable ignored) {}
            // A session counts only if sessionStart is positive and not later than now; otherwise
            // nothing is added, but sessionStart is still removed below.
            long start = p.has("sessionStart") ? p.get("sessionStart").getAsLong() : 0;
            if (start > 0 && start <= now) {
                // The cap is 24 × DAY_MS = 2_073_600_000 ms.
                long span = Math.min(now - start, 24L * DAY_MS); // plafonné à 24 jours
                // Example: a join at 1 000 000 ms and a quit at 4 600 000 ms give a span of 3 600
                // 000 ms. That span is added to playMs, sessions goes up by one and lastSessionMs
                // becomes 3 600 000. A longer gap adds at most 2 073 600 000.
                p.addProperty("playMs", (p.has("playMs") ? p.get("playMs").getAsLong() : 0L) + Math.max(0L, span));
                p.addProperty("sessions", (p.has("sessions") ? p.get("sessions").getAsInt() : 0) + 1);
                p.addProperty("lastSessionMs", Math.max(0L, span));
            }
            // Removing the marker ends the session, so playInfo sees the player as offline and a
            // second quit without a join adds no time.
            p.remove("sessionStart");
            // lastSeen moves to the quit time even when no session was counted.
            p.addProperty("lastSeen", now);
            // The closing snapshot replaces lastLive; the IP fields follow the same rules as in
            // onJoin.
            if (closingSnap != null) {
                // stale true marks this as the state at disconnect; snapshotLive and touchLive set
                // it to false for live data.
                closingSnap.addProperty("stale", true);
                closingSnap.addProperty("savedAt", now);
                p.add("lastLive", closingSnap);
                if (closingSnap.has("ip")) {
                    p.addProperty("lastIp", closingSnap.get("ip").getAsString());
                    p.addProperty("lastIpKind", closingSnap.has("ipKind") ? closingSnap.get("ipKind").getAsString() : "unknown");
                    if (closingSnap.has("ipPublic") && closingSnap.get("ipPublic").getAsBoolean()) {
                        p.addProperty("lastPublicIp", closingSnap.get("ip").getAsString());
                    }
                }
            }
            // The entry is put back in case it was newly created above.
            players.add(key, p);
            root.addProperty("updated_at", now);
        });
    }

    /**
     * Construit un snapshot live (sous forme de JsonObject) pour {@code player} :
     * stats de {@link AdminInspect#liveStats} + IP résolue et champs d'affichage.
     */
    public static JsonObject snapshotLive(class_3222 player) {
        // A null player gives null, which callers check before storing.
        if (player == null) return null;
        // Base fields come from AdminInspect.liveStats; a null result becomes an empty object, so
        // the IP and world fields are still added.
        JsonObject js = AdminInspect.liveStats(player.method_5682(), player.method_5667());
        if (js == null) js = new JsonObject();
        // resolveIp already returns a sanitized host, so ipKind sees the bare address.
        String ip = resolveIp(player);
        String kind = ipKind(ip);
        // With no address, no ip fields are written at all; stale and world are still set.
        if (ip != null && !ip.isEmpty()) {
            js.addProperty("ip", ip);
            js.addProperty("ipKind", kind);
            js.addProperty("ipPublic", "public".equals(kind));
            // enrichIpDisplay recomputes ipKind and ipPublic from the sanitized address and adds
            // ipDisplay, ipSameNetwork and, for LAN addresses, ipLan.
            enrichIpDisplay(js);
            // LAN addresses are logged once per name and IP. If the name getter throws, the entry
            // is logged under "?".
            if ("local".equals(kind) || isPrivateIp(ip)) {
                try { noteLocalIp(player.method_5820(), ip); } catch (Throwable t) {
                    noteLocalIp("?", ip);
                }
            }
        }
        // Any ipRaw field coming from liveStats is dropped, so it never reaches the stored
        // snapshot.
        js.remove("ipRaw");
        js.addProperty("stale", false);
        // world carries MenuMod.WORLD, or "?" when it is unset, so the panel can tell which server
        // the snapshot came from.
        js.addProperty("world", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
        return js;
    }

    /**
     * Normalise {@code ip} et ajoute les champs d'affichage.
     *
     * <p>IP privée : {@code ipKind = "local"}, {@code ipPublic = false},
     * {@code ipLan} = IP brute, {@code ipDisplay} = IP WAN du serveur,
     * {@code ipSameNetwork = true}. IP publique : {@code ipKind = "public"},
     * {@code ipPublic = true}, {@code ipDisplay = ip}, pas de {@code ipLan}.
     *
     * <p>{@code ip} d'entrée peut être un host brut, un {@code ip:port},
     * une forme {@code /ip:port}, ou IPv6 avec crochets. On tolère.
     */
    public static void enrichIpDisplay(JsonObject js) {
        // Null input is ignored; the method edits the given object in place and returns nothing.
        if (js == null) return;
        // A missing ip becomes "" after sanitizeIp, and the early return below leaves the object
        // unchanged.
        String raw = sanitizeIp(js.has("ip") ? js.get("ip").getAsString() : "");
        if (raw.isEmpty()) return;
        // The stored ip is replaced by its bare host form, so ports and brackets disappear from
        // the snapshot.
        js.addProperty("ip", raw);
        // A private address shows the server's WAN IP as ipDisplay and keeps the real address in
        // ipLan. For example, a 10.x.x.x client ends up with ipKind local, ipSameNetwork true and
        // ipDisplay equal to SERVER_WAN_IP.
        if (isPrivateIp(raw)) {
            js.addProperty("ipKind", "local");
            js.addProperty("ipPublic", false);
            js.addProperty("ipLan", raw);
            js.addProperty("ipDisplay", SERVER_WAN_IP);
            js.addProperty("ipSameNetwork", true);
        } else {
            js.addProperty("ipKind", "public");
            js.addProperty("ipPublic", true);
            js.addProperty("ipDisplay", raw);
            js.addProperty("ipSameNetwork", false);
            // ipLan is removed, so a snapshot that held a LAN address earlier keeps no stale LAN
            // value once the address is public.
            js.remove("ipLan");
        }
    }

    /**
     * Résout l'IP de connexion du joueur. Si l'IP directe est vide ou privée,
     * interroge la connexion réseau par réflexion (noms intermédiaires ou
     * mappés) pour trouver une adresse publique.
     */
    public static String resolveIp(class_3222 player) {
        // A null player resolves to "", which snapshotLive treats as having no address.
        if (player == null) return "";
        String primary = "";
        // The direct address getter is guarded; if it throws, primary stays "".
        try { primary = player.method_14209(); } catch (Throwable ignored) {}
        String primaryClean = sanitizeIp(primary);
        // The reflective fallback runs only when the direct address is empty or private; a public
        // direct address is returned unchanged.
        if (primaryClean.isEmpty() || isPrivateIp(primaryClean)) {
            try {
                class_3244 handler = player.field_13987;
                // Without a network handler, the sanitized direct address is the result.
                if (handler == null) return primaryClean == null ? "" : primaryClean;
                Object connection = null;
                // Champ portant la connexion réseau, selon le mapping.
                for (String fieldName : new String[]{"field_14140", "field_14139", "connection", "field_19505"}) {
                    try {
                        Field f = handler.getClass().getDeclaredField(fieldName);
                        f.setAccessible(true);
                        Object v = f.get(handler);
                        if (v != null && (v.getClass().getName().contains("ClientConnection")
                                || v.getClass().getName().contains("class_2535"))) {
                            connection = v;
                            break;
                        }
                    } catch (Throwable ignored) {}
                }
                // If no candidate passed the class-name test, field_14140 is taken whatever its
                // type, and the method lookups below try it.
                if (connection == null) {
                    try {
                        Field f = handler.getClass().getDeclaredField("field_14140");
                        f.setAccessible(true);
                        connection = f.get(handler);
                    } catch (Throwable ignored) {}
                }
                if (connection != null) {
                    try {
                        // Candidate getters are looked up with getMethod, which finds public
                        // methods, including inherited ones; each failed lookup or call is
                        // skipped.
                        for (String method : new String[]{"method_10755", "getAddress", "method_10754"}) {
                            try {
                                Object addr = connection.getClass().getMethod(method).invoke(connection);
                                // A public socket address is returned at once. A private one only
                                // replaces an empty or private direct address, so a LAN address is
                                // still better than nothing.
                                if (addr instanceof InetSocketAddress inet) {
                                    InetAddress a = inet.getAddress();
                                    if (a != null) {
                                        String ha = a.getHostAddress();
                                        if (ha != null && !ha.isEmpty() && !isPrivateIp(ha)) return ha;
                                        if ((primaryClean.isEmpty() || isPrivateIp(primaryClean)) && ha != null) {
                                            primaryClean = ha;
                                        }
                                    }
                                } else if (addr != null) {
                                    String s = sanitizeIp(String.valueOf(addr));
                                    if (!s.isEmpty() && !isPrivateIp(s)) return s;
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
        // The result is the direct address, or the LAN address found above, or "" when nothing was
        // resolved.
        return primaryClean == null ? "" : primaryClean;
    }

    /** Forme {@code ip:port}, {@code /ip:port}, {@code [ipv6]:port} → host nu. */
    public static String sanitizeIp(String raw) {
        // Null becomes "", so callers can test isEmpty without a null check.
        if (raw == null) return "";
        String s = raw.trim();
        // Everything up to the first slash is dropped, so a form such as host/ip:port keeps only
        // ip:port.
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        // Bracketed IPv6: the text between the brackets is kept, so [::1]:25565 becomes ::1. A
        // bare [] with no content is left as it is.
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close > 1) s = s.substring(1, close);
        } else {
            // IPv4 : ne pas couper un IPv6 sans crochets.
            int colon = s.lastIndexOf(':');
            // The last colon is cut only when the text has a dot, so an IPv4 ip:port loses its
            // port while an unbracketed IPv6 such as fe80::1 stays whole.
            if (colon > 0 && s.contains(".")) s = s.substring(0, colon);
        }
        s = s.trim();
        String lower = s.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("::ffff:")) s = s.substring(7);
        else if (lower.startsWith("0:0:0:0:0:ffff:")) s = s.substring("0:0:0:0:0:ffff:".length());
        return s.trim();
    }

    /**
     * Name|IP pairs already logged by noteLocalIp. The set is concurrent, lasts for the whole
     * process, and gains one entry per distinct pair.
     */
    private static final java.util.Set<String> LOCAL_IP_LOGGED =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Journalise une seule fois par couple nom/IP une IP LAN vue pour un joueur. */
    public static void noteLocalIp(String name, String ip) {
        // Empty and public addresses are not logged.
        if (ip == null || ip.isEmpty() || !isPrivateIp(ip)) return;
        String key = (name == null ? "?" : name) + "|" + ip;
        // Set.add returns true only the first time, so each pair prints once per process.
        if (LOCAL_IP_LOGGED.add(key)) {
            System.err.println("[telsavel-menu] IP LAN pour " + name + " = " + ip
                    + " (Velocity/FabricProxy OK — adresse réelle du client, pas un hop proxy)");
        }
    }

    /** LAN, loopback ou non routable WAN → ipKind = local (pas de badge WAN). */
    public static boolean isPrivateIp(String ip) {
        // Null or empty counts as private here; ipKind checks for empty first so it can report
        // "unknown" instead.
        if (ip == null || ip.isEmpty()) return true;
        String s = ip.toLowerCase(java.util.Locale.ROOT);
        // Loopback in its text forms: localhost and the short and long IPv6 forms of ::1.
        if ("localhost".equals(s) || "::1".equals(s) || "0:0:0:0:0:0:0:1".equals(s)) return true;
        // Prefix tests on the lower-cased text: 127/8, 10/8, 192.168/16 and 0/8.
        if (s.startsWith("127.") || s.startsWith("10.") || s.startsWith("192.168.")
                || s.startsWith("0.")) return true;
        // For 172.x the second octet is parsed, and only 16 to 31 counts as private. For example
        // 172.20 is private while 172.32 is not. An unparsable octet falls through to the checks
        // below.
        if (s.startsWith("172.")) {
            try {
                String[] parts = s.split("\\.");
                int second = Integer.parseInt(parts[1]);
                if (second >= 16 && second <= 31) return true;
            } catch (Exception ignored) {}
        }
        // IPv6 non globaux / link-local
        if (s.startsWith("fc") || s.startsWith("fd") || s.startsWith("fe80:")) return true;
        // Anything else counts as public, including host names other than localhost.
        return false;
    }

    /** Classe l'IP pour le monitoring : public routable vs LAN/interne. */
    public static String ipKind(String ip) {
        // "unknown" only for null or empty input; any other value is either local or public.
        if (ip == null || ip.isEmpty()) return "unknown";
        return isPrivateIp(ip) ? "local" : "public";
    }

    /** Snapshot live léger rafraîchi (ne marque PAS de session). */
    public static void touchLive(class_3222 player) {
        // A null player is ignored, like in the other hooks.
        if (player == null) return;
        final UUID uuid = player.method_5667();
        JsonObject snap;
        // A failing or null snapshot ends the call without writing, so lastSeen is not moved
        // either.
        try { snap = snapshotLive(player); } catch (Throwable t) { return; }
        if (snap == null) return;
        final JsonObject snapFinal = snap;
        final long now = System.currentTimeMillis();
        JsonStore.update(FILE, root -> {
            ensureShape(root);
            JsonObject players = root.getAsJsonObject("players");
            String key = uuid.toString();
            JsonObject p = (players.has(key) && players.get(key).isJsonObject()) ? players.getAsJsonObject(key) : new JsonObject();
            // stale false marks the snapshot as taken while the player was online, in contrast
            // with the closing snapshot from onQuit.
            snapFinal.addProperty("stale", false);
            snapFinal.addProperty("savedAt", now);
            // Only lastLive, the IP fields, lastSeen and name change here; sessionStart, joins and
            // the day bucket are left untouched.
            p.add("lastLive", snapFinal);
            if (snapFinal.has("ip")) {
                p.addProperty("lastIp", snapFinal.get("ip").getAsString());
                p.addProperty("lastIpKind", snapFinal.has("ipKind") ? snapFinal.get("ipKind").getAsString() : "unknown");
                if (snapFinal.has("ipPublic") && snapFinal.get("ipPublic").getAsBoolean()) {
                    p.addProperty("lastPublicIp", snapFinal.get("ip").getAsString());
                }
            }
            p.addProperty("lastSeen", now);
            try { p.addProperty("name", player.method_5820()); } catch (Throwable ignored) {}
            players.add(key, p);
        });
    }

    /** Temps de jeu cumulé (ms) + session + IP connue — pour les modales admin. */
    public static JsonObject playInfo(UUID uuid) {
        // The result is always an object, empty when the uuid is null, the player is unknown or
        // anything throws.
        JsonObject out = new JsonObject();
        if (uuid == null) return out;
        try {
            JsonObject root = JsonStore.read(FILE);
            // ensureShape is applied to what was read, so a file without players leads to the
            // empty result instead of a null access.
            ensureShape(root);
            JsonObject players = root.getAsJsonObject("players");
            String key = uuid.toString();
            if (!players.has(key) || !players.get(key).isJsonObject()) return out;
            JsonObject p = players.getAsJsonObject(key);
            long now = System.currentTimeMillis();
            long playMs = p.has("playMs") ? p.get("playMs").getAsLong() : 0L;
            long start = p.has("sessionStart") ? p.get("sessionStart").getAsLong() : 0L;
            long live = 0L;
            // A session is live while sessionStart is set and not in the future; onQuit removes
            // the marker.
            boolean sessionLive = start > 0 && start <= now;
            if (sessionLive) {
                // The live span uses the same 24-day cap as onQuit, so the displayed total matches
                // what the quit will add.
                live = Math.min(now - start, 24L * DAY_MS);
            } else if (p.has("lastSessionMs")) {
                live = p.get("lastSessionMs").getAsLong();
            }
            // Example: 7 200 000 ms stored and a session begun 600 000 ms ago give playMs 7 800
            // 000, playMsStored 7 200 000 and sessionMs 600 000.
            out.addProperty("playMs", playMs + (sessionLive ? live : 0L));
            out.addProperty("playMsStored", playMs);
            out.addProperty("sessionMs", live);
            out.addProperty("sessionLive", sessionLive);
            out.addProperty("sessions", p.has("sessions") ? p.get("sessions").getAsInt() : 0);
            if (p.has("lastSeen")) out.addProperty("lastSeen", p.get("lastSeen").getAsLong());
            if (p.has("firstSeen")) out.addProperty("firstSeen", p.get("firstSeen").getAsLong());
            if (p.has("joins")) out.addProperty("joins", p.get("joins").getAsInt());
            if (p.has("lastPublicIp")) out.addProperty("lastPublicIp", p.get("lastPublicIp").getAsString());
            if (p.has("lastIp")) out.addProperty("lastIp", p.get("lastIp").getAsString());
            if (p.has("lastIpKind")) out.addProperty("lastIpKind", p.get("lastIpKind").getAsString());
            if (p.has("lastLive") && p.get("lastLive").isJsonObject()) {
                // The snapshot is copied before enrichIpDisplay edits it, so the object read from
                // the store is not changed.
                JsonObject ll = p.getAsJsonObject("lastLive").deepCopy();
                enrichIpDisplay(ll);
                out.add("lastLive", ll);
            }
            // Display order: a stored public IP that still classifies as public comes first. Next,
            // a private last IP shows the server's WAN IP with the LAN address beside it.
            // Otherwise the last IP is shown as is.
            if (p.has("lastPublicIp")
                    && !isPrivateIp(p.get("lastPublicIp").getAsString())) {
                out.addProperty("ipDisplay", sanitizeIp(p.get("lastPublicIp").getAsString()));
                out.addProperty("ipSameNetwork", false);
            } else if (p.has("lastIp") && isPrivateIp(p.get("lastIp").getAsString())) {
                out.addProperty("ipDisplay", SERVER_WAN_IP);
                out.addProperty("ipLan", sanitizeIp(p.get("lastIp").getAsString()));
                out.addProperty("ipSameNetwork", true);
            } else if (p.has("lastIp")) {
                out.addProperty("ipDisplay", sanitizeIp(p.get("lastIp").getAsString()));
                out.addProperty("ipSameNetwork", false);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Construit le payload de stats coins / joins pour le panneau admin.
     *
     * @param target JsonObject qui recevra les KPIs (périodes, canaux,
     *     catégories, top offres, top acheteurs, série par jour). Modifié en place.
     */
    public static void fill(JsonObject target, StaffPerms.Level lvl) {
        // With no filter text, fill uses the current month, all channels and all categories.
        fill(target, lvl, "");
    }

    public static void fill(JsonObject target, StaffPerms.Level lvl, String filterText) {
        // One timestamp drives every range, window and label in the payload, so they all agree.
        long now = System.currentTimeMillis();
        // S'assure que admin-stats.json contient tous les joueurs déjà connus
        // (bootstrap depuis playerdata + known_players), avant de le lire.
        bootstrapFromPlayerdata();
        // Read after the bootstrap, so players just added from playerdata or the directory are
        // included.
        JsonObject root = JsonStore.read(FILE);
        ensureShape(root);

        // Missing filters fall back to the current month, channel "all" and category "all".
        Map<String, String> f = parseFilters(filterText);
        String periodKey = f.getOrDefault("month", currentMonthId(now));
        String channelFilter = f.getOrDefault("channel", "all");
        String catFilter = f.getOrDefault("cat", "all");
        // An explicit empty month, as in "month=", also falls back to the current month.
        if (periodKey.isEmpty()) periodKey = currentMonthId(now);

        // The catalog index is built first because loadOrders uses it to set each order's
        // category.
        Map<String, String> offerCats = loadOfferCatIndex();
        List<OrderRow> ledger = loadOrders(offerCats);
        // seen is keyed by lower-cased uuid and holds only players with a positive firstSeen; its
        // size is the knownPlayers figure.
        Map<String, PlayerSeen> seen = loadSeen(root);

        target.add("months", buildMonthOptions(ledger, now));
        target.addProperty("month", periodKey);
        target.addProperty("channel", channelFilter);
        target.addProperty("cat", catFilter);

        // Half-open range [start, end) for the chosen period; the previous range is used for the
        // change-versus-previous figures.
        long[] range = periodRange(periodKey, now);
        long rangeStart = range[0];
        long rangeEnd = range[1];
        long[] prevRange = previousPeriodRange(periodKey, now);

        // Channel and category splits use the period before the channel and category filters, so
        // they show the whole split even when one channel is selected.
        List<OrderRow> periodAll = filterPeriod(ledger, rangeStart, rangeEnd);
        target.add("channels", channelBreakdown(periodAll));
        target.add("categories", categoryBreakdown(periodAll));

        // The main and previous-period KPIs apply both filters, so their change figures compare
        // like with like.
        List<OrderRow> period = filterChannelCat(periodAll, channelFilter, catFilter);
        List<OrderRow> prevPeriod = filterChannelCat(
                filterPeriod(ledger, prevRange[0], prevRange[1]), channelFilter, catFilter);
        // conversionPct divides by all known players, not by the players seen in the period.
        JsonObject periodKpis = summarize(period, seen.size());
        JsonObject prevKpis = summarize(prevPeriod, seen.size());
        target.add("period", periodKpis);
        target.add("prevPeriod", prevKpis);
        target.add("mom", momDelta(periodKpis, prevKpis));

        JsonObject kpis = new JsonObject();
        // Rolling windows read the whole ledger, filtered by channel and category but not by the
        // selected month: 0 is today from local midnight, 7 and 30 are days back from now, and -1
        // is all time.
        fillWindowKpis(kpis, filterChannelCat(ledger, channelFilter, catFilter), seen, now, 0, "today");
        fillWindowKpis(kpis, filterChannelCat(ledger, channelFilter, catFilter), seen, now, 7, "d7");
        fillWindowKpis(kpis, filterChannelCat(ledger, channelFilter, catFilter), seen, now, 30, "d30");
        fillWindowKpis(kpis, filterChannelCat(ledger, channelFilter, catFilter), seen, now, -1, "all");
        target.add("kpis", kpis);

        // Series, top lists and the peak day use the filtered period rows.
        target.add("series", buildSeriesForRange(period, seen, rangeStart, rangeEnd, now, periodKey));
        target.add("topOffers", topOffers(period, 12));
        target.add("topBuyers", topBuyers(period, 10));
        target.add("topKeys", topOffersOfCat(period, "keys", 8));
        target.add("topGrades", topOffersOfCat(period, "grades", 8));
        // New-player conversion reads the unfiltered ledger, so it ignores every panel filter.
        target.add("newPlayerConv", newPlayerConversion(ledger, seen, now));
        JsonObject peak = peakDay(period);
        // peakDay is null when the period has no timestamped orders, and the key is then left out.
        if (peak != null) target.add("peakDay", peak);
        target.add("giftSplit", giftSplit(period));

        // The newcomer list and the connection stats come from the players table and daily
        // buckets, not from orders, except for the buyer flag.
        fillNewcomers(target, ledger, seen, now);
        target.add("connections", buildConnections(root, seen, now));

        // Today's KPIs are computed again from the unfiltered ledger, so the stored daily history
        // does not depend on the panel's filters.
        JsonObject todaySnap = new JsonObject();
        fillWindowKpis(todaySnap, ledger, seen, now, 0, "today");
        persistDailySnapshot(root, todaySnap, ledger, seen, now);

        target.addProperty("knownPlayers", seen.size());
        // Read after persistDailySnapshot has trimmed the in-memory daily object, so this count is
        // at most 120.
        target.addProperty("snapshotDays", root.getAsJsonObject("daily").size());
        target.addProperty("generatedAt", now);
        target.addProperty("backend", MenuMod.WORLD == null ? "?" : MenuMod.WORLD);
        target.addProperty("currency", "coins");
        target.addProperty("periodLabel", periodLabel(periodKey, now));
        // filterQ is the canonical query for the current selection, which the panel can send back
        // as filter text.
        target.addProperty("filterQ", buildFilterQ(periodKey, channelFilter, catFilter));
        // The note is added for staff levels that do not pass atLeast(FOUNDER).
        if (!lvl.atLeast(StaffPerms.Level.FOUNDER)) {
            target.addProperty("permNote", "Stats coins — accès Modérateur.");
        }
    }

    // ─── Filtres & périodes ─────────────────────────────────────────

    /** Ex. {@code "month=yyyy-MM&channel=site"} ou {@code "yyyy-MM"} seul. */
    private static Map<String, String> parseFilters(String raw) {
        // The result only ever holds the keys month, channel and cat.
        Map<String, String> out = new java.util.HashMap<>();
        if (raw == null || raw.isBlank()) return out;
        // Spaces become separators, and the text is split on &, ; and comma. For example "d7
        // ch=ingame" gives month=d7 and channel=ingame.
        for (String part : raw.trim().replace(' ', '&').split("[&;,]")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            // Tokens without '=' (or starting with it) are kept only when they are a period id:
            // yyyy-MM, all, d30, d7 or today. Anything else is dropped.
            if (eq <= 0) {
                if (p.matches("\\d{4}-\\d{2}") || "all".equals(p) || "d30".equals(p)
                        || "d7".equals(p) || "today".equals(p)) {
                    out.put("month", p);
                }
                continue;
            }
            // Keys and values are lower-cased; period ids and channel names are compared in lower
            // case later.
            String k = p.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String v = p.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
            switch (k) {
                // A month value is not validated here; periodRange falls back to today and
                // periodLabel to the raw text for anything it cannot read.
                case "month", "m", "period" -> out.put("month", v);
                case "channel", "ch", "via" -> out.put("channel", v);
                // Category values go through normalizeCatFilter, so French and English aliases map
                // to the internal ids.
                case "cat", "category", "type" -> out.put("cat", normalizeCatFilter(v));
                default -> {}
            }
        }
        return out;
    }

    /**
     * Empty, "all" and "tout" all mean no category filter.
     */
    private static String normalizeCatFilter(String v) {
        if (v == null || v.isEmpty() || "all".equals(v) || "tout".equals(v)) return "all";
        // Prefix matches accept plural and accented forms. For example "clés" and "cle" give keys,
        // and "grades" gives grades.
        if (v.startsWith("cle") || v.startsWith("clé") || "key".equals(v) || "keys".equals(v)) return "keys";
        if (v.startsWith("grade")) return "grades";
        if (v.startsWith("poke") || v.startsWith("poké") || "pokemon".equals(v) || "pokemons".equals(v)) return "poke";
        if (v.startsWith("kit")) return "kits";
        if (v.startsWith("pass") || "archipass".equals(v)) return "pass";
        if (v.startsWith("coin")) return "coins";
        if ("autre".equals(v) || "other".equals(v)) return "other";
        // An unknown value comes back unchanged; no order category equals it, so the filtered
        // lists come out empty.
        return v;
    }

    /**
     * "all" or empty channel and category are left out. For example month d30, channel site and
     * category all give "month=d30&channel=site".
     */
    private static String buildFilterQ(String month, String channel, String cat) {
        StringBuilder sb = new StringBuilder();
        // A null month is written as "all", so the query always starts with a month.
        sb.append("month=").append(month == null ? "all" : month);
        if (channel != null && !channel.isEmpty() && !"all".equals(channel)) {
            sb.append("&channel=").append(channel);
        }
        if (cat != null && !cat.isEmpty() && !"all".equals(cat)) {
            sb.append("&cat=").append(cat);
        }
        return sb.toString();
    }

    private static String currentMonthId(long nowMs) {
        // Month of the given instant in ZONE, formatted with YM.
        return YearMonth.from(Instant.ofEpochMilli(nowMs).atZone(ZONE)).format(YM);
    }

    /**
     * Labels for the rolling ids are fixed; months are spelled in French.
     */
    private static String periodLabel(String key, long nowMs) {
        if ("all".equals(key)) return "Tout le temps";
        if ("d30".equals(key)) return "30 derniers jours";
        if ("d7".equals(key)) return "7 derniers jours";
        if ("today".equals(key)) return "Aujourd’hui";
        try {
            YearMonth ym = YearMonth.parse(key, YM);
            // Index 0 is an empty placeholder, so getMonthValue, which runs from 1 to 12, indexes
            // the array directly.
            String[] FR_MONTHS = {"", "janvier", "février", "mars", "avril", "mai",
                    "juin", "juillet", "août", "septembre", "octobre", "novembre", "décembre"};
            return FR_MONTHS[ym.getMonthValue()] + " " + ym.getYear();
        } catch (Exception ignored) {
            // A key that cannot be parsed is shown as its own label.
            return key;
        }
    }

    /** [startMs, endMs[ exclusif. */
    private static long[] periodRange(String key, long nowMs) {
        // All time starts at 0, so orders with no timestamp (paidAtMs 0) are included, and it ends
        // at a very large value that still leaves room for adding.
        if ("all".equals(key)) return new long[]{0L, Long.MAX_VALUE / 4};
        if ("today".equals(key)) {
            // Today is one fixed day length from local midnight.
            long start = startOfDayMs(nowMs);
            return new long[]{start, start + DAY_MS};
        }
        // The end is now + 1, so an order stamped exactly now still falls inside the half-open
        // range.
        if ("d7".equals(key)) return new long[]{nowMs - 7 * DAY_MS, nowMs + 1};
        if ("d30".equals(key)) return new long[]{nowMs - 30 * DAY_MS, nowMs + 1};
        try {
            YearMonth ym = YearMonth.parse(key, YM);
            // Month bounds run from local midnight on the 1st to local midnight on the 1st of the
            // next month, so month length and daylight-saving shifts come from the calendar.
            long start = ym.atDay(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
            long end = ym.plusMonths(1).atDay(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
            return new long[]{start, end};
        } catch (Exception e) {
            long start = startOfDayMs(nowMs);
            return new long[]{start, start + DAY_MS};
        }
    }

    /** Période précédente pour delta MoM (mois calendaire ou fenêtre glissante). */
    private static long[] previousPeriodRange(String key, long nowMs) {
        // All time has no previous period; the empty range gives zero KPIs, so pctChange reports
        // 100 or 0.
        if ("all".equals(key)) return new long[]{0L, 0L};
        if ("today".equals(key)) {
            // The previous day for today is the day before local midnight.
            long start = startOfDayMs(nowMs) - DAY_MS;
            return new long[]{start, start + DAY_MS};
        }
        // Previous rolling windows end where the current ones begin: d7 compares with days 14 to 7
        // ago, and d30 with days 60 to 30 ago.
        if ("d7".equals(key)) return new long[]{nowMs - 14 * DAY_MS, nowMs - 7 * DAY_MS};
        if ("d30".equals(key)) return new long[]{nowMs - 60 * DAY_MS, nowMs - 30 * DAY_MS};
        try {
            // A calendar month compares with the whole month before it.
            YearMonth prev = YearMonth.parse(key, YM).minusMonths(1);
            long start = prev.atDay(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
            long end = prev.plusMonths(1).atDay(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
            return new long[]{start, end};
        } catch (Exception e) {
            // An unparsable key gives an empty range, like all time.
            return new long[]{0L, 0L};
        }
    }

    private static JsonArray buildMonthOptions(List<OrderRow> ledger, long nowMs) {
        // LinkedHashSet removes duplicate months; the current month is always offered even with no
        // orders.
        java.util.LinkedHashSet<String> months = new java.util.LinkedHashSet<>();
        months.add(currentMonthId(nowMs));
        for (OrderRow row : ledger) {
            // Orders without a timestamp add no month option.
            if (row.paidAtMs <= 0) continue;
            try {
                months.add(YearMonth.from(Instant.ofEpochMilli(row.paidAtMs).atZone(ZONE)).format(YM));
            } catch (Exception ignored) {}
        }
        java.util.List<String> sorted = new java.util.ArrayList<>(months);
        // Reverse text order on yyyy-MM puts the newest month first.
        sorted.sort(java.util.Comparator.reverseOrder());
        JsonArray arr = new JsonArray();
        // Option order is today, d7, d30, then months from newest to oldest, then all time.
        addMonthOpt(arr, "today", "Aujourd’hui");
        addMonthOpt(arr, "d7", "7 derniers jours");
        addMonthOpt(arr, "d30", "30 derniers jours");
        for (String m : sorted) {
            addMonthOpt(arr, m, periodLabel(m, nowMs));
        }
        addMonthOpt(arr, "all", "Tout le temps");
        return arr;
    }

    private static void addMonthOpt(JsonArray arr, String id, String label) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("label", label);
        arr.add(o);
    }

    /**
     * Keeps rows with paidAtMs in [startMs, endMs); an empty range such as [0, 0) keeps nothing.
     */
    private static List<OrderRow> filterPeriod(List<OrderRow> ledger, long startMs, long endMs) {
        List<OrderRow> out = new ArrayList<>();
        for (OrderRow row : ledger) {
            if (row.paidAtMs >= startMs && row.paidAtMs < endMs) out.add(row);
        }
        return out;
    }

    /**
     * A null, empty or "all" value switches that filter off; otherwise matching is exact on the
     * row's channel or category.
     */
    private static List<OrderRow> filterChannelCat(List<OrderRow> period, String channel, String cat) {
        List<OrderRow> out = new ArrayList<>();
        for (OrderRow row : period) {
            if (channel != null && !channel.isEmpty() && !"all".equals(channel)
                    && !channel.equals(row.channel)) continue;
            if (cat != null && !cat.isEmpty() && !"all".equals(cat)
                    && !cat.equals(row.category)) continue;
            out.add(row);
        }
        return out;
    }

    /**
     * Rows without a buyerKey count as orders and coins but not as buyers.
     */
    private static JsonObject summarize(List<OrderRow> rows, int knownPlayers) {
        JsonObject o = new JsonObject();
        long coins = 0L;
        Set<String> buyers = new HashSet<>();
        for (OrderRow row : rows) {
            coins += row.coins;
            if (row.buyerKey != null) buyers.add(row.buyerKey);
        }
        int orders = rows.size();
        int buyerCount = buyers.size();
        o.addProperty("coins", coins);
        o.addProperty("orders", orders);
        o.addProperty("buyers", buyerCount);
        // Example: rows of 100, 50 and 150 coins from buyers a, a and b, with 40 known players,
        // give coins 300, orders 3, buyers 2, avgOrder 100.0, avgPerBuyer 150.0 and conversionPct
        // 5.0.
        o.addProperty("avgOrder", orders > 0 ? round1((double) coins / orders) : 0.0);
        o.addProperty("avgPerBuyer", buyerCount > 0 ? round1((double) coins / buyerCount) : 0.0);
        // Math.max(1, …) keeps the division valid when no players are known.
        o.addProperty("conversionPct", round1(100.0 * buyerCount / Math.max(1, knownPlayers)));
        // In the example above, a has two orders and b one, so 1 of 2 buyers repeats and
        // repeatBuyerPct is 50.0.
        o.addProperty("repeatBuyerPct", round1(100.0 * repeatBuyerRate(rows)));
        return o;
    }

    /**
     * Percent change of coins, orders and buyers from the previous period to the current one.
     */
    private static JsonObject momDelta(JsonObject cur, JsonObject prev) {
        JsonObject mom = new JsonObject();
        mom.addProperty("coinsPct", pctChange(numberOf(prev, "coins"), numberOf(cur, "coins")));
        mom.addProperty("ordersPct", pctChange(numberOf(prev, "orders"), numberOf(cur, "orders")));
        mom.addProperty("buyersPct", pctChange(numberOf(prev, "buyers"), numberOf(cur, "buyers")));
        return mom;
    }

    private static double numberOf(JsonObject o, String k) {
        // A missing key reads as 0.
        return o != null && o.has(k) ? o.get(k).getAsDouble() : 0.0;
    }

    private static double pctChange(double prev, double cur) {
        // With no previous value, any current value counts as a 100 % rise and zero as no change.
        // Otherwise, for example, 200 → 250 gives 25.0 and 250 → 200 gives -20.0.
        if (prev <= 0.0) return cur > 0.0 ? 100.0 : 0.0;
        return round1((cur - prev) / prev * 100.0);
    }

    private static void fillWindowKpis(JsonObject kpis, List<OrderRow> orders,
                                       Map<String, PlayerSeen> seen, long nowMs, int days, String labelKey) {
        // days < 0 means all time and 0 means from local midnight; otherwise the window starts
        // days × DAY_MS before now.
        long fromMs = days < 0 ? 0L : (days == 0 ? startOfDayMs(nowMs) : (nowMs - days * DAY_MS));
        List<OrderRow> window = new ArrayList<>();
        for (OrderRow row : orders) {
            // Only the lower bound is applied, so orders dated after now are also counted.
            if (row.paidAtMs >= fromMs) window.add(row);
        }
        // summarize gives the shared coins, orders, buyers and ratio fields; the per-channel
        // fields are added to the same object.
        JsonObject w = summarize(window, seen.size());
        long coinsSite = 0, coinsGame = 0, coinsGift = 0, coinsStaff = 0;
        int ordSite = 0, ordGame = 0, ordGift = 0;
        for (OrderRow row : window) {
            // classifyChannel returns a non-null id for each row, so switching on it does not
            // throw.
            switch (row.channel) {
                case "site" -> { coinsSite += row.coins; ordSite++; }
                case "ingame" -> { coinsGame += row.coins; ordGame++; }
                case "gift" -> { coinsGift += row.coins; ordGift++; }
                // Staff orders add coins only, with no order count; the "other" channel appears in
                // the summary but in no channel field.
                case "staff" -> coinsStaff += row.coins;
                default -> {}
            }
        }
        w.addProperty("siteCoins", coinsSite);
        w.addProperty("siteOrders", ordSite);
        w.addProperty("ingameCoins", coinsGame);
        w.addProperty("ingameOrders", ordGame);
        w.addProperty("giftCoins", coinsGift);
        w.addProperty("giftOrders", ordGift);
        w.addProperty("staffCoins", coinsStaff);
        kpis.add(labelKey, w);
    }

    private static JsonArray buildSeriesForRange(List<OrderRow> orders, Map<String, PlayerSeen> seen,
                                                 long rangeStart, long rangeEnd, long nowMs, String periodKey) {
        long startMs = rangeStart;
        // The series ends at most one day after now, so a month's future days are not listed.
        long endMs = Math.min(rangeEnd, nowMs + DAY_MS);
        // All time, or any range longer than 40 days, is replaced by the last 30 days; a calendar
        // month fits and keeps its own bounds.
        if ("all".equals(periodKey) || (endMs - startMs) > 40 * DAY_MS) {
            startMs = nowMs - 30 * DAY_MS;
            endMs = nowMs + 1;
        }

        // Day bounds come from local dates; endMs - 1 is used because the end is exclusive, and
        // max with startMs keeps at least one day.
        LocalDate startDay = Instant.ofEpochMilli(Math.max(0, startMs)).atZone(ZONE).toLocalDate();
        LocalDate endDay = Instant.ofEpochMilli(Math.max(startMs, endMs - 1)).atZone(ZONE).toLocalDate();
        JsonArray arr = new JsonArray();
        // Each day scans every order and every player, so the cost grows with days × (orders +
        // players).
        for (LocalDate d = startDay; !d.isAfter(endDay); d = d.plusDays(1)) {
            long from = d.atStartOfDay(ZONE).toInstant().toEpochMilli();
            long to = from + DAY_MS;
            long coins = 0L;
            int orderCount = 0;
            int newcomers = 0;
            Set<String> buyers = new HashSet<>();
            for (OrderRow row : orders) {
                // Per-day totals use the day's local midnight plus one fixed day length.
                if (row.paidAtMs >= from && row.paidAtMs < to) {
                    coins += row.coins;
                    orderCount++;
                    if (row.buyerKey != null) buyers.add(row.buyerKey);
                }
            }
            // Newcomers per day are players whose firstSeen falls inside that day.
            for (PlayerSeen p : seen.values()) {
                if (p.firstSeen >= from && p.firstSeen < to) newcomers++;
            }
            JsonObject day = new JsonObject();
            day.addProperty("day", d.toString());
            // label is day/month without zero padding, for example 5/3.
            day.addProperty("label", d.getDayOfMonth() + "/" + d.getMonthValue());
            day.addProperty("coins", coins);
            day.addProperty("orders", orderCount);
            day.addProperty("buyers", buyers.size());
            day.addProperty("newcomers", newcomers);
            arr.add(day);
            // Hard cap of 40 points whatever the range.
            if (arr.size() >= 40) break;
        }
        return arr;
    }

    /** Répartition par canal d’achat (inclut les coins offerts). */
    private static JsonArray channelBreakdown(List<OrderRow> rows) {
        // The five channel buckets are seeded first, so every channel is listed, even with zero
        // orders.
        Map<String, long[]> agg = new LinkedHashMap<>(); // id -> [coins, orders]
        for (String id : new String[]{"site", "ingame", "gift", "staff", "other"}) {
            agg.put(id, new long[]{0L, 0L});
        }
        long totalCoins = 0, totalOrders = 0;
        for (OrderRow row : rows) {
            // A channel outside the seeded ids is counted in the other bucket.
            long[] bucket = agg.getOrDefault(row.channel, agg.get("other"));
            bucket[0] += row.coins;
            bucket[1]++;
            totalCoins += row.coins;
            totalOrders++;
        }
        // names and ids line up by index with the seeded buckets.
        String[] names = {"Boutique site", "Menu in-game", "Cadeaux web", "Staff / test", "Autre"};
        String[] ids = {"site", "ingame", "gift", "staff", "other"};
        JsonArray arr = new JsonArray();
        for (int i = 0; i < ids.length; i++) {
            long[] b = agg.get(ids[i]);
            JsonObject o = new JsonObject();
            o.addProperty("id", ids[i]);
            o.addProperty("label", names[i]);
            o.addProperty("coins", b[0]);
            o.addProperty("orders", b[1]);
            // Percentages are rounded to one decimal; 300 of 1 200 coins gives 25.0.
            o.addProperty("coinsPct", totalCoins > 0 ? round1(100.0 * b[0] / totalCoins) : 0.0);
            o.addProperty("ordersPct", totalOrders > 0 ? round1(100.0 * b[1] / totalOrders) : 0.0);
            arr.add(o);
        }
        return arr;
    }

    /** Top catégories par coins (clés, grades, poké, kits…). */
    private static JsonArray categoryBreakdown(List<OrderRow> rows) {
        Map<String, long[]> agg = new LinkedHashMap<>();
        // Buckets are seeded in CAT_ORDER; computeIfAbsent adds any other id, but only CAT_ORDER
        // ids are listed below.
        for (String id : CAT_ORDER) agg.put(id, new long[]{0L, 0L});
        long totalCoins = 0, totalOrders = 0;
        for (OrderRow row : rows) {
            long[] bucket = agg.computeIfAbsent(row.category == null ? "other" : row.category,
                    k -> new long[]{0L, 0L});
            bucket[0] += row.coins;
            bucket[1]++;
            totalCoins += row.coins;
            totalOrders++;
        }
        List<JsonObject> entries = new ArrayList<>();
        for (int i = 0; i < CAT_ORDER.length; i++) {
            long[] b = agg.get(CAT_ORDER[i]);
            // Categories with neither coins nor orders are left out.
            if (b[0] == 0 && b[1] == 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", CAT_ORDER[i]);
            o.addProperty("label", CAT_LABELS[i]);
            o.addProperty("coins", b[0]);
            o.addProperty("orders", b[1]);
            o.addProperty("coinsPct", totalCoins > 0 ? round1(100.0 * b[0] / totalCoins) : 0.0);
            o.addProperty("ordersPct", totalOrders > 0 ? round1(100.0 * b[1] / totalOrders) : 0.0);
            entries.add(o);
        }
        // Sorted by coins, highest first; the sort is stable, so ties keep the CAT_ORDER order.
        entries.sort((a, b) -> Long.compare(b.get("coins").getAsLong(), a.get("coins").getAsLong()));
        JsonArray arr = new JsonArray();
        for (JsonObject o : entries) arr.add(o);
        return arr;
    }

    private static JsonArray topOffers(List<OrderRow> rows, int limit) {
        // A null category means every row is counted.
        return topOffersOfCat(rows, null, limit);
    }

    private static JsonArray topOffersOfCat(List<OrderRow> rows, String catFilter, int limit) {
        Map<String, long[]> coinByOffer = new HashMap<>();
        Map<String, String> labelByOffer = new HashMap<>();
        Map<String, String> catByOffer = new HashMap<>();
        for (OrderRow row : rows) {
            if (catFilter != null && !catFilter.equals(row.category)) continue;
            // Rows without an offer id are grouped under "?".
            String key = (row.offerId == null || row.offerId.isEmpty()) ? "?" : row.offerId;
            long[] cell = coinByOffer.computeIfAbsent(key, k -> new long[]{0L, 0L});
            cell[0] += row.coins;
            cell[1]++;
            // Label and category come from the first row seen for each offer; the label falls back
            // to the offer id.
            if (!labelByOffer.containsKey(key)) {
                labelByOffer.put(key, (row.label == null || row.label.isEmpty()) ? key : row.label);
            }
            catByOffer.putIfAbsent(key, row.category);
        }
        List<Map.Entry<String, long[]>> list = new ArrayList<>(coinByOffer.entrySet());
        // Sorted by coins, highest first; ties follow HashMap iteration order.
        list.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        long totalCoins = 0;
        // The share base is the total of the rows kept, so in a per-category list coinsPct is
        // relative to that category only.
        for (long[] c : coinByOffer.values()) totalCoins += c[0];
        JsonArray arr = new JsonArray();
        for (int i = 0; i < list.size() && i < limit; i++) {
            Map.Entry<String, long[]> e = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getKey());
            o.addProperty("label", labelByOffer.getOrDefault(e.getKey(), e.getKey()));
            o.addProperty("cat", catByOffer.getOrDefault(e.getKey(), "other"));
            o.addProperty("coins", e.getValue()[0]);
            o.addProperty("orders", e.getValue()[1]);
            o.addProperty("coinsPct", totalCoins > 0 ? round1(100.0 * e.getValue()[0] / totalCoins) : 0.0);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Rows are grouped by buyerKey (lower-cased uuid, or lower-cased name when there is no uuid);
     * rows without one are skipped.
     */
    private static JsonArray topBuyers(List<OrderRow> rows, int limit) {
        Map<String, long[]> coinByBuyer = new HashMap<>();
        Map<String, String> nameByKey = new HashMap<>();
        for (OrderRow row : rows) {
            if (row.buyerKey == null) continue;
            long[] cell = coinByBuyer.computeIfAbsent(row.buyerKey, k -> new long[]{0L, 0L});
            cell[0] += row.coins;
            cell[1]++;
            if (!nameByKey.containsKey(row.buyerKey)) {
                // The shown name is the first non-empty player name seen for that key, or the key
                // itself.
                nameByKey.put(row.buyerKey, row.playerName == null || row.playerName.isEmpty()
                        ? row.buyerKey : row.playerName);
            }
        }
        List<Map.Entry<String, long[]>> sorted = new ArrayList<>(coinByBuyer.entrySet());
        // Highest spend first, cut to limit entries.
        sorted.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        JsonArray arr = new JsonArray();
        for (int i = 0; i < sorted.size() && i < limit; i++) {
            Map.Entry<String, long[]> e = sorted.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("key", e.getKey());
            o.addProperty("name", nameByKey.getOrDefault(e.getKey(), e.getKey()));
            o.addProperty("coins", e.getValue()[0]);
            o.addProperty("orders", e.getValue()[1]);
            arr.add(o);
        }
        return arr;
    }

    /** % de nouveaux joueurs (7j) qui achètent dans les 7j après leur 1ère connexion. */
    private static JsonObject newPlayerConversion(List<OrderRow> ledger, Map<String, PlayerSeen> seen, long nowMs) {
        // Uses the whole ledger, not the filtered period.
        JsonObject o = new JsonObject();
        int newcomers = 0, bought = 0;
        long windowStart = nowMs - NEW_WINDOW_MS;
        for (PlayerSeen p : seen.values()) {
            // Newcomers are players whose firstSeen lies in the last seven days and not in the
            // future.
            if (p.firstSeen < windowStart || p.firstSeen > nowMs) continue;
            newcomers++;
            // Each newcomer's purchase window is [firstSeen, firstSeen + 7 days], both ends
            // included; players seen recently still have part of that window ahead.
            long windowEnd = p.firstSeen + 7 * DAY_MS;
            String uuidKey = p.uuid.toLowerCase(Locale.ROOT);
            String nameKey = p.name.toLowerCase(Locale.ROOT);
            boolean hit = false;
            for (OrderRow row : ledger) {
                if (row.paidAtMs < p.firstSeen || row.paidAtMs > windowEnd) continue;
                // A purchase matches on buyerKey equal to the lower-cased uuid or name, or on the
                // order's uuid or name directly, with the name compared ignoring case.
                if (row.buyerKey != null && (row.buyerKey.equals(uuidKey) || row.buyerKey.equals(nameKey))) {
                    hit = true; break;
                }
                if (uuidKey.equals(row.playerUuid) || nameKey.equalsIgnoreCase(row.playerName == null ? "" : row.playerName)) {
                    hit = true; break;
                }
            }
            if (hit) bought++;
        }
        o.addProperty("newcomers7d", newcomers);
        o.addProperty("boughtIn7d", bought);
        // Example: 4 newcomers of whom 1 bought give pct 25.0; no newcomers gives 0.0.
        o.addProperty("pct", newcomers > 0 ? round1(100.0 * bought / newcomers) : 0.0);
        return o;
    }

    /** Jour record des coins vendus dans la période. */
    private static JsonObject peakDay(List<OrderRow> rows) {
        Map<String, long[]> byDay = new HashMap<>();
        for (OrderRow row : rows) {
            // Orders without a timestamp are ignored.
            if (row.paidAtMs <= 0) continue;
            String day = Instant.ofEpochMilli(row.paidAtMs).atZone(ZONE).toLocalDate().toString();
            long[] c = byDay.computeIfAbsent(day, k -> new long[]{0L, 0L});
            c[0] += row.coins;
            c[1]++;
        }
        String bestDay = null;
        // Starting below zero lets a day with zero coins still win when all days are zero; null is
        // returned only when no row has a timestamp.
        long bestCoins = -1;
        for (Map.Entry<String, long[]> e : byDay.entrySet()) {
            // Strictly greater keeps the first maximum met; the order among equal days follows
            // HashMap iteration.
            if (e.getValue()[0] > bestCoins) {
                bestCoins = e.getValue()[0];
                bestDay = e.getKey();
            }
        }
        if (bestDay == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("day", bestDay);
        o.addProperty("coins", byDay.get(bestDay)[0]);
        o.addProperty("orders", byDay.get(bestDay)[1]);
        return o;
    }

    /** Ventilation cadeaux vs achats soi-même (période). */
    private static JsonObject giftSplit(List<OrderRow> rows) {
        long giftCoins = 0, selfCoins = 0;
        int giftOrders = 0, selfOrders = 0;
        for (OrderRow row : rows) {
            // Only the gift channel counts as a gift; site, in-game, staff and other all count as
            // self-bought.
            if ("gift".equals(row.channel)) {
                giftCoins += row.coins;
                giftOrders++;
            } else {
                selfCoins += row.coins;
                selfOrders++;
            }
        }
        long total = giftCoins + selfCoins;
        JsonObject o = new JsonObject();
        o.addProperty("giftCoins", giftCoins);
        o.addProperty("selfCoins", selfCoins);
        o.addProperty("giftOrders", giftOrders);
        o.addProperty("selfOrders", selfOrders);
        // Shares are computed on coins, not on order counts.
        o.addProperty("giftPct", total > 0 ? round1(100.0 * giftCoins / total) : 0.0);
        o.addProperty("selfPct", total > 0 ? round1(100.0 * selfCoins / total) : 0.0);
        return o;
    }

    /**
     * Mixes per-player totals from seen with per-day join counts from the daily buckets.
     */
    private static JsonObject buildConnections(JsonObject root, Map<String, PlayerSeen> seen, long nowMs) {
        JsonObject conn = new JsonObject();
        long todayStart = startOfDayMs(nowMs);
        long sevenStart = nowMs - 7 * DAY_MS;
        long thirtyStart = nowMs - 30 * DAY_MS;
        int active7 = 0, active30 = 0;
        long totalJoins = 0, totalPlayMs = 0;
        int totalSessions = 0;
        List<Long> sessionDurations = new ArrayList<>();
        double rateJoinsPerDaySum = 0;
        int rateSamples = 0;
        for (PlayerSeen p : seen.values()) {
            // Active counts use lastSeen compared with now minus 7 and 30 fixed days.
            if (p.lastSeen >= sevenStart) active7++;
            if (p.lastSeen >= thirtyStart) active30++;
            totalJoins += Math.max(0, p.joins);
            totalPlayMs += Math.max(0, p.playMs);
            totalSessions += Math.max(0, p.sessions);
            // The average session length of each player who has timed sessions is collected for
            // the median below.
            if (p.sessions > 0 && p.playMs > 0) {
                sessionDurations.add(p.playMs / p.sessions);
            }
            // Joins per day of life for each player, with life at least one day. For example, 10
            // joins with firstSeen 4 days ago give 2.5; firstSeen 6 hours ago gives 10.
            if (p.joins > 0 && p.firstSeen > 0) {
                double life = Math.max(1.0, (nowMs - p.firstSeen) / (double) DAY_MS);
                rateJoinsPerDaySum += p.joins / life;
                rateSamples++;
            }
        }

        int joinsToday = 0;
        int joinsSeven = 0;
        int joinsThirty = 0;
        int distinctDaysThirty = 0;
        String peakDay = null;
        int peakDayJoins = 0;
        try {
            JsonObject daily = root.has("daily") && root.get("daily").isJsonObject()
                    ? root.getAsJsonObject("daily") : new JsonObject();
            // Keys that are not dates are skipped by the parse; each remaining day is placed by
            // its local midnight.
            for (String key : daily.keySet()) {
                if (!daily.get(key).isJsonObject()) continue;
                JsonObject d = daily.getAsJsonObject(key);
                int j = d.has("joins") ? d.get("joins").getAsInt() : 0;
                LocalDate ld;
                try { ld = LocalDate.parse(key); } catch (Exception e) { continue; }
                long dayMs = ld.atStartOfDay(ZONE).toInstant().toEpochMilli();
                // A day counts in the 7 and 30 day totals only if its local midnight is at or
                // after the window start.
                if (dayMs >= todayStart) joinsToday += j;
                if (dayMs >= sevenStart) joinsSeven += j;
                if (dayMs >= thirtyStart) {
                    joinsThirty += j;
                    if (j > 0) distinctDaysThirty++;
                }
                // The peak is taken over every stored day, up to the 120 kept, not just the last
                // 30.
                if (j > peakDayJoins) { peakDayJoins = j; peakDay = key; }
            }
        } catch (Throwable ignored) {}

        // With joins in the last 30 daily buckets the rate is their total / 30; for example 90
        // joins give 3.0.
        double joinsPerDay30 = joinsThirty > 0 ? round1(joinsThirty / 30.0)
                : totalJoins > 0 && !seen.isEmpty()
                ? round1(totalJoins / Math.max(1.0, (seen.size() * 30.0) / Math.max(1, rateSamples))) : 0.0;
        // With no daily joins in 30 days but joins on record, the reported rate is total joins
        // over days since the earliest firstSeen, at least 1 day, or 30 when none is known. For
        // example, 300 joins with the earliest player 60 days ago give 5.0.
        if (joinsThirty == 0 && totalJoins > 0) {
            // Sans historique quotidien : joins totaux rapportés à l'âge du plus ancien joueur.
            long minFirst = Long.MAX_VALUE;
            for (PlayerSeen p : seen.values()) {
                if (p.firstSeen > 0 && p.firstSeen < minFirst) minFirst = p.firstSeen;
            }
            double lifeDays = minFirst < Long.MAX_VALUE
                    ? Math.max(1.0, (nowMs - minFirst) / (double) DAY_MS) : 30.0;
            joinsPerDay30 = round1(totalJoins / lifeDays);
        }

        // The monthly figure is simply the daily rate × 30.
        double joinsPerMonth = round1(joinsPerDay30 * 30.0);
        long avgSessionMs = 0;
        // The average divides total play time by timed sessions; without any, it divides by joins.
        if (totalSessions > 0 && totalPlayMs > 0) {
            avgSessionMs = totalPlayMs / totalSessions;
        } else if (totalJoins > 0 && totalPlayMs > 0) {
            avgSessionMs = totalPlayMs / totalJoins;
        }
        long medianMs = 0;
        if (!sessionDurations.isEmpty()) {
            // The median is over per-player averages, not single sessions. For an even count it
            // takes the upper middle value: with 4 values it takes index 2.
            sessionDurations.sort(Long::compareTo);
            medianMs = sessionDurations.get(sessionDurations.size() / 2);
        }

        conn.addProperty("knownPlayers", seen.size());
        conn.addProperty("active7d", active7);
        conn.addProperty("active30d", active30);
        conn.addProperty("joinsToday", joinsToday);
        conn.addProperty("joins7d", joinsSeven);
        conn.addProperty("joins30d", joinsThirty);
        conn.addProperty("avgJoinsPerDay", joinsPerDay30);
        conn.addProperty("avgJoinsPerMonth", joinsPerMonth);
        conn.addProperty("avgJoinsPerPlayerDay", rateSamples > 0 ? round1(rateJoinsPerDaySum / rateSamples) : 0.0);
        // Milliseconds become minutes rounded to one decimal, and hours below.
        conn.addProperty("avgSessionMin", avgSessionMs > 0 ? round1(avgSessionMs / 60_000.0) : 0.0);
        conn.addProperty("medianSessionMin", medianMs > 0 ? round1(medianMs / 60_000.0) : 0.0);
        conn.addProperty("totalPlayHours", round1(totalPlayMs / 3_600_000.0));
        conn.addProperty("totalJoins", totalJoins);
        conn.addProperty("totalSessions", totalSessions);
        if (peakDay != null) {
            conn.addProperty("peakJoinsDay", peakDayJoins);
            conn.addProperty("peakJoinsDayLabel", peakDay);
        }
        // The note reflects whether any session timing exists yet.
        conn.addProperty("note", (totalSessions <= 0 && totalPlayMs <= 0)
                ? "Durées de session encore limitées — les moyennes s’enrichiront aux déconnexions."
                : "Sessions chronométrées depuis le tracking onQuit (menu).");
        return conn;
    }

    private static void fillNewcomers(JsonObject out, List<OrderRow> ledger, Map<String, PlayerSeen> seen, long nowMs) {
        // The buyer flag checks against every buyer in the whole ledger, ignoring filters.
        Set<String> buyerKeys = new HashSet<>();
        for (OrderRow row : ledger) {
            if (row.buyerKey != null) buyerKeys.add(row.buyerKey);
        }
        JsonArray list = new JsonArray();
        List<PlayerSeen> players = new ArrayList<>(seen.values());
        // Newest firstSeen first, so the 25-entry list shows the most recent arrivals.
        players.sort(Comparator.comparingLong((PlayerSeen p) -> p.firstSeen).reversed());
        int newToday = 0;
        int newSeven = 0;
        long todayStart = startOfDayMs(nowMs);
        long sevenStart = nowMs - NEW_WINDOW_MS;
        for (PlayerSeen p : players) {
            if (p.firstSeen >= todayStart) newToday++;
            if (p.firstSeen >= sevenStart) newSeven++;
            // continue rather than break, so newToday and new7d still count every player after the
            // list is full.
            if (list.size() >= 25) continue;
            // Only players who arrived within 30 days or were seen within 7 days are listed.
            boolean recent = p.firstSeen >= nowMs - 30 * DAY_MS
                    || p.lastSeen >= nowMs - 7 * DAY_MS;
            if (!recent) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name);
            o.addProperty("uuid", p.uuid);
            o.addProperty("firstSeen", p.firstSeen);
            o.addProperty("lastSeen", p.lastSeen);
            o.addProperty("agoFirstMs", Math.max(0, nowMs - p.firstSeen));
            o.addProperty("agoLastMs", Math.max(0, nowMs - p.lastSeen));
            // Time left in the 7-day newcomer window. For example, firstSeen 2 days ago leaves 432
            // 000 000 ms and isNew true.
            long newRemain = NEW_WINDOW_MS - (nowMs - p.firstSeen);
            o.addProperty("newRemainMs", Math.max(0, newRemain));
            o.addProperty("isNew", newRemain > 0);
            // A player counts as a buyer if their lower-cased uuid or name is a buyerKey.
            o.addProperty("buyer", buyerKeys.contains(p.uuid.toLowerCase(Locale.ROOT))
                    || buyerKeys.contains(p.name.toLowerCase(Locale.ROOT)));
            list.add(o);
        }
        out.addProperty("newToday", newToday);
        out.addProperty("new7d", newSeven);
        out.add("newcomers", list);
    }

    /**
     * Share of distinct buyers with at least two orders among the given rows; 0 when there are no
     * buyers.
     */
    private static double repeatBuyerRate(List<OrderRow> ledger) {
        Map<String, Integer> counts = new HashMap<>();
        for (OrderRow row : ledger) {
            if (row.buyerKey == null) continue;
            counts.merge(row.buyerKey, 1, Integer::sum);
        }
        if (counts.isEmpty()) return 0.0;
        int repeat = 0;
        for (Integer c : counts.values()) {
            if (c >= 2) repeat++;
        }
        return (double) repeat / counts.size();
    }

    // ─── Catégories & index offres ──────────────────────────────────

    private static String classifyCategory(OrderRow row, Map<String, String> offerCats) {
        // The catalog category wins whenever the offer id is indexed.
        if (row.offerId != null && offerCats.containsKey(row.offerId)) {
            return offerCats.get(row.offerId);
        }
        String t = row.type == null ? "" : row.type.toLowerCase(Locale.ROOT);
        String k = row.kind == null ? "" : row.kind.toLowerCase(Locale.ROOT);
        String id = row.offerId == null ? "" : row.offerId.toLowerCase(Locale.ROOT);
        String lbl = row.label == null ? "" : row.label.toLowerCase(Locale.ROOT);
        // Heuristic tests run in a fixed order and the first match wins, so an id such as
        // "coins_pass" is coins, not pass.
        if ("gift_coins".equals(k) || id.contains("gift_coins") || id.startsWith("coins_")
                || "coins".equals(t) || "staff_coins".equals(id)) return "coins";
        // Label tests are on the lower-cased text, and clé is matched with its accent.
        if ("key".equals(t) || id.startsWith("key_") || id.startsWith("cle_")
                || lbl.contains("clé") || lbl.contains("cle ")) return "keys";
        if ("grade".equals(t) || id.startsWith("grade_") || lbl.contains("grade")
                || lbl.contains("dresseur") || lbl.contains("champion")) return "grades";
        if ("poke".equals(t) || "pokemon".equals(t) || id.startsWith("flash_")
                || id.startsWith("poke_") || id.contains("giratina") || id.contains("kyogre")
                || id.contains("palkia") || id.contains("rayquaza")) return "poke";
        if ("kit".equals(t) || id.startsWith("kit_")) return "kits";
        if ("pass".equals(t) || id.contains("pass") || id.contains("archipass")
                || lbl.contains("pass")) return "pass";
        // Rows that match no rule fall into "other".
        return "other";
    }

    private static Map<String, String> loadOfferCatIndex() {
        Map<String, String> out = new HashMap<>();
        try {
            // Each catalog offer with a non-empty id is mapped to an internal category id.
            JsonObject cat = Shop.catalog();
            if (!cat.has("offers") || !cat.get("offers").isJsonArray()) return out;
            for (JsonElement el : cat.getAsJsonArray("offers")) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String id = jsonString(o, "id");
                if (id.isEmpty()) continue;
                out.put(id, mapShopCat(
                        jsonString(o, "cat").toLowerCase(Locale.ROOT),
                        jsonString(o, "type").toLowerCase(Locale.ROOT),
                        id));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static String mapShopCat(String shopCat, String type, String offerId) {
        // Known catalog category names map directly.
        if ("cles".equals(shopCat) || "cle".equals(shopCat) || "keys".equals(shopCat)) return "keys";
        if ("grades".equals(shopCat) || "grade".equals(shopCat)) return "grades";
        if ("pokemons".equals(shopCat) || "pokemon".equals(shopCat) || "poke".equals(shopCat)) return "poke";
        if ("kits".equals(shopCat) || "kit".equals(shopCat)) return "kits";
        if ("pass".equals(shopCat) || "archipass".equals(shopCat)) return "pass";
        if ("coins".equals(shopCat) || "coin".equals(shopCat)) return "coins";
        // Other catalog entries go through classifyCategory using only the type and id, with an
        // empty index so the catalog index is not consulted.
        OrderRow tmp = new OrderRow();
        tmp.type = type;
        tmp.offerId = offerId;
        tmp.kind = "";
        tmp.label = "";
        return classifyCategory(tmp, Map.of());
    }

    // ─── Snapshot quotidien (évolution persistante) ─────────────────

    private static void persistDailySnapshot(JsonObject root, JsonObject kpis,
                                             List<OrderRow> ledger, Map<String, PlayerSeen> seen, long nowMs) {
        // Failures are swallowed so the stats payload is still returned.
        try {
            // Same day-key form as onJoin, so both write to the same daily slot.
            String dayKey = Instant.ofEpochMilli(nowMs).atZone(ZONE).toLocalDate().toString();
            JsonObject daily = root.getAsJsonObject("daily");
            JsonObject slot = new JsonObject();
            // Coins, orders and buyers are copied from the today KPIs computed on the unfiltered
            // ledger.
            if (kpis.has("today") && kpis.get("today").isJsonObject()) {
                JsonObject t = kpis.getAsJsonObject("today");
                slot.addProperty("coins", t.get("coins").getAsLong());
                slot.addProperty("orders", t.get("orders").getAsInt());
                slot.addProperty("buyers", t.get("buyers").getAsInt());
            }
            // newcomers counts players whose firstSeen is at or after local midnight; known is the
            // size of the player map.
            int newcomersToday = 0;
            long todayStart = startOfDayMs(nowMs);
            for (PlayerSeen p : seen.values()) {
                if (p.firstSeen >= todayStart) newcomersToday++;
            }
            slot.addProperty("newcomers", newcomersToday);
            slot.addProperty("known", seen.size());
            try {
                // The slot replaces the whole day object, so joins is carried over from the root
                // read at the start of fill.
                if (daily.has(dayKey) && daily.get(dayKey).isJsonObject()) {
                    JsonObject prev = daily.getAsJsonObject(dayKey);
                    if (prev.has("joins")) slot.addProperty("joins", prev.get("joins").getAsInt());
                }
            } catch (Throwable ignored) {}
            slot.addProperty("at", nowMs);
            // The in-memory root gets the slot too, so fill's snapshotDays sees the trimmed
            // history.
            daily.add(dayKey, slot);

            List<String> keys = new ArrayList<>();
            for (String k : daily.keySet()) keys.add(k);
            keys.sort(String::compareTo);
            // yyyy-MM-dd keys sort chronologically as text, so removing the first key drops the
            // oldest day until 120 remain.
            while (keys.size() > 120) {
                daily.remove(keys.remove(0));
            }
            root.addProperty("updated_at", nowMs);
            // The day slot is merged into the stored file through a read-modify-write update, so
            // joins and sessions recorded since fill read the file are kept.
            JsonStore.update(FILE, fresh -> {
                // Inside the update the stored file, not fill's earlier read, is the base.
                ensureShape(fresh);
                JsonObject fd = fresh.getAsJsonObject("daily");
                // Each write gets its own copy, so the slot object is not shared between the
                // in-memory root and the stored tree.
                JsonObject s = slot.deepCopy();
                // joins comes from the stored file, so joins recorded by onJoin since fill's read
                // are kept.
                if (fd.has(dayKey) && fd.get(dayKey).isJsonObject()
                        && fd.getAsJsonObject(dayKey).has("joins")) {
                    s.addProperty("joins", fd.getAsJsonObject(dayKey).get("joins").getAsInt());
                }
                fd.add(dayKey, s);
                List<String> fk = new ArrayList<>(fd.keySet());
                fk.sort(String::compareTo);
                // The same 120-day trim is applied to the stored file.
                while (fk.size() > 120) {
                    fd.remove(fk.remove(0));
                }
                fresh.addProperty("updated_at", nowMs);
            });
        } catch (Throwable ignored) {}
    }

    // ─── Schéma ─────────────────────────────────────────────────────

    private static void ensureShape(JsonObject root) {
        // Missing or non-object players and daily sections are replaced with empty objects; the
        // other keys are left as they are.
        if (!root.has("players") || !root.get("players").isJsonObject()) root.add("players", new JsonObject());
        if (!root.has("daily") || !root.get("daily").isJsonObject()) root.add("daily", new JsonObject());
    }

    /**
     * Amorce / complète {@code admin-stats.json} avec les joueurs qui ont un
     * {@code .dat} dans les playerdata du serveur ou figurent dans
     * {@code known_players.json}. firstSeen/lastSeen viennent des mtimes des
     * .dat (ou de known_players) ; le nom vient de known_players si présent,
     * sinon un préfixe d'UUID. N'écrit que si quelque chose change ou si la
     * table des joueurs était vide.
     */
    private static void bootstrapFromPlayerdata() {
        try {
            // A first pass on a read copy decides whether anything changed before any write.
            JsonObject root = JsonStore.read(FILE);
            ensureShape(root);
            JsonObject players = root.getAsJsonObject("players");
            // An empty table forces a write below even when nothing is found, which stamps
            // updated_at.
            boolean wasEmpty = players.size() == 0;
            // uuid → millis (min mtime, max mtime)
            Map<String, long[]> disk = new HashMap<>();
            // Directories that do not exist are skipped.
            for (Path dir : PLAYERDATA_ROOTS) {
                if (!Files.isDirectory(dir)) continue;
                // try-with-resources closes the directory stream; a listing error skips that
                // directory.
                try (Stream<Path> list = Files.list(dir)) {
                    list.filter(p -> p.getFileName().toString().endsWith(".dat"))
                            .forEach(p -> {
                                try {
                                    // The file name without .dat is used as the uuid key as it is.
                                    String base = p.getFileName().toString()
                                            .replace(".dat", "");
                                    long mt = Files.getLastModifiedTime(p).toMillis();
                                    // The earliest and latest modification times across all
                                    // worlds. For example, files at t1 in one world and t2 > t1 in
                                    // another give [t1, t2].
                                    long[] cell = disk.computeIfAbsent(base, k -> new long[]{mt, mt});
                                    cell[0] = Math.min(cell[0], mt);
                                    cell[1] = Math.max(cell[1], mt);
                                } catch (Exception ignored) {}
                            });
                } catch (IOException ignored) {}
            }
            // known_players apporte les noms (et un firstSeen si dispo)
            Map<String, String> nameByUuid = new HashMap<>();
            try {
                JsonObject kp = JsonStore.read("known_players.json");
                if (kp.has("players") && kp.get("players").isJsonArray()) {
                    for (JsonElement el : kp.getAsJsonArray("players")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject o = el.getAsJsonObject();
                        String u = jsonString(o, "uuid");
                        String n = jsonString(o, "name");
                        if (u.isEmpty()) continue;
                        // The name index is keyed by lower-cased uuid for the lookup below.
                        nameByUuid.put(u.toLowerCase(Locale.ROOT), n);
                        // Directory entries add times only for uuids without a .dat file, and only
                        // when firstSeen is positive; lastSeen falls back to firstSeen.
                        if (!disk.containsKey(u)) {
                            long fs = o.has("firstSeen") ? o.get("firstSeen").getAsLong() : 0L;
                            long ls = o.has("lastSeen") ? o.get("lastSeen").getAsLong() : fs;
                            if (fs > 0) {
                                disk.put(u, new long[]{fs, ls > 0 ? ls : fs});
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // Nothing found and players already present means there is nothing to do.
            if (!wasEmpty && disk.isEmpty()) return;
            boolean changed = false;
            for (Map.Entry<String, long[]> de : disk.entrySet()) {
                String uuid = de.getKey();
                JsonObject p = (players.has(uuid) && players.get(uuid).isJsonObject())
                        ? players.getAsJsonObject(uuid) : new JsonObject();
                long mn = de.getValue()[0], mx = de.getValue()[1];
                // firstSeen is only filled in or moved earlier; it never moves later.
                if (!p.has("firstSeen") || p.get("firstSeen").getAsLong() <= 0) {
                    p.addProperty("firstSeen", mn);
                    changed = true;
                } else if (mn > 0 && mn < p.get("firstSeen").getAsLong()) {
                    p.addProperty("firstSeen", mn);
                    changed = true;
                }
                // lastSeen only moves later.
                if (!p.has("lastSeen") || mx > p.get("lastSeen").getAsLong()) {
                    p.addProperty("lastSeen", mx);
                    changed = true;
                }
                // Name order: directory name, then the stored name, then the first 8 characters of
                // the uuid.
                String knownName = nameByUuid.getOrDefault(uuid.toLowerCase(Locale.ROOT),
                        jsonString(p, "name"));
                if (knownName.isEmpty()) {
                    knownName = uuid.length() >= 8 ? uuid.substring(0, 8) : uuid;
                }
                if (!knownName.equals(jsonString(p, "name"))) {
                    p.addProperty("name", knownName);
                    changed = true;
                }
                players.add(uuid, p);
            }
            // The write runs again from the stored file and reapplies the same earliest and latest
            // rules, so entries changed since the first read are merged instead of overwritten.
            if (changed || wasEmpty) {
                final long stamp = System.currentTimeMillis();
                JsonStore.update(FILE, fresh -> {
                    ensureShape(fresh);
                    JsonObject fp = fresh.getAsJsonObject("players");
                    for (String id : disk.keySet()) {
                        // Every disk key was put into players in the loop above, so src is
                        // present.
                        JsonObject src = players.getAsJsonObject(id);
                        JsonObject dst = (fp.has(id) && fp.get(id).isJsonObject())
                                ? fp.getAsJsonObject(id) : new JsonObject();
                        long fs = src.get("firstSeen").getAsLong();
                        if (!dst.has("firstSeen") || dst.get("firstSeen").getAsLong() <= 0
                                || (fs > 0 && fs < dst.get("firstSeen").getAsLong())) {
                            dst.addProperty("firstSeen", fs);
                        }
                        long ls = src.get("lastSeen").getAsLong();
                        if (!dst.has("lastSeen") || ls > dst.get("lastSeen").getAsLong()) {
                            dst.addProperty("lastSeen", ls);
                        }
                        // The name is overwritten when the directory knows the uuid or the stored
                        // entry has no name.
                        if (nameByUuid.containsKey(id.toLowerCase(Locale.ROOT))
                                || jsonString(dst, "name").isEmpty()) {
                            dst.addProperty("name", jsonString(src, "name"));
                        }
                        fp.add(id, dst);
                    }
                    fresh.addProperty("updated_at", stamp);
                });
            }
        } catch (Throwable ignored) {}
    }

    // ─── I/O ledgers ────────────────────────────────────────────────

    private static Map<String, PlayerSeen> loadSeen(JsonObject root) {
        // Builds the in-memory player view used by all KPIs, keyed by lower-cased uuid.
        Map<String, PlayerSeen> out = new HashMap<>();
        try {
            JsonObject players = root.getAsJsonObject("players");
            for (String key : players.keySet()) {
                if (!players.get(key).isJsonObject()) continue;
                JsonObject p = players.getAsJsonObject(key);
                PlayerSeen ps = new PlayerSeen();
                ps.uuid = key;
                ps.name = jsonString(p, "name");
                if (ps.name.isEmpty()) {
                    // Players without a name are shown by the first 8 characters of their uuid.
                    ps.name = key.length() >= 8 ? key.substring(0, 8) : key;
                }
                ps.firstSeen = p.has("firstSeen") ? p.get("firstSeen").getAsLong() : 0L;
                // A missing lastSeen takes the firstSeen value.
                ps.lastSeen = p.has("lastSeen") ? p.get("lastSeen").getAsLong() : ps.firstSeen;
                ps.joins = p.has("joins") ? p.get("joins").getAsInt() : 0;
                ps.playMs = p.has("playMs") ? p.get("playMs").getAsLong() : 0L;
                ps.sessions = p.has("sessions") ? p.get("sessions").getAsInt() : 0;
                // Entries without a positive firstSeen are skipped, so they count in no KPI and
                // not in knownPlayers.
                if (ps.firstSeen > 0) {
                    out.put(key.toLowerCase(Locale.ROOT), ps);
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static List<OrderRow> loadOrders(Map<String, String> offerCats) {
        List<OrderRow> out = new ArrayList<>();
        try {
            JsonObject root = JsonStore.read("web_orders.json");
            // Orders are an object keyed by order id; any other shape yields an empty ledger.
            if (!root.has("orders") || !root.get("orders").isJsonObject()) return out;
            JsonObject orders = root.getAsJsonObject("orders");
            for (Map.Entry<String, JsonElement> e : orders.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject o = e.getValue().getAsJsonObject();
                String status = jsonString(o, "status").toLowerCase(Locale.ROOT);
                // Only canceled, cancelled and failed are skipped; every other status, including a
                // missing one, is counted.
                if ("canceled".equals(status) || "cancelled".equals(status) || "failed".equals(status)) continue;
                OrderRow row = new OrderRow();
                row.id = e.getKey();
                // Negative coin values count as 0.
                row.coins = o.has("coins") ? Math.max(0L, o.get("coins").getAsLong()) : 0L;
                row.offerId = jsonString(o, "offer_id");
                row.label = jsonString(o, "label");
                row.playerName = jsonString(o, "player_name");
                row.playerUuid = jsonString(o, "player_uuid").toLowerCase(Locale.ROOT);
                row.kind = jsonString(o, "kind");
                row.type = jsonString(o, "type");
                row.via = jsonString(o, "fulfilled_via");
                row.payment = jsonString(o, "payment");
                long paidMs = 0L;
                // paid_at is preferred; created_at is the fallback; neither leaves 0, which only
                // all-time ranges include.
                if (o.has("paid_at")) paidMs = o.get("paid_at").getAsLong();
                else if (o.has("created_at")) paidMs = o.get("created_at").getAsLong();
                // Horodatage en secondes → millisecondes.
                if (paidMs > 0 && paidMs < 1_000_000_000_000L) paidMs *= 1000L;
                row.paidAtMs = paidMs;
                // buyerKey is the lower-cased uuid, else the lower-cased name; with neither it
                // stays null and the row counts as an order but not as a buyer.
                if (!row.playerUuid.isEmpty()) row.buyerKey = row.playerUuid;
                else if (!row.playerName.isEmpty()) row.buyerKey = row.playerName.toLowerCase(Locale.ROOT);
                // The channel is set before the category; both are fixed for the rest of fill.
                row.channel = classifyChannel(row);
                row.category = classifyCategory(row, offerCats);
                out.add(row);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static String classifyChannel(OrderRow row) {
        String via = row.via == null ? "" : row.via.toLowerCase(Locale.ROOT);
        String kind = row.kind == null ? "" : row.kind.toLowerCase(Locale.ROOT);
        String pay = row.payment == null ? "" : row.payment.toLowerCase(Locale.ROOT);
        // Tests run in order: gift, staff, in-game, then site, so a via containing both gift and
        // menu is a gift.
        if (via.contains("gift") || kind.startsWith("gift") || "gift".equals(pay)) return "gift";
        if (via.contains("staff") || via.contains("smoke") || via.contains("fulfill_test")
                || "staff_coins".equals(row.offerId)) return "staff";
        if (via.contains("ingame") || via.contains("menu")) return "ingame";
        // Matches are on substrings; for example "web_checkout" counts as site.
        if (via.contains("stripe") || via.contains("coins_spend") || via.contains("webhook")
                || via.contains("web_") || "web".equals(via)) return "site";
        // An empty via also counts as site; any other value is "other".
        if (via.isEmpty()) return "site";
        return "other";
    }

    /**
     * Local midnight in ZONE of the day containing the given instant.
     */
    private static long startOfDayMs(long nowMs) {
        return Instant.ofEpochMilli(nowMs).atZone(ZONE).toLocalDate()
                .atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    private static double round1(double v) {
        // Rounds to one decimal with Math.round; for example 12.345 → 123.45 → 123 → 12.3.
        return Math.round(v * 10.0) / 10.0;
    }

    private static String jsonString(JsonObject o, String key) {
        // Missing or JSON null values read as "".
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        // When getAsString throws, for example on an object, the element's JSON text is returned
        // instead.
        try { return o.get(key).getAsString(); } catch (Exception ignored) { return String.valueOf(o.get(key)); }
    }

    /**
     * In-memory view of one stats entry, built by loadSeen; uuid holds the key as stored.
     */
    private static final class PlayerSeen {
        String uuid;
        String name;
        /**
         * Epoch ms; loadSeen keeps only entries where firstSeen is positive.
         */
        long firstSeen;
        long lastSeen;
        int joins;
        /**
         * Total closed-session time in ms, added by onQuit.
         */
        long playMs;
        int sessions;
    }

    /**
     * One counted order from web_orders.json, with channel, category and buyerKey derived in
     * loadOrders.
     */
    private static final class OrderRow {
        String id;
        /**
         * Never negative; loadOrders clamps it.
         */
        long coins;
        String offerId;
        String label;
        String playerName;
        String playerUuid;
        /**
         * Lower-cased uuid, else lower-cased name, or null when the order has neither.
         */
        String buyerKey;
        String kind;
        String type;
        String via;
        String payment;
        /**
         * One of site, ingame, gift, staff or other.
         */
        String channel;
        String category;
        /**
         * Epoch ms, converted from seconds when needed, or 0 when the order has no time.
         */
        long paidAtMs;
    }
}
