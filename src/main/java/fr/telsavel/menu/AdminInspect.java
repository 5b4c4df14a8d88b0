/*
 * Builds Gson JSON views of a player's inventory, Pokémon, keys, warps, live stats and profile,
 * and of guilds, and runs guild admin actions that return French status strings. Each view prefers
 * live server or mod state and falls back to files in a shared directory: InvSync .dat files for
 * inventories, the Cobblemon storage and then pokesync files for Pokémon, and the guild JSON file
 * when the guild store yields nothing. Guild data goes through listGuilds, which converts each
 * guild with guildToJson or guildFromFile so both sources share one key set; enrichGuildListRow
 * and attachRolePermsDecoded then add vault counts and decoded permissions. Guild changes are made
 * by reflection: the target member is read first, then a Consumer is handed to the store's
 * edit(int, Consumer) method, and exceptions are caught and turned into returned messages. List
 * views share pageSlice for 25-row pages and str for lenient string reads.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1661;
import net.minecraft.class_1730;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5455;
import net.minecraft.class_7923;
import net.minecraft.class_9323;

/**
 * AdminInspect — consultation et actions d'administration :
 * - Inventaires joueurs (live ou lecture disque InvSync .dat)
 * - Pokémon party + PC (live, stores Cobblemon, ou fichiers pokesync)
 * - Clés (keys.json)
 * - Profil (points, économie, guilde)
 * - Guildes (store du mod guilde ou JSON brut) et actions de gestion
 * - Warps joueur (PWarps)
 */
public final class AdminInspect {

    /**
     * Offline inventory source: inventoryOf reads one file per player, named after the player's
     * UUID with a .dat suffix, and only when the player is not online.
     */
    private static final Path INV_DIR = Path.of("/home/cobblemon/shared/invsync");
    /**
     * Last Pokémon fallback: each player has a subdirectory named by UUID holding party.dat,
     * pc.dat and player.json, and pokemonOf reads it only when both the live and by-UUID store
     * reads fail.
     */
    private static final Path POKE_DIR = Path.of("/home/cobblemon/shared/pokesync");
    /**
     * Guild JSON file with a top-level "guilds" array; listGuilds reads it only when the live
     * guild store is unreachable or returns no guilds.
     */
    private static final Path GUILD_FILE = Path.of("/home/cobblemon/shared/telsavel-guilds.json");

    private AdminInspect() {
    }

    /* ================= Guildes ================= */

    public static void fillGuilds(JsonObject out, int page, String q) {
        // Keeps the guilds whose lower-cased name, description or chef contains the query, whose
        // id equals it exactly, or which have a member name containing it; a null or blank query
        // keeps every guild. Matching rows are enriched, sorted by name and paged, and a single
        // hit is also exposed under "detail".
        List<JsonObject> rows = new ArrayList<>();
        String qq = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (JsonObject g : listGuilds()) {
            String name = str(g, "name");
            // A guild without an id gets "", so it can never match a non-empty query by id.
            String id = g.has("id") ? String.valueOf(g.get("id").getAsInt()) : "";
            if (!qq.isEmpty()) {
                boolean match = name.toLowerCase(Locale.ROOT).contains(qq)
                        || id.equals(qq)
                        || str(g, "desc").toLowerCase(Locale.ROOT).contains(qq)
                        || str(g, "chef").toLowerCase(Locale.ROOT).contains(qq)
                        || memberNamesContain(g, qq);
                if (!match) continue;
            }
            // Enrichment happens before the row is stored, so each listed guild carries vaultCount
            // and rolePermsDecoded in the page output.
            enrichGuildListRow(g);
            rows.add(g);
            // An exact name or id match becomes "detail"; if several guilds match exactly,
            // JsonObject.add replaces the earlier one, so the last guild seen wins.
            if (!qq.isEmpty() && (name.toLowerCase(Locale.ROOT).equals(qq) || id.equals(qq))) {
                out.add("detail", g);
            }
        }
        // Sorting happens after filtering and does not copy objects, so "detail" refers to the
        // same JsonObject that appears in the rows.
        rows.sort(Comparator.comparing(a -> str(a, "name").toLowerCase(Locale.ROOT)));
        // Single-result fallback: if the query "dra" matches no name or id exactly but leaves just
        // one guild, that guild still becomes the detail.
        if (!qq.isEmpty() && !out.has("detail") && rows.size() == 1) {
            out.add("detail", rows.get(0));
        }
        pageSlice(out, rows, page);
    }

    private static boolean memberNamesContain(JsonObject g, String qq) {
        // A guild JSON without a "members" array, such as one from a failed guildToJson, simply
        // has no matching members.
        if (!g.has("members") || !g.get("members").isJsonArray()) return false;
        for (JsonElement e : g.getAsJsonArray("members")) {
            if (e.isJsonObject() && str(e.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(qq)) {
                return true;
            }
        }
        return false;
    }

    /** Guilde du joueur (null si aucune). */
    public static JsonObject guildOfPlayer(UUID uuid, String name) {
        // Scans every guild in listGuilds order and returns the first one with a member whose UUID
        // string equals the given UUID ignoring case, or, failing that, whose name equals the
        // given non-empty name ignoring case.
        for (JsonObject g : listGuilds()) {
            if (!g.has("members") || !g.get("members").isJsonArray()) continue;
            for (JsonElement me : g.getAsJsonArray("members")) {
                if (!me.isJsonObject()) continue;
                JsonObject m = me.getAsJsonObject();
                if (uuid != null && uuid.toString().equalsIgnoreCase(str(m, "uuid"))) return g;
                if (name != null && !name.isEmpty() && name.equalsIgnoreCase(str(m, "name"))) return g;
            }
        }
        return null;
    }

    /* ================= Actions guilde (store live) ================= */

    /** Met à jour le motd (motd = true) ou la description (motd = false) d’une guilde. */
    public static String setGuildMeta(int guildId, boolean motd, String value) {
        // Null becomes "", surrounding whitespace is trimmed, and anything past 200 characters is
        // cut, so a 250-character text is stored as its first 200.
        String v = value == null ? "" : value.trim();
        if (v.length() > 200) v = v.substring(0, 200);
        // The lambda below needs an effectively final copy of the reassigned v.
        final String val = v;
        try {
            Object store = guildStore();
            if (store == null) return "Mod guilde indisponible.";
            // An unknown id is reported before edit is called, so edit is only invoked for a guild
            // that the store's all() list contains.
            Object g = guildObjById(store, guildId);
            if (g == null) return "Guilde introuvable.";
            // edit(int, Consumer<Guild>) — consumer tolérant (champ direct)
            java.util.function.Consumer<Object> cons = obj -> {
                // The consumer writes the public field "motd" or "description" on the object
                // passed in by edit; any reflection error there is swallowed.
                try {
                    String field = motd ? "motd" : "description";
                    obj.getClass().getField(field).set(obj, val);
                } catch (Throwable ignored) {}
            };
            // edit(int, Consumer) is looked up on the runtime class of the store and called with
            // the guild id and the consumer built above.
            store.getClass().getMethod("edit", int.class, java.util.function.Consumer.class).invoke(store, guildId, cons);
            // The success text is built once invoke returns, whatever the consumer managed to set.
            return (motd ? "MOTD" : "Description") + " guilde #" + guildId + " mis à jour.";
        } catch (Throwable t) {
            return "Échec : " + t.getMessage();
        }
    }

    /** Retire un claim par coordonnées (x,z) dans le monde et la dimension donnés. */
    public static String unclaimGuild(int guildId, String world, String dim, int cx, int cz) {
        try {
            Object store = guildStore();
            // When guildStore returns null, guildObjById also returns null, so a missing store is
            // reported as "Guilde introuvable."
            Object g = guildObjById(store, guildId);
            if (g == null) return "Guilde introuvable.";
            String w = world == null ? "" : world;
            // A null dimension falls back to "overworld", while an empty string passed by the
            // caller matches claims in any dimension.
            String d = dim == null ? "overworld" : dim;
            // One-element array used as a counter that the removeIf lambda can increment despite
            // the effectively-final rule.
            int[] removed = {0};
            java.util.function.Consumer<Object> cons = obj -> {
                try {
                    @SuppressWarnings("unchecked")
                    java.util.List<Object> claims = (java.util.List<Object>) obj.getClass().getField("claims").get(obj);
                    if (claims == null) return;
                    claims.removeIf(c -> {
                        try {
                            String cw = String.valueOf(c.getClass().getField("world").get(c));
                            String cd = String.valueOf(c.getClass().getField("dim").get(c));
                            int x = ((Number) c.getClass().getField("x").get(c)).intValue();
                            int z = ((Number) c.getClass().getField("z").get(c)).intValue();
                            // Example: a claim at x=3, z=-2 with world "" and dim "overworld" is
                            // removed by a call with world "main", dim null, cx=3, cz=-2, since an
                            // empty claim world matches any world and the null dimension became
                            // "overworld".
                            boolean match = x == cx && z == cz
                                    && (w.isEmpty() || w.equalsIgnoreCase(cw) || cw == null || cw.isEmpty())
                                    && (d.isEmpty() || d.equalsIgnoreCase(cd));
                            if (match) removed[0]++;
                            return match;
                        } catch (Throwable t) { return false; }
                    });
                } catch (Throwable ignored) {}
            };
            store.getClass().getMethod("edit", int.class, java.util.function.Consumer.class).invoke(store, guildId, cons);
            // The reply depends only on the counter, so if the consumer never ran or removed
            // nothing the caller sees "Claim introuvable."
            return removed[0] > 0 ? "Claim retiré (" + cx + "," + cz + ")." : "Claim introuvable.";
        } catch (Throwable t) {
            return "Échec unclaim : " + t.getMessage();
        }
    }

    /** Dissout (supprime) une guilde. */
    public static String disbandGuild(int guildId) {
        try {
            Object store = guildStore();
            if (store == null) return "Mod guilde indisponible.";
            // delete(int) is called without first looking the guild up, so the success message
            // does not depend on whether the id existed.
            store.getClass().getMethod("delete", int.class).invoke(store, guildId);
            return "Guilde #" + guildId + " dissoute.";
        } catch (Throwable t) {
            return "Échec dissolution : " + t.getMessage();
        }
    }

    /** Exclut un membre (par nom ou uuid). Refuse le Chef. */
    public static String kickFromGuild(int guildId, String target) {
        try {
            Object store = guildStore();
            if (store == null) return "Mod guilde indisponible.";
            Object g = guildObjById(store, guildId);
            if (g == null) return "Guilde introuvable.";
            // resolveMember tries the name first and then a UUID, so target may be either.
            Object member = resolveMember(g, target);
            if (member == null) return "Membre introuvable.";
            // UUID, name and rank are read from the current member object before edit, because the
            // consumer later looks the member up again by UUID.
            UUID uuid = (UUID) member.getClass().getField("uuid").get(member);
            String mname = String.valueOf(member.getClass().getField("name").get(member));
            Object rank = member.getClass().getField("rank").get(member);
            String rl = String.valueOf(rank.getClass().getField("label").get(rank));
            // The check compares the rank label "Chef" ignoring case, not the numeric level.
            if ("Chef".equalsIgnoreCase(rl)) return "Impossible d'exclure le Chef (promouvois d'abord un autre Chef).";
            java.util.function.Consumer<Object> cons = obj -> {
                try {
                    // Inside edit the member is found again by UUID on the guild object passed to
                    // the consumer, and that exact instance is removed from its members list.
                    Object mm = obj.getClass().getMethod("member", UUID.class).invoke(obj, uuid);
                    if (mm != null) {
                        @SuppressWarnings("unchecked")
                        java.util.List<Object> ml = (java.util.List<Object>) obj.getClass().getField("members").get(obj);
                        ml.remove(mm);
                    }
                } catch (Throwable ignored) {}
            };
            store.getClass().getMethod("edit", int.class, java.util.function.Consumer.class).invoke(store, guildId, cons);
            return mname + " exclu de la guilde #" + guildId + ".";
        } catch (Throwable t) {
            return "Échec kick : " + t.getMessage();
        }
    }

    /** Force le rang (0 Recrue, 1 Membre, 2 Officier, 3 Sous-chef, 4 Chef). Si niveau 4, l'ancien Chef bascule Sous-chef. */
    public static String setGuildRank(int guildId, String target, int level) {
        // The level is clamped to 0..4, so 7 becomes 4 (Chef) and -1 becomes 0 (Recrue).
        int lv = Math.max(0, Math.min(4, level));
        try {
            Object store = guildStore();
            if (store == null) return "Mod guilde indisponible.";
            Object g = guildObjById(store, guildId);
            if (g == null) return "Guilde introuvable.";
            Object member = resolveMember(g, target);
            if (member == null) return "Membre introuvable.";
            UUID uuid = (UUID) member.getClass().getField("uuid").get(member);
            String mname = String.valueOf(member.getClass().getField("name").get(member));
            // Rank résolu par réflexion via Rank.fromLevel(int)
            Class<?> rankCls = Class.forName("fr.telsavel.guild.Rank");
            Object newRank = rankCls.getMethod("fromLevel", int.class).invoke(null, lv);
            String newLabel = String.valueOf(newRank.getClass().getField("label").get(newRank));
            java.util.function.Consumer<Object> cons = obj -> {
                try {
                    // Promotion au Chef : rétrograder l'ancien Chef en Sous-chef
                    if (lv >= 4) {
                        @SuppressWarnings("unchecked")
                        java.util.List<Object> ml = (java.util.List<Object>) obj.getClass().getField("members").get(obj);
                        Object sub = rankCls.getMethod("fromLevel", int.class).invoke(null, 3);
                        // Every other member labelled "Chef" is set to the level-3 rank; the
                        // target is skipped by UUID so that the new leader is not demoted.
                        for (Object mo : ml) {
                            Object r = mo.getClass().getField("rank").get(mo);
                            String rl = String.valueOf(r.getClass().getField("label").get(r));
                            if ("Chef".equalsIgnoreCase(rl) && !((UUID) mo.getClass().getField("uuid").get(mo)).equals(uuid)) {
                                mo.getClass().getField("rank").set(mo, sub);
                            }
                        }
                    }
                    Object mm = obj.getClass().getMethod("member", UUID.class).invoke(obj, uuid);
                    if (mm != null) {
                        // The new rank is written after the demotion loop, so a promotion to level
                        // 4 leaves exactly this member labelled Chef among those the loop visited.
                        mm.getClass().getField("rank").set(mm, newRank);
                        // Sous-chef+ : droit d'invitation automatique
                        if (lv >= 3) {
                            // Levels 3 and 4 force canInvite to true; lower levels leave the
                            // current flag unchanged rather than clearing it.
                            mm.getClass().getField("canInvite").setBoolean(mm, true);
                        }
                    }
                } catch (Throwable ignored) {}
            };
            store.getClass().getMethod("edit", int.class, java.util.function.Consumer.class).invoke(store, guildId, cons);
            // The reply uses the label taken from fromLevel, e.g. "Alex → Officier" for level 2.
            return mname + " → " + newLabel;
        } catch (Throwable t) {
            return "Échec grade : " + t.getMessage();
        }
    }

    /** Promote +1 (Recrue → Membre → Officier → Sous-chef). Chef ne monte pas automatiquement (transfert par setGuildRank). */
    public static String promoteGuild(int guildId, String target) {
        // memberRankLevel returns -1 for any lookup failure; example: a member at level 1 is
        // passed to setGuildRank with level 2, while level 3 or above stops here so that
        // leadership is only transferred through setGuildRank with level 4.
        int cur = memberRankLevel(guildId, target);
        if (cur < 0) return "Membre introuvable.";
        if (cur >= 3) return "Déjà Sous-chef (utilise « Chef » pour transférer le leadership).";
        return setGuildRank(guildId, target, cur + 1);
    }

    /** Demote -1 (Sous-chef → Officier → Membre → Recrue). Impossible de rétrograder le Chef. */
    public static String demoteGuild(int guildId, String target) {
        // Level 4 and level 0 are refused, so only levels 1 to 3 move down by one, e.g. 3 becomes
        // 2.
        int cur = memberRankLevel(guildId, target);
        if (cur < 0) return "Membre introuvable.";
        if (cur <= 0) return "Déjà Recrue.";
        if (cur >= 4) return "Rétrograde le Chef via un autre membre promu Chef.";
        return setGuildRank(guildId, target, cur - 1);
    }

    /** Toggle permission d'accès aux claims (canAccess). */
    public static String toggleGuildAccess(int guildId, String target) {
        // The field names passed here must match public boolean fields on the member object;
        // toggleMemberFlag reads and writes them by reflection.
        return toggleMemberFlag(guildId, target, "canAccess", "accès claims");
    }

    /** Toggle permission d'inviter (canInvite). */
    public static String toggleGuildInvite(int guildId, String target) {
        return toggleMemberFlag(guildId, target, "canInvite", "invitation");
    }

    /**
     * Reads the flag's current value before edit, writes its negation inside the consumer, and
     * reports that new value; a missing guild leaves g null, so resolveMember returns null and the
     * reply is "Membre introuvable."
     */
    private static String toggleMemberFlag(int guildId, String target, String fieldName, String label) {
        try {
            Object store = guildStore();
            Object g = guildObjById(store, guildId);
            Object m = resolveMember(g, target);
            if (m == null) return "Membre introuvable.";
            UUID uuid = (UUID) m.getClass().getField("uuid").get(m);
            String mname = String.valueOf(m.getClass().getField("name").get(m));
            boolean cur = m.getClass().getField(fieldName).getBoolean(m);
            boolean next = !cur;
            java.util.function.Consumer<Object> cons = obj -> {
                try {
                    Object mm = obj.getClass().getMethod("member", UUID.class).invoke(obj, uuid);
                    if (mm != null) mm.getClass().getField(fieldName).setBoolean(mm, next);
                } catch (Throwable ignored) {}
            };
            store.getClass().getMethod("edit", int.class, java.util.function.Consumer.class).invoke(store, guildId, cons);
            return mname + " " + label + " : " + (next ? "ON" : "OFF");
        } catch (Throwable t) {
            return "Échec : " + t.getMessage();
        }
    }

    /* ================= Coffre de guilde ================= */

    /** Contenu du coffre partagé : guild-vaults/<id>.dat (NBT items). */
    public static JsonObject guildVaultItems(int guildId) {
        // Returns the vault contents with a "source" of "empty" for a missing file, "file" after a
        // successful read, or "err" with a message when reading throws; items are decoded by
        // parseItemList.
        JsonObject root = new JsonObject();
        root.addProperty("guildId", guildId);
        JsonArray items = new JsonArray();
        Path f = Path.of("/home/cobblemon/shared/guild-vaults/" + guildId + ".dat");
        root.addProperty("file", f.toString());
        // A missing file is treated as an empty vault, not as an error.
        if (!Files.isRegularFile(f)) {
            root.addProperty("source", "empty");
            root.addProperty("itemCount", 0);
            root.add("items", items);
            return root;
        }
        try {
            class_2487 nbt = class_2507.method_30613(f, class_2505.method_53898());
            // When the Items entry is absent the result has no items but still reports source
            // "file".
            if (nbt != null && nbt.method_10573("Items", 9)) {
                class_2499 list = nbt.method_10554("Items", 10);
                parseItemList(list, items);
            }
            root.addProperty("source", "file");
        } catch (Throwable t) {
            root.addProperty("source", "err");
            // Some exceptions carry no message, so a fixed French text is used instead.
            root.addProperty("err", t.getMessage() == null ? "lecture coffre" : t.getMessage());
        }
        root.add("items", items);
        root.addProperty("itemCount", items.size());
        return root;
    }

    /** Ouvre le coffre de guilde (GuildVault.open) pour le joueur donné. */
    public static String openGuildVault(class_3222 owner, int guildId) {
        try {
            Object store = guildStore();
            // The guild object is fetched first because GuildVault.open takes the guild itself;
            // its Guild parameter type is resolved by class name.
            Object g = guildObjById(store, guildId);
            if (g == null) return "Guilde introuvable.";
            Class<?> vault = Class.forName("fr.telsavel.guild.GuildVault");
            vault.getMethod("open", class_3222.class, Class.forName("fr.telsavel.guild.Guild"))
                    .invoke(null, owner, g);
            return "Coffre #" + guildId + " ouvert.";
        } catch (Throwable t) {
            return "Impossible d'ouvrir le coffre : " + t.getMessage();
        }
    }

    /* ================= Claims + warps des membres ================= */

    /** Claims d'une guilde (monde, dimension, x, z). */
    public static JsonArray guildClaims(int guildId) {
        // Converts each claim of the guild object to {w, d, x, z}; an unreachable store or guild
        // gives an empty array.
        JsonArray claims = new JsonArray();
        try {
            Object store = guildStore();
            Object g = guildObjById(store, guildId);
            if (g == null) return claims;
            @SuppressWarnings("unchecked")
            java.util.List<Object> list = (java.util.List<Object>) g.getClass().getField("claims").get(g);
            if (list == null) return claims;
            for (Object c : list) {
                JsonObject o = new JsonObject();
                // World and dimension fall back to "" independently; x and z share one try, so if
                // reading z fails the row keeps x without z.
                try { o.addProperty("w", String.valueOf(c.getClass().getField("world").get(c))); } catch (Throwable t) { o.addProperty("w", ""); }
                try { o.addProperty("d", String.valueOf(c.getClass().getField("dim").get(c))); } catch (Throwable t) { o.addProperty("d", ""); }
                try { o.addProperty("x", ((Number) c.getClass().getField("x").get(c)).intValue()); o.addProperty("z", ((Number) c.getClass().getField("z").get(c)).intValue()); } catch (Throwable ignored) {}
                claims.add(o);
            }
        } catch (Throwable ignored) {}
        return claims;
    }

    /** Warps définis par chaque membre d'une guilde, avec marque-page éventuel. */
    public static JsonArray guildMemberWarps(int guildId) {
        JsonArray members = new JsonArray();
        try {
            // Works from guildDetail's JSON rather than the store, so it also covers guilds that
            // come only from the guild file.
            JsonObject gd = guildDetail(guildId);
            if (gd == null || !gd.has("members")) return members;
            for (JsonElement me : gd.getAsJsonArray("members")) {
                if (!me.isJsonObject()) continue;
                JsonObject m = me.getAsJsonObject();
                String name = str(m, "name");
                String uuid = str(m, "uuid");
                JsonObject row = new JsonObject();
                row.addProperty("name", name);
                row.addProperty("uuid", uuid);
                row.addProperty("rank", str(m, "rank"));
                JsonArray warps = new JsonArray();
                // A UUID string that fails to parse leaves the member with an empty warp array.
                try { warps = warpsOf(UUID.fromString(uuid)); } catch (Throwable ignored) {}
                row.add("warps", warps);
                row.addProperty("warpCount", warps.size());
                // marque-page associé
                try {
                    // The bookmarks file is read and parsed again for every member; a value is
                    // attached only when the member's UUID is a key in it and its value reads as a
                    // string.
                    JsonObject bm = com.google.gson.JsonParser.parseString(
                            java.nio.file.Files.readString(Path.of("/home/cobblemon/shared/telsavel-bookmarks.json"))).getAsJsonObject();
                    if (bm.has(uuid)) row.addProperty("bookmark", bm.get(uuid).getAsString());
                } catch (Throwable ignored) {}
                members.add(row);
            }
        } catch (Throwable ignored) {}
        return members;
    }

    /* ================= Guildes ================= */

    public static JsonObject guildDetail(int guildId) {
        // listGuilds rebuilds every guild's JSON on each call; the first guild with a matching id
        // is enriched and returned, and null means no match.
        for (JsonObject g : listGuilds()) {
            if (g.has("id") && g.get("id").getAsInt() == guildId) {
                enrichGuildListRow(g);
                // attachRolePermsDecoded returns at once if enrichGuildListRow has already added
                // rolePermsDecoded, so this second call does not duplicate work.
                attachRolePermsDecoded(g);
                return g;
            }
        }
        return null;
    }

    /** Ajoute l'état du coffre (vaultCount = nb d'items dans guild-vaults/<id>.dat, -1 si illisible). */
    private static void enrichGuildListRow(JsonObject g) {
        try {
            if (g == null) return;
            // A guild without an id gets -1 and skips the vault lookup, so it has no vaultCount.
            int gid = g.has("id") ? g.get("id").getAsInt() : -1;
            // An existing vaultCount is kept, so repeated enrichment of the same object reads the
            // vault file once.
            if (gid >= 0 && !g.has("vaultCount")) {
                Path f = Path.of("/home/cobblemon/shared/guild-vaults/" + gid + ".dat");
                if (!Files.isRegularFile(f)) {
                    g.addProperty("vaultCount", 0);
                } else {
                    try {
                        class_2487 nbt = class_2507.method_30613(f, class_2505.method_53898());
                        int n = 0;
                        if (nbt != null && nbt.method_10573("Items", 9)) {
                            class_2499 list = nbt.method_10554("Items", 10);
                            for (int i = 0; i < list.size(); i++) {
                                // Only entries that are class_2487 instances are counted, so a
                                // list holding three such entries and one of another kind yields
                                // 3.
                                if (list.get(i) instanceof class_2487) n++;
                            }
                        }
                        g.addProperty("vaultCount", n);
                    } catch (Throwable t) {
                        // -1 separates an unreadable vault from a missing one, which counts as 0.
                        g.addProperty("vaultCount", -1);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Runs even when the vault step was skipped or failed; attachRolePermsDecoded returns at
        // once for null.
        attachRolePermsDecoded(g);
    }

    /**
     * Bit b of a role mask refers to index b of this array, so bits 0 to 9 are inspected and
     * higher bits are ignored.
     */
    private static final String[] ROLE_PERM_KEYS = {
            "invite", "claim", "kick", "break", "diplo", "diploPerms", "editInfo", "editMotd", "home", "unclaim"
    };
    /**
     * Text added to "perms" for each set bit, at the same index as ROLE_PERM_KEYS.
     */
    private static final String[] ROLE_PERM_LABELS = {
            "invite", "claim", "kick", "break", "diplo", "diploPerms", "editInfo", "editMotd", "home", "unclaim"
    };
    /**
     * Position i in a guild's rolePerms array is decoded as the role at index i here; entries
     * beyond the seventh are not decoded.
     */
    private static final String[] ROLE_NAMES = {
            "Chef", "Sous-chef", "Officier", "Membre", "Recrue", "Visiteurs", "Alliés"
    };

    /** rolePermsDecoded = [{ role, mask, perms:[...] }, ...] à partir de rolePerms[] (bitmask par rôle). */
    public static void attachRolePermsDecoded(JsonObject g) {
        // Idempotent: an object that already has rolePermsDecoded is left alone, and a guild
        // without a rolePerms array gets an empty decoded array.
        if (g == null || g.has("rolePermsDecoded")) return;
        JsonArray out = new JsonArray();
        try {
            if (!g.has("rolePerms") || !g.get("rolePerms").isJsonArray()) {
                g.add("rolePermsDecoded", out);
                return;
            }
            JsonArray rp = g.getAsJsonArray("rolePerms");
            for (int i = 0; i < rp.size() && i < ROLE_NAMES.length; i++) {
                int mask;
                // A non-numeric entry is skipped, but the loop index still advances, so the
                // following entries keep their role names.
                try { mask = rp.get(i).getAsInt(); } catch (Exception e) { continue; }
                JsonObject o = new JsonObject();
                o.addProperty("role", ROLE_NAMES[i]);
                o.addProperty("mask", mask);
                JsonArray perms = new JsonArray();
                for (int b = 0; b < ROLE_PERM_KEYS.length; b++) {
                    // Example: mask 5 has bits 0 and 2 set and gives perms ["invite", "kick"];
                    // mask 0 gives an empty list.
                    if ((mask & (1 << b)) != 0) perms.add(ROLE_PERM_LABELS[b]);
                }
                o.add("perms", perms);
                out.add(o);
            }
        } catch (Throwable ignored) {}
        g.add("rolePermsDecoded", out);
    }

    /* ================= Admin warps (suppression + liste globale) ================= */

    /** Supprime un warp via PWarps.adminDelete (ownerUuid n'est pas utilisé). */
    public static String deleteMemberWarp(String ownerUuid, String warpKey) {
        try {
            // Only the warp key is passed to PWarps.adminDelete, whose returned text becomes the
            // reply.
            return PWarps.adminDelete(warpKey);
        } catch (Throwable t) {
            return "Échec suppression warp : " + t.getMessage();
        }
    }

    private static int memberRankLevel(int guildId, String target) {
        // Returns the numeric "level" of the member's rank, or -1 when the store, guild or member
        // is missing or any reflective read throws.
        try {
            Object store = guildStore();
            Object g = guildObjById(store, guildId);
            Object m = resolveMember(g, target);
            if (m == null) return -1;
            Object r = m.getClass().getField("rank").get(m);
            return ((Number) r.getClass().getField("level").get(r)).intValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    private static Object guildObjById(Object store, int guildId) throws Exception {
        // Linear scan of the store's all() list by numeric id; reflection errors are thrown to the
        // caller, while a null store gives null.
        if (store == null) return null;
        Object all = store.getClass().getMethod("all").invoke(store);
        for (Object gg : (java.util.List<?>) all) {
            if (((Number) gg.getClass().getField("id").get(gg)).intValue() == guildId) return gg;
        }
        return null;
    }

    private static Object resolveMember(Object g, String target) {
        // Tries memberByName first; if that returns null or throws, the target is parsed as a UUID
        // for member(UUID), and an unparsable string ends in null.
        if (g == null || target == null || target.isEmpty()) return null;
        try {
            Object mm = g.getClass().getMethod("memberByName", String.class).invoke(g, target);
            if (mm != null) return mm;
        } catch (Throwable ignored) {}
        try {
            return g.getClass().getMethod("member", UUID.class).invoke(g, UUID.fromString(target));
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object guildStore() throws Exception {
        // Reads the static STORE field of GuildMod with setAccessible; throws when the class is
        // absent and may return null, which callers check for or reach through guildObjById.
        Class<?> gm = Class.forName("fr.telsavel.guild.GuildMod");
        java.lang.reflect.Field f = gm.getDeclaredField("STORE");
        f.setAccessible(true);
        return f.get(null);
    }

    /** Retourne la liste des guildes (live reflection si dispo, sinon fichier brut). */
    private static List<JsonObject> listGuilds() {
        List<JsonObject> out = new ArrayList<>();
        // 1. Live API
        try {
            // A null store or reflection failure makes this block throw, and the catch falls
            // through to the file.
            Object store = guildStore();
            Object list = store.getClass().getMethod("all").invoke(store);
            for (Object g : (java.util.List<?>) list) {
                out.add(guildToJson(g));
            }
            // Only a non-empty live list is returned, so a store holding no guilds also leads to
            // reading the file.
            if (!out.isEmpty()) return out;
        } catch (Throwable ignored) {
        }
        // 2. Fichier persisté du mod guilde
        try {
            // A missing file or a root without a "guilds" array gives an empty list; a parse
            // failure also ends in whatever was collected so far.
            if (!Files.isRegularFile(GUILD_FILE)) return out;
            JsonObject root = JsonParser.parseString(Files.readString(GUILD_FILE)).getAsJsonObject();
            if (!root.has("guilds") || !root.get("guilds").isJsonArray()) return out;
            for (JsonElement e : root.getAsJsonArray("guilds")) {
                if (!e.isJsonObject()) continue;
                out.add(guildFromFile(e.getAsJsonObject()));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static JsonObject guildFromFile(JsonObject raw) {
        // Maps a raw file entry to the same keys guildToJson produces, turning "description" into
        // "desc" and the claim array into a count, plus a "claimsList" copy of the raw claims.
        JsonObject o = new JsonObject();
        // Champs lus : id, name, description, motd, created,
        //   members:[{uuid,name,rank,access,invite}], claims:[...], rolePerms:[...]
        o.addProperty("id", raw.has("id") ? raw.get("id").getAsInt() : 0);
        o.addProperty("name", str(raw, "name"));
        o.addProperty("desc", str(raw, "description"));
        o.addProperty("motd", str(raw, "motd"));
        o.addProperty("created", raw.has("created") ? raw.get("created").getAsLong() : 0L);
        o.addProperty("claims", raw.has("claims") && raw.get("claims").isJsonArray()
                ? raw.getAsJsonArray("claims").size() : 0);
        JsonArray memOut = new JsonArray();
        String chef = "";
        if (raw.has("members") && raw.get("members").isJsonArray()) {
            for (JsonElement me : raw.getAsJsonArray("members")) {
                if (!me.isJsonObject()) continue;
                JsonObject m = me.getAsJsonObject();
                JsonObject mo = new JsonObject();
                mo.addProperty("uuid", str(m, "uuid"));
                mo.addProperty("name", str(m, "name"));
                int r = 0;
                // A rank that is not numeric counts as 0.
                try { r = m.has("rank") ? m.get("rank").getAsInt() : 0; } catch (Throwable ignored) {}
                String[] labels = {"Recrue", "Membre", "Officier", "Sous-chef", "Chef"};
                // The label index is clamped but rankLevel keeps the raw value: rank 6 gives label
                // "Chef" with rankLevel 6, and also makes this member the chef.
                mo.addProperty("rank", labels[Math.max(0, Math.min(4, r))]);
                mo.addProperty("rankLevel", r);
                mo.addProperty("access", m.has("access") && m.get("access").getAsBoolean());
                mo.addProperty("invite", m.has("invite") && m.get("invite").getAsBoolean());
                // With several members at level 4 or above, the last one in the array becomes
                // "chef".
                if (r >= 4) chef = str(m, "name");
                memOut.add(mo);
            }
        }
        o.add("members", memOut);
        o.addProperty("memberCount", memOut.size());
        o.addProperty("chef", chef);
        // The raw rolePerms array is kept as-is so attachRolePermsDecoded can decode it later.
        if (raw.has("rolePerms") && raw.get("rolePerms").isJsonArray())
            o.add("rolePerms", raw.getAsJsonArray("rolePerms"));
        if (raw.has("claims") && raw.get("claims").isJsonArray())
            o.add("claimsList", raw.getAsJsonArray("claims"));
        return o;
    }

    private static JsonObject guildToJson(Object g) {
        JsonObject o = new JsonObject();
        try {
            // id and name are required: if either read fails the outer catch returns the object
            // with whatever was added so far, without a members array.
            o.addProperty("id", ((Number) g.getClass().getField("id").get(g)).intValue());
            o.addProperty("name", String.valueOf(g.getClass().getField("name").get(g)));
            try {
                Object desc = g.getClass().getField("description").get(g);
                o.addProperty("desc", String.valueOf(desc));
            } catch (Throwable t) {
                o.addProperty("desc", "");
            }
            try {
                Object motd = g.getClass().getField("motd").get(g);
                o.addProperty("motd", String.valueOf(motd));
            } catch (Throwable t) {
                o.addProperty("motd", "");
            }
            try {
                Object created = g.getClass().getField("created").get(g);
                o.addProperty("created", ((Number) created).longValue());
            } catch (Throwable t) {
                o.addProperty("created", 0L);
            }
            int claimN = 0;
            try {
                @SuppressWarnings("unchecked")
                java.util.List<Object> claims = (java.util.List<Object>) g.getClass().getField("claims").get(g);
                claimN = claims == null ? 0 : claims.size();
            } catch (Throwable ignored) {}
            o.addProperty("claims", claimN);
            JsonArray members = new JsonArray();
            String chef = "";
            try {
                @SuppressWarnings("unchecked")
                java.util.List<Object> ml = (java.util.List<Object>) g.getClass().getField("members").get(g);
                if (ml != null) {
                    for (Object gm : ml) {
                        JsonObject mo = new JsonObject();
                        mo.addProperty("name", String.valueOf(gm.getClass().getField("name").get(gm)));
                        mo.addProperty("uuid", String.valueOf(gm.getClass().getField("uuid").get(gm)));
                        // Members whose rank cannot be read keep label "?" and level 0.
                        String rankLabel = "?";
                        int rankLevel = 0;
                        try {
                            Object rank = gm.getClass().getField("rank").get(gm);
                            rankLabel = String.valueOf(rank.getClass().getField("label").get(rank));
                            rankLevel = ((Number) rank.getClass().getField("level").get(rank)).intValue();
                            // The last member labelled "Chef" ignoring case becomes "chef".
                            if ("Chef".equalsIgnoreCase(rankLabel)) chef = mo.get("name").getAsString();
                        } catch (Throwable ignored) {}
                        mo.addProperty("rank", rankLabel);
                        mo.addProperty("rankLevel", rankLevel);
                        try {
                            mo.addProperty("access", gm.getClass().getField("canAccess").getBoolean(gm));
                        } catch (Throwable t) {
                            // Missing fields default to access allowed and invite refused.
                            mo.addProperty("access", true);
                        }
                        try {
                            mo.addProperty("invite", gm.getClass().getField("canInvite").getBoolean(gm));
                        } catch (Throwable t) {
                            mo.addProperty("invite", false);
                        }
                        try {
                            mo.addProperty("joined", ((Number) gm.getClass().getField("joined").get(gm)).longValue());
                        } catch (Throwable ignored) {}
                        members.add(mo);
                    }
                }
            } catch (Throwable ignored) {}
            o.add("members", members);
            o.addProperty("memberCount", members.size());
            o.addProperty("chef", chef);
            // rolePerms bitmask (optionnel)
            try {
                // rolePerms is read as an int[] and copied into a JSON number array, in the same
                // shape guildFromFile keeps.
                int[] rp = (int[]) g.getClass().getField("rolePerms").get(g);
                if (rp != null) {
                    JsonArray rpa = new JsonArray();
                    for (int v : rp) rpa.add(v);
                    o.add("rolePerms", rpa);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
        return o;
    }

    /* ================= Inventaires ================= */

    public static JsonObject inventoryOf(net.minecraft.server.MinecraftServer server, UUID uuid, String knownName) {
        // "source" becomes "live" for an online player, "invsync" when the InvSync file exists,
        // and stays "none" otherwise; counts, name and uuid are always filled.
        JsonObject root = new JsonObject();
        root.addProperty("source", "none");
        JsonArray items = new JsonArray();
        JsonArray ender = new JsonArray();

        class_3222 live = findOnline(server, uuid);
        if (live != null) {
            root.addProperty("source", "live");
            root.addProperty("online", true);
            try {
                class_1661 inv = live.method_31548();
                int size = inv.method_5439();
                // Every slot of the live inventory is visited; empty stacks are skipped and the
                // slot index is kept as-is.
                for (int slot = 0; slot < size; slot++) {
                    class_1799 st = inv.method_5438(slot);
                    if (st == null || st.method_7960()) continue;
                    items.add(stackJson(slot, st));
                }
                // Inventaire réduit : compléter armure et main secondaire
                if (size <= 36) {
                    try {
                        // The entries method_7372 returns for 0 to 3 are reported as slots 36 to
                        // 39, which slotKind labels boots, leggings, chestplate and helmet.
                        for (int i = 0; i < 4; i++) {
                            class_1799 st = inv.method_7372(i);
                            if (st != null && !st.method_7960()) items.add(stackJson(36 + i, st));
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        // main secondaire : slot d'armure 4, sinon liste field_7544
                        class_1799 st = inv.method_7372(4);
                        // When index 4 yields nothing, the first element of the list in field_7544
                        // is used, found by reflection on the runtime class.
                        if (st == null || st.method_7960()) {
                            java.util.List<?> l = (java.util.List<?>) inv.getClass().getField("field_7544").get(inv);
                            if (l != null && !l.isEmpty())
                                st = (class_1799) l.get(0);
                        }
                        // Reported as slot 40 so slotKind labels it "offhand".
                        if (st != null && !st.method_7960()) items.add(stackJson(40, st));
                    } catch (Throwable ignored) {
                    }
                }
                // If anything above throws, "selected" is never set and "err" carries the message
                // instead.
                root.addProperty("selected", inv.field_7545);
            } catch (Throwable t) {
                root.addProperty("err", "Lecture inv live : " + t.getMessage());
            }
            // Ender chest live
            try {
                class_1730 ec = live.method_7274();
                // Ender chest slots are numbered from 0 in their own array, separate from the
                // inventory slots.
                for (int i = 0; i < ec.method_5439(); i++) {
                    class_1799 st = ec.method_5438(i);
                    if (st != null && !st.method_7960()) ender.add(stackJson(i, st));
                }
            } catch (Throwable ignored) {
            }
        } else {
            // Disque InvSync
            root.addProperty("online", false);
            // A null uuid throws here, since findOnline has already returned null for it.
            Path invf = INV_DIR.resolve(uuid.toString() + ".dat");
            if (Files.isRegularFile(invf)) {
                root.addProperty("source", "invsync");
                try {
                    class_2487 t = class_2507.method_30613(invf, class_2505.method_53898());
                    if (t != null) {
                        // "owner" and "savedAt" come from the file's "owner" and "t" entries;
                        // "selected" is added only when "sel" exists.
                        root.addProperty("owner", t.method_10558("owner"));
                        root.addProperty("savedAt", t.method_10537("t"));
                        if (t.method_10573("inv", 9)) parseItemList(t.method_10554("inv", 10), items);
                        if (t.method_10573("ender", 9)) parseItemList(t.method_10554("ender", 10), ender);
                        if (t.method_10545("sel")) root.addProperty("selected", t.method_10550("sel"));
                    }
                } catch (Throwable t) {
                    root.addProperty("err", "Lecture invsync : " + t.getMessage());
                }
            }
        }
        root.add("items", items);
        root.add("ender", ender);
        // Counts are taken after both branches, so an offline player without a file reports zero
        // items and zero ender entries.
        root.addProperty("itemCount", items.size());
        root.addProperty("enderCount", ender.size());
        root.addProperty("name", knownName == null ? "" : knownName);
        root.addProperty("uuid", uuid == null ? "" : uuid.toString());
        return root;
    }

    /** Décode une liste NBT d'items en lignes JSON (slot, id, count, label, kind). */
    private static void parseItemList(class_2499 list, JsonArray out) {
        // Each compound entry becomes a row; other entries are skipped. The slot comes from a
        // "Slot" byte masked to 0..255, so a stored -1 becomes 255, or from the list position when
        // absent.
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            class_2520 el = list.get(i);
            if (!(el instanceof class_2487 item)) continue;
            int slot = item.method_10545("Slot") ? (item.method_10571("Slot") & 255) : i;
            String id = item.method_10558("id");
            if (id.isEmpty() && item.method_10573("id", 8)) {
                id = item.method_10558("id");
            }
            // When reading "id" directly gives an empty string, guessItemId searches the entry's
            // keys.
            if (id.isEmpty()) {
                // Repli : recherche de la clé id parmi les entrées
                id = guessItemId(item);
            }
            // Entries with no id or an air id are left out.
            if (id.isEmpty() || "minecraft:air".equals(id)) continue;
            // Count order: an int "count", then a byte "Count" masked to 0..255, then 1 by
            // default.
            int count = item.method_10545("count") ? item.method_10550("count")
                    : item.method_10545("Count") ? (item.method_10571("Count") & 255) : 1;
            JsonObject o = new JsonObject();
            o.addProperty("slot", slot);
            o.addProperty("id", id);
            o.addProperty("count", count);
            o.addProperty("label", shortItem(id));
            // Only the kind uses a remapped slot: 150 becomes 40 (offhand) and 100 or more loses
            // 64, so 103 maps to 39 (helmet) and 100 to 36 (boots), while "slot" keeps the stored
            // number.
            o.addProperty("kind", slotKind(slot == 150 ? 40 : (slot >= 100 ? slot - 100 + 36 : slot)));
            out.add(o);
        }
    }

    /** Extrait l'identifiant depuis la représentation texte de l'entrée id (doit contenir ':'). */
    private static String guessItemId(class_2487 item) {
        try {
            // Only the "id" key is examined; its text form is accepted if it contains ':' and
            // loses its double quotes, e.g. "minecraft:stone" in quotes becomes minecraft:stone.
            for (String key : item.method_10541()) {
                if ("id".equals(key)) {
                    class_2520 v = item.method_10580(key);
                    if (v != null) {
                        String s = v.toString();
                        if (s.contains(":")) return s.replace("\"", "");
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * The id comes from the class_7923.field_41178 lookup of the stack's item, then from
     * st.method_7922(), and stays "item" if both throw.
     */
    private static JsonObject stackJson(int slot, class_1799 st) {
        JsonObject o = new JsonObject();
        o.addProperty("slot", slot);
        String id = "item";
        try {
            id = class_7923.field_41178.method_10221(st.method_7909()).toString();
        } catch (Throwable ignored) {
            try {
                id = st.method_7922();
            } catch (Throwable ignored2) {
            }
        }
        try {
            // The display name is optional; a failure leaves "name" out of the row.
            o.addProperty("name", st.method_7964().getString());
        } catch (Throwable ignored) {
        }
        o.addProperty("id", id);
        o.addProperty("count", st.method_7947());
        o.addProperty("label", shortItem(id));
        o.addProperty("kind", slotKind(slot));
        // Composants de l'item — résumé tronqué à 180 caractères
        try {
            class_9323 components = st.method_57353();
            if (components != null) {
                String s = components.toString();
                // Example: a 250-character component text is cut to its first 180 characters plus
                // "…", 181 in all.
                if (s.length() > 180) s = s.substring(0, 180) + "…";
                // Empty placeholder texts are not reported, so "nbt" appears only for stacks with
                // something to show.
                if (!s.isEmpty() && !"{}".equals(s) && !"ComponentMap[]".equals(s)) {
                    o.addProperty("nbt", s);
                }
            }
        } catch (Throwable ignored) {
        }
        return o;
    }

    private static String slotKind(int slot) {
        // Slot 40 is offhand, 36 to 39 are armor pieces, 0 to 8 are hotbar; everything else,
        // including 9 to 35 and out-of-range numbers, is "inv".
        if (slot == 40) return "offhand";
        if (slot >= 36 && slot <= 39) {
            return switch (slot) {
                case 39 -> "helmet";
                case 38 -> "chestplate";
                case 37 -> "leggings";
                case 36 -> "boots";
                default -> "armor";
            };
        }
        if (slot >= 0 && slot <= 8) return "hotbar";
        return "inv";
    }

    private static String shortItem(String id) {
        // Drops everything up to and including the first ':', so "minecraft:stone" gives "stone";
        // an id without a colon is returned unchanged.
        if (id == null) return "?";
        int c = id.indexOf(':');
        return c >= 0 ? id.substring(c + 1) : id;
    }

    /* ================= Pokémon ================= */

    public static JsonObject pokemonOf(net.minecraft.server.MinecraftServer server, UUID uuid, String knownName) {
        JsonObject root = new JsonObject();
        root.addProperty("source", "none");
        JsonArray party = new JsonArray();
        JsonArray pc = new JsonArray();

        // Sources are tried in order: live stores of an online player, the stores looked up by
        // UUID, then pokesync files; the first one that succeeds fills both arrays.
        class_3222 live = findOnline(server, uuid);
        if (live != null && fillPokemonLive(live, party, pc)) {
            root.addProperty("source", "live");
            root.addProperty("online", true);
        } else if (uuid != null && fillPokemonByUuid(server, uuid, party, pc)) {
            // Repli : stores Cobblemon par UUID
            root.addProperty("source", "store");
            // "online" stays true when the player is connected but the live read failed and the
            // by-UUID read succeeded.
            root.addProperty("online", live != null);
        } else {
            // Dernier repli : fichiers pokesync
            root.addProperty("online", live != null);
            // Reaching this branch with a null uuid throws, because resolve calls uuid.toString().
            Path d = POKE_DIR.resolve(uuid.toString());
            Path partyFile = d.resolve("party.dat");
            Path pcFile = d.resolve("pc.dat");
            boolean any = false;
            if (Files.isRegularFile(partyFile)) {
                // The party file is read up to 6 entries and the PC file up to 120, matching the
                // caps used for the live stores.
                parsePokemonSlots(readNbt(partyFile), party, 6);
                any = true;
            }
            if (Files.isRegularFile(pcFile)) {
                parsePokemonSlots(readNbt(pcFile), pc, 120);
                any = true;
            }
            // "source" stays "none" when neither pokesync file exists, even if player.json is
            // present.
            if (any) root.addProperty("source", "pokesync");
            Path pjson = d.resolve("player.json");
            if (Files.isRegularFile(pjson)) {
                try {
                    JsonObject p = JsonParser.parseString(Files.readString(pjson)).getAsJsonObject();
                    // "stats" receives the "advancementData" object, or null when player.json
                    // lacks it.
                    root.add("stats", p.getAsJsonObject("advancementData"));
                } catch (Throwable ignored) {
                }
            }
        }
        // Indicateur de store (party / pc)
        tagStore(party, "party");
        tagStore(pc, "pc");
        root.add("party", party);
        root.add("pc", pc);
        root.addProperty("partyCount", party.size());
        root.addProperty("pcCount", pc.size());
        root.addProperty("name", knownName == null ? "" : knownName);
        root.addProperty("uuid", uuid == null ? "" : uuid.toString());
        return root;
    }

    private static void tagStore(JsonArray arr, String store) {
        // Changes the entries in place; non-object entries are left untouched.
        for (int i = 0; i < arr.size(); i++) {
            try {
                if (arr.get(i).isJsonObject())
                    arr.get(i).getAsJsonObject().addProperty("store", store);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Lecture des stores Cobblemon .getParty(UUID, RegistryAccess)/.getPC(UUID, RegistryAccess)
     * par réflexion.
     */
    private static boolean fillPokemonByUuid(net.minecraft.server.MinecraftServer server, UUID uuid, JsonArray party, JsonArray pc) {
        // Needs the server's registry access, which is passed to getParty and getPC; their
        // parameter type is resolved by loading net.minecraft.class_5455 by name.
        if (server == null || uuid == null) return false;
        try {
            class_5455.class_6890 ra = server.method_30611();
            Class<?> cm = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object inst = cm.getField("INSTANCE").get(null);
            Object storage = cm.getMethod("getStorage").invoke(inst);
            Class<?> raCls = Class.forName("net.minecraft.class_5455");
            Object partyStore = storage.getClass().getMethod("getParty", UUID.class, raCls).invoke(storage, uuid, ra);
            Object pcStore = storage.getClass().getMethod("getPC", UUID.class, raCls).invoke(storage, uuid, ra);
            dumpStore(partyStore, party, 6);
            dumpStore(pcStore, pc, 120);
            // Returns true when the party store is non-null even if both arrays are empty, so an
            // empty store still counts as a found "store" source and the pokesync fallback is
            // skipped.
            return party.size() > 0 || pc.size() > 0 || partyStore != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Stores Cobblemon du joueur en ligne via getParty/getPC(class_3222) par réflexion. */
    private static boolean fillPokemonLive(class_3222 player, JsonArray party, JsonArray pc) {
        // Returns true whenever the reflective calls succeed, even with empty stores, so an online
        // player never reaches the file fallback through this path.
        try {
            Class<?> cm = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object inst = cm.getField("INSTANCE").get(null);
            Object storage = cm.getMethod("getStorage").invoke(inst);
            Object partyStore = storage.getClass().getMethod("getParty", class_3222.class).invoke(storage, player);
            Object pcStore = storage.getClass().getMethod("getPC", class_3222.class).invoke(storage, player);
            dumpStore(partyStore, party, 6);
            dumpStore(pcStore, pc, 120);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void dumpStore(Object store, JsonArray out, int max) {
        if (store == null) return;
        // stores ont souvent iterator
        try {
            // For an Iterable store, i counts only the entries that convert, so the slot is a
            // compact position: entries null, A, B give A slot 0 and B slot 1.
            if (store instanceof Iterable<?> it) {
                int i = 0;
                for (Object p : it) {
                    if (p == null) continue;
                    JsonObject j = pokemonJson(p, i);
                    if (j != null) {
                        out.add(j);
                        i++;
                        // Stops once max converted entries have been added.
                        if (i >= max) break;
                    }
                }
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Fallback through get(int) for 0 to max-1 keeps the real index as slot, so a gap at
            // index 2 leaves slot 2 absent.
            for (int i = 0; i < max; i++) {
                Object poke = null;
                try {
                    poke = store.getClass().getMethod("get", int.class).invoke(store, i);
                } catch (Throwable ignored) {
                }
                if (poke == null) continue;
                JsonObject j = pokemonJson(poke, i);
                if (j != null) out.add(j);
            }
        } catch (Throwable ignored) {
        }
    }

    private static JsonObject pokemonJson(Object pokemon, int slot) {
        // Each attribute is read in its own try, so a missing getter only drops or defaults that
        // field; the method returns null only when an error escapes the inner blocks.
        try {
            JsonObject o = new JsonObject();
            o.addProperty("slot", slot);
            try {
                Object uuid = pokemon.getClass().getMethod("getUuid").invoke(pokemon);
                if (uuid != null) o.addProperty("uuid", uuid.toString());
            } catch (Throwable ignored) {
            }
            String species = "";
            try {
                // The species name is replaced by its resourceIdentifier text when one is
                // available.
                Object sp = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
                species = String.valueOf(sp.getClass().getMethod("getName").invoke(sp));
                try {
                    Object rid = sp.getClass().getMethod("resourceIdentifier").invoke(sp);
                    if (rid != null) species = rid.toString();
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
                try {
                    // When species access fails, the text of the getSpecies result is used
                    // instead; if that also fails, species stays "".
                    species = String.valueOf(pokemon.getClass().getMethod("getSpecies").invoke(pokemon));
                } catch (Throwable ignored2) {
                }
            }
            o.addProperty("species", species);
            o.addProperty("label", shortSpecies(species));
            try {
                o.addProperty("level", ((Number) pokemon.getClass().getMethod("getLevel").invoke(pokemon)).intValue());
            } catch (Throwable t) {
                o.addProperty("level", 0);
            }
            try {
                o.addProperty("shiny", (Boolean) pokemon.getClass().getMethod("getShiny").invoke(pokemon));
            } catch (Throwable t) {
                o.addProperty("shiny", false);
            }
            try {
                Object nick = pokemon.getClass().getMethod("getNickname").invoke(pokemon);
                if (nick != null) o.addProperty("nickname", nick.toString());
            } catch (Throwable ignored) {
            }
            try {
                Object g = pokemon.getClass().getMethod("getGender").invoke(pokemon);
                o.addProperty("gender", g == null ? "?" : g.toString());
            } catch (Throwable ignored) {
            }
            try {
                Object ab = pokemon.getClass().getMethod("getAbility").invoke(pokemon);
                if (ab != null) {
                    try { o.addProperty("ability", String.valueOf(ab.getClass().getMethod("getName").invoke(ab))); }
                    catch (Throwable t) { o.addProperty("ability", ab.toString()); }
                }
            } catch (Throwable ignored) {
            }
            try {
                Object nat = pokemon.getClass().getMethod("getNature").invoke(pokemon);
                if (nat != null) {
                    try { o.addProperty("nature", String.valueOf(nat.getClass().getMethod("getName").invoke(nat))); }
                    catch (Throwable tn) {
                        try { Object nj = nat.getClass().getMethod("name").invoke(nat); o.addProperty("nature", nj == null ? nat.toString() : nj.toString()); }
                        catch (Throwable ignored) { o.addProperty("nature", nat.toString()); }
                    }
                }
            } catch (Throwable ignored) {
            }
            // heldItem — air exclu
            Object held = null;
            // The held item is read from heldItem() and then getHeldItem(); the text of its item()
            // is preferred over the held object's own text.
            try { held = pokemon.getClass().getMethod("heldItem").invoke(pokemon); } catch (Throwable ignored) {}
            if (held == null) {
                try { held = pokemon.getClass().getMethod("getHeldItem").invoke(pokemon); } catch (Throwable ignored) {}
            }
            if (held != null) {
                String hs = held.toString();
                try {
                    Object inner = held.getClass().getMethod("item").invoke(held);
                    if (inner != null) hs = inner.toString();
                } catch (Throwable ignored) {}
                // Air is filtered by the exact text "air" or any text containing ":air", ignoring
                // case.
                if (!hs.isEmpty() && !"air".equalsIgnoreCase(hs) && !hs.toLowerCase(Locale.ROOT).contains(":air")) {
                    o.addProperty("held", hs);
                }
            }
            return o;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Lit les clés SlotN, puis à défaut BoxN > SlotN. */
    private static void parsePokemonSlots(class_2487 root, JsonArray out, int maxSlots) {
        // Reads top-level SlotN compounds, scanning s from 0 up to max(maxSlots, 64) minus 1 and
        // stopping after maxSlots hits; with maxSlots 6, Slot0 to Slot63 are checked until six
        // entries are found, and each keeps s as its slot.
        if (root == null) return;
        int idx = 0;
        for (int s = 0; s < Math.max(maxSlots, 64) && idx < maxSlots; s++) {
            String k = "Slot" + s;
            if (root.method_10573(k, 10)) {
                class_2487 p = root.method_10562(k);
                JsonObject po = pokemonFromNbt(p, s);
                if (po != null) { out.add(po); idx++; }
            }
        }
        // Only when no top-level slot produced an entry are Box or box compounds searched for Slot
        // or slot children; their slot is a running counter and "box" records the key they came
        // from.
        if (idx == 0) {
            for (String k : root.method_10541()) {
                if (k.startsWith("Box") || k.startsWith("box")) {
                    class_2520 bv = root.method_10580(k);
                    if (!(bv instanceof class_2487)) continue;
                    class_2487 box = (class_2487) bv;
                    for (String bk : box.method_10541()) {
                        if (bk.startsWith("Slot") || bk.startsWith("slot")) {
                            class_2520 pv = box.method_10580(bk);
                            if (!(pv instanceof class_2487)) continue;
                            JsonObject po = pokemonFromNbt((class_2487) pv, idx);
                            // Returning at maxSlots also ends the outer box loop, so later boxes
                            // are not read.
                            if (po != null) { po.addProperty("box", k); out.add(po); idx++; if (idx >= maxSlots) return; }
                        }
                    }
                }
            }
        }
    }

    private static JsonObject pokemonFromNbt(class_2487 p, int slot) {
        // An entry without "Species" or "species" text gives null, which the caller skips without
        // counting.
        if (p == null) return null;
        String species = p.method_10558("Species");
        if (species.isEmpty()) species = p.method_10558("species");
        if (species.isEmpty()) return null;
        JsonObject o = new JsonObject();
        o.addProperty("slot", slot);
        o.addProperty("species", species);
        o.addProperty("label", shortSpecies(species));
        try {
            // The UUID is taken from a "UUID" or "uuid" string, or else rebuilt from the
            // "UUIDMost" and "UUIDLeast" longs with new UUID(most, least).
            if (p.method_10573("UUID", 8)) o.addProperty("uuid", p.method_10558("UUID"));
            else if (p.method_10573("uuid", 8)) o.addProperty("uuid", p.method_10558("uuid"));
            else if (p.method_10545("UUIDMost") && p.method_10545("UUIDLeast"))
                o.addProperty("uuid", new UUID(p.method_10537("UUIDMost"), p.method_10537("UUIDLeast")).toString());
        } catch (Throwable ignored) {}
        // A missing level defaults to 0, and "shiny" is true only when the key exists and reads as
        // true.
        o.addProperty("level", p.method_10545("Level") ? p.method_10550("Level")
                : (p.method_10545("level") ? p.method_10550("level") : 0));
        o.addProperty("shiny", p.method_10545("Shiny") && p.method_10577("Shiny"));
        if (p.method_10573("Nickname", 8)) o.addProperty("nickname", p.method_10558("Nickname"));
        if (p.method_10573("Gender", 8)) o.addProperty("gender", p.method_10558("Gender"));
        if (p.method_10573("AbilityName", 8)) o.addProperty("ability", p.method_10558("AbilityName"));
        else if (p.method_10573("Ability", 8)) o.addProperty("ability", p.method_10558("Ability"));
        if (p.method_10573("Nature", 8)) o.addProperty("nature", p.method_10558("Nature"));
        if (p.method_10573("HeldItem", 8)) {
            String held = p.method_10558("HeldItem");
            // The "HeldItem" key excludes minecraft:air; the "heldItem" key only excludes an empty
            // string.
            if (!held.isEmpty() && !"minecraft:air".equals(held)) o.addProperty("held", held);
        } else if (p.method_10573("heldItem", 8)) {
            String held = p.method_10558("heldItem");
            if (!held.isEmpty()) o.addProperty("held", held);
        }
        return o;
    }

    private static String shortSpecies(String s) {
        // Drops the namespace and capitalizes the first letter: "cobblemon:pikachu" gives
        // "Pikachu"; an empty remainder, as in "cobblemon:", returns the input unchanged.
        if (s == null || s.isEmpty()) return "?";
        int c = s.indexOf(':');
        String x = (c >= 0) ? s.substring(c + 1) : s;
        if (x.isEmpty()) return s;
        return Character.toUpperCase(x.charAt(0)) + x.substring(1);
    }

    private static class_2487 readNbt(Path p) {
        // Any read failure gives null, which parsePokemonSlots treats as nothing to read.
        try {
            return class_2507.method_30613(p, class_2505.method_53898());
        } catch (Throwable t) {
            return null;
        }
    }

    /* ================= Clés ================= */

    public static JsonObject keysOf(UUID uuid) {
        JsonObject out = new JsonObject();
        // Returns the object stored under the UUID string in keys.json, or an empty object when it
        // is missing, not an object, or the uuid is null.
        try {
            JsonObject keys = JsonStore.read("keys.json");
            if (!keys.has(uuid.toString()) || !keys.get(uuid.toString()).isJsonObject()) return out;
            return keys.getAsJsonObject(uuid.toString());
        } catch (Throwable ignored) {
            return out;
        }
    }

    /** Révoque une clé (ou toutes si type vide). */
    public static String revokeKey(UUID uuid, String type, int count) {
        if (uuid == null) return "UUID invalide.";
        // The type is trimmed and lower-cased, so it must match keys stored in lower case.
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        int[] removed = {0};
        // The lambda runs on the keys.json root inside JsonStore.update, and the one-element array
        // brings the removed count out of it.
        JsonStore.update("keys.json", root -> {
            if (!root.has(uuid.toString()) || !root.get(uuid.toString()).isJsonObject()) return;
            JsonObject k = root.getAsJsonObject(uuid.toString());
            if (t.isEmpty()) {
                // An empty type removes the player's whole entry and counts the number of key
                // types it held, not the summed amounts.
                removed[0] = k.size();
                root.remove(uuid.toString());
                return;
            }
            if (!k.has(t)) return;
            int cur = k.get(t).getAsInt();
            // Example: with 5 keys, count 2 leaves 3 and reports 2; count 0, 5 or more removes the
            // type and reports 5.
            if (count > 0 && count < cur) {
                k.addProperty(t, cur - count);
                removed[0] = count;
            } else {
                removed[0] = cur;
                k.remove(t);
            }
            // A player left with no key types loses their entry entirely.
            if (k.size() == 0) root.remove(uuid.toString());
            else root.add(uuid.toString(), k);
        });
        // Nothing removed, including an unknown UUID or type, gives the "Aucune clé" reply.
        if (removed[0] <= 0) return "Aucune clé « " + t + " » à révoquer.";
        return "Révoqué ×" + removed[0] + " clé(s) " + (t.isEmpty() ? "(toutes)" : t) + ".";
    }

    /* ================= Warps ================= */

    /** Warps du joueur via PWarps.list (les siens, sans filtre, tri récent). */
    public static JsonArray warpsOf(UUID uuid) {
        try {
            // The call arguments are fixed; any failure gives an empty array.
            return PWarps.list(uuid, "mine", "tous", "", "recent");
        } catch (Throwable t) {
            return new JsonArray();
        }
    }

    /** Liste globale des warps (pwarps). Pagination + filtre q. */
    public static void fillAllWarps(JsonObject out, int page, String q) {
        List<JsonObject> rows = new ArrayList<>();
        String qq = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        try {
            for (Map.Entry<String, JsonElement> e : PWarps.root().entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                // Each warp is deep-copied so that adding the "id" taken from the map key does not
                // change the data PWarps.root() returned.
                JsonObject w = e.getValue().getAsJsonObject().deepCopy();
                if (!w.has("id")) w.addProperty("id", e.getKey());
                if (!qq.isEmpty()) {
                    // The query is matched as a substring of name, owner name, owner, server,
                    // category, description and id joined by spaces.
                    String search = (str(w, "name") + " " + str(w, "ownerName") + " "
                            + str(w, "owner") + " " + str(w, "server") + " " + str(w, "cat")
                            + " " + str(w, "desc") + " " + str(w, "id")).toLowerCase(Locale.ROOT);
                    if (!search.contains(qq)) continue;
                }
                rows.add(w);
            }
        } catch (Throwable ignored) {}
        // Newest first; warps without "created" count as 0 and sort last.
        rows.sort(Comparator.comparingLong((JsonObject w) -> w.has("created") ? w.get("created").getAsLong() : 0L).reversed());
        pageSlice(out, rows, page);
    }

    /* ================= Live stats ================= */

    /**
     * Stats en direct (HP, XP, position, dimension, ping, gameMode, frozen, god, IP).
     */
    public static JsonObject liveStats(net.minecraft.server.MinecraftServer server, UUID uuid) {
        class_3222 p = findOnline(server, uuid);
        // Returns null for an offline player, so callers can tell offline from a player with
        // missing stats.
        if (p == null) return null;
        JsonObject o = new JsonObject();
        try {
            // Coordinates are rounded to one decimal: 12.345 becomes round(123.45) = 123, then
            // 12.3.
            o.addProperty("x", Math.round(p.method_23317() * 10) / 10.0);
            o.addProperty("y", Math.round(p.method_23318() * 10) / 10.0);
            o.addProperty("z", Math.round(p.method_23321() * 10) / 10.0);
        } catch (Throwable ignored) {}
        try {
            // The dimension is first taken from String.valueOf of the world's method_27983 result;
            // if that throws, from its method_29177 text, and finally "?".
            o.addProperty("dim", String.valueOf(p.method_37908().method_27983()));
        } catch (Throwable t) {
            try { o.addProperty("dim", p.method_37908().method_27983().method_29177().toString()); } catch (Throwable t2) { o.addProperty("dim", "?"); }
        }
        try { o.addProperty("world", MenuMod.WORLD == null ? "?" : MenuMod.WORLD); } catch (Throwable ignored) {}
        try {
            o.addProperty("health", Math.round(p.method_6032() * 10.0) / 10.0);
            o.addProperty("maxHealth", Math.round(p.method_6063() * 10.0) / 10.0);
        } catch (Throwable ignored) {}
        try {
            o.addProperty("food", p.method_7344().method_7586());
            o.addProperty("saturation", Math.round(p.method_7344().method_7589() * 10.0) / 10.0);
        } catch (Throwable ignored) {}
        try {
            o.addProperty("xpLevel", p.field_7520);
            // XP progress keeps three decimals, e.g. 0.45678 becomes 0.457.
            o.addProperty("xpProgress", Math.round(p.field_7510 * 1000.0) / 1000.0);
            o.addProperty("xpTotal", p.field_7495);
        } catch (Throwable ignored) {}
        try {
            o.addProperty("gamemode", p.field_13974.method_14257().method_8381());
        } catch (Throwable ignored) {}
        try {
            // Ping : champs privés candidats de la connexion réseau (field_13987)
            class_3244 conn = p.field_13987;
            if (conn != null) {
                // Candidate fields are tried in order and the first value between 1 and 9999 is
                // reported as "ping"; if none qualifies, "ping" is left out.
                for (String f : new String[]{"field_14139", "field_14138", "field_14116"}) {
                    try {
                        java.lang.reflect.Field fd = conn.getClass().getDeclaredField(f);
                        fd.setAccessible(true);
                        int ping = fd.getInt(conn);
                        if (ping > 0 && ping < 10000) { o.addProperty("ping", ping); break; }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        try {
            // "frozen" and "god" share one try, so a failure reading god still leaves frozen set.
            o.addProperty("frozen", AdminActions.isFrozen(uuid));
            o.addProperty("god", p.method_31549().field_7478);
        } catch (Throwable ignored) {}
        try {
            o.addProperty("ipRaw", p.method_14209());
        } catch (Throwable ignored) {}
        return o;
    }

    /* ================= Profil méta (afkSeconds / warpLimit / homes / rôle) ================= */

    public static JsonObject profileMeta(UUID uuid, String knownName) {
        // Layers several sources: the points file, live Economy values, the player's guild
        // membership, then the profile store; each layer has its own try, so a failure only drops
        // its fields.
        JsonObject out = new JsonObject();
        // Points file (rôle Skill, AFK accumulé, niveau, coins actuels)
        try {
            JsonObject root = JsonParser.parseString(Files.readString(
                    Path.of("/home/cobblemon/shared/telsavel-points.json"))).getAsJsonObject();
            if (root.has("players") && root.get("players").isJsonObject()) {
                JsonObject players = root.getAsJsonObject("players");
                if (players.has(uuid.toString()) && players.get(uuid.toString()).isJsonObject()) {
                    JsonObject pointsEntry = players.getAsJsonObject(uuid.toString());
                    if (pointsEntry.has("coins")) out.addProperty("pointsCoins", pointsEntry.get("coins").getAsLong());
                    if (pointsEntry.has("xp")) out.addProperty("skillXp", pointsEntry.get("xp").getAsLong());
                    if (pointsEntry.has("level")) out.addProperty("skillLevel", pointsEntry.get("level").getAsInt());
                    if (pointsEntry.has("afkSeconds")) out.addProperty("afkSeconds", pointsEntry.get("afkSeconds").getAsLong());
                    if (pointsEntry.has("afk")) {
                        out.addProperty("afkSessions", pointsEntry.get("afk").getAsLong());
                        // "moon" is first set from the file's "afk" value and later overwritten by
                        // Economy.moon when that call succeeds.
                        out.addProperty("moon", pointsEntry.get("afk").getAsLong());
                    }
                    if (pointsEntry.has("skill")) out.addProperty("skillPoints", pointsEntry.get("skill").getAsLong());
                }
            }
        } catch (Throwable ignored) {}
        // Économie en direct — écrase les valeurs du fichier si disponible
        try {
            // If Economy.moon throws, neither of the two following values is set, and the points
            // file values stay in place.
            out.addProperty("moon", Economy.moon(uuid));
            out.addProperty("skillPoints", Economy.skill(uuid));
            out.addProperty("pointsCoins", Economy.coins(uuid));
        } catch (Throwable ignored) {}
        // Guilde + lastSeen membre
        try {
            JsonObject g = guildOfPlayer(uuid, knownName);
            if (g != null && g.has("members") && g.get("members").isJsonArray()) {
                for (JsonElement me : g.getAsJsonArray("members")) {
                    if (!me.isJsonObject()) continue;
                    JsonObject m = me.getAsJsonObject();
                    // A member matches by UUID or, when a name is known, by name ignoring case;
                    // the loop stops at the first match.
                    if (!uuid.toString().equalsIgnoreCase(str(m, "uuid")) &&
                            (knownName == null || !knownName.equalsIgnoreCase(str(m, "name")))) continue;
                    out.addProperty("guildRank", str(m, "rank"));
                    if (m.has("rankLevel")) out.addProperty("guildRankLevel", m.get("rankLevel").getAsInt());
                    if (m.has("joined")) out.addProperty("guildJoined", m.get("joined").getAsLong());
                    // "lastSeen" is copied only when the guild member JSON carries it.
                    if (m.has("lastSeen")) {
                        out.addProperty("guildLastSeen", m.get("lastSeen").getAsLong());
                        out.addProperty("lastSeen", m.get("lastSeen").getAsLong());
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {}
        // Profil : badges et limites warps/homes
        try {
            // Badges and limits are copied only when present in the profile object.
            JsonObject pp = Profiles.get(uuid);
            if (pp.has("badges")) out.addProperty("badges", pp.get("badges").getAsInt());
            if (pp.has("warpLimit")) out.addProperty("warpLimit", pp.get("warpLimit").getAsInt());
            if (pp.has("homeLimit")) out.addProperty("homeLimit", pp.get("homeLimit").getAsInt());
        } catch (Throwable ignored) {}
        return out;
    }

    /* ================= Commun ================= */

    public static class_3222 findOnline(net.minecraft.server.MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return null;
        try {
            // Linear scan of the server's player list for the matching UUID; a null server or uuid
            // gives null without scanning.
            for (class_3222 p : server.method_3760().method_14571())
                if (uuid.equals(p.method_5667())) return p;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void pageSlice(JsonObject out, List<JsonObject> rows, int page) {
        // 25 rows per page with negative pages treated as 0; example: 60 rows and page 2 give rows
        // 50 to 59, total 60 and pages (60 + 24) / 25 = 3.
        int per = 25;
        int total = rows.size();
        int p = Math.max(0, page);
        int from = p * per;
        int to = Math.min(total, from + per);
        JsonArray arr = new JsonArray();
        // A page past the end yields an empty "rows" array but the same total and page count.
        if (from < total) for (int i = from; i < to; i++) arr.add(rows.get(i));
        out.add("rows", arr);
        out.addProperty("total", total);
        // An empty list still reports one page.
        out.addProperty("pages", Math.max(1, (total + per - 1) / per));
    }

    private static String str(JsonObject o, String k) {
        // A missing key, JSON null or null object gives ""; a non-primitive value makes
        // getAsString throw, and its JSON text is returned instead.
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        try {
            return o.get(k).getAsString();
        } catch (Exception e) {
            return String.valueOf(o.get(k));
        }
    }
}
