/*
 * Runs teleport requests between servers through two shared JSON stores keyed by player UUID:
 * pending requests keyed by the target, and scheduled moves keyed by the player who must travel. A
 * request command resolves the typed name first among this server's players, then among the
 * per-world player lists. It stores the requester's identity, server, dimension and position under
 * the target's key. Each server tick must expire stale entries, then announce new requests once to
 * local targets, then run moves addressed to local players. Accept and deny consume the request;
 * accept either moves a local traveler at once through moveTraveler or leaves a move for another
 * server to pick up.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Cross-server /tpa et /tpahere.
 *
 * Mécanique :
 *  - /tpa <joueur> : le demandeur crée une demande destinée à la cible, qui peut
 *    être sur un autre serveur. La demande est stockée dans tpa_requests.json.
 *  - /tpaccept, /tpdeny : la cible lit la demande et prend une décision.
 *  - Cas lointain : chaque serveur lit tpa_actions.json au tick et exécute
 *    les actions destinées aux joueurs qui s'y trouvent, avec transfert vers
 *    le serveur cible si nécessaire (Net.connect).
 *
 * /tpa <pseudo> résout d'abord les joueurs locaux, puis les listes
 * <monde>-players.json du dossier partagé.
 */
public final class CrossTpa {

    /**
     * Requests are stored under the target's UUID, so a second request to the same target replaces
     * the first instead of queuing behind it.
     */
    private static final String REQ_FILE = "tpa_requests.json";
    /**
     * Actions are stored under the traveler's UUID, so a newer move for the same player overwrites
     * an older one.
     */
    private static final String ACT_FILE = "tpa_actions.json";
    /**
     * One lifetime shared by requests and actions: an entry whose "at" is more than 60,000 ms old
     * counts as expired wherever it is checked, e.g. at=1,000 and now=61,001 gives 61,001 - 1,000
     * = 60,001 > 60,000.
     */
    private static final long   TTL_MS   = 60_000L;

    /**
     * Directory holding the per-world player lists that listAllPlayers reads.
     */
    private static final Path POP_DIR =
            Paths.get("/home/cobblemon/shared/pop");
    /**
     * The array order is the search order: findPlayer returns the first name match, so a name
     * present in two lists resolves to the world listed earlier here.
     */
    private static final String[] WORLDS = {"ressource3", "spawn", "ressource1", "ressource2"};

    private CrossTpa() {}

    /** Enregistre les commandes /tpa, /tpahere, /tpaccept, /tpdeny. */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /tpa <player>
        dispatcher.register(class_2170.method_9247("tpa")
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .suggests(CrossTpa::suggestPlayers)
                        .executes(ctx -> request(ctx, "tpa"))));
        // /tpahere <player>
        dispatcher.register(class_2170.method_9247("tpahere")
                .then(class_2170.method_9244("player", StringArgumentType.word())
                        .suggests(CrossTpa::suggestPlayers)
                        .executes(ctx -> request(ctx, "tpahere"))));
        // /tpaccept /tpdeny
        dispatcher.register(class_2170.method_9247("tpaccept").executes(CrossTpa::accept));
        // Neither command takes an argument: both act on the single pending request stored under
        // the caller's own UUID.
        dispatcher.register(class_2170.method_9247("tpdeny").executes(CrossTpa::deny));
    }

    /** Expire les entrées, notifie les demandes en attente et applique les actions pour les joueurs locaux. */
    public static void tick(MinecraftServer server) {
        // Expiry runs first so the two passes below mostly see live entries; both still recheck
        // age themselves because they read the files again.
        expireOld();
        notifyPending(server);
        processActions(server);
    }

    /** Suggestions de pseudos (tous les mondes — cross-server). */
    private static CompletableFuture<Suggestions> suggestPlayers(
            CommandContext<class_2168> ctx, SuggestionsBuilder b) {
        // The prefix stays empty if reading it fails, and an empty prefix lets every known name
        // through the filter below.
        String prefix = "";
        try { prefix = b.getRemaining().toLowerCase(Locale.ROOT); } catch (Throwable ignored) {}

        // Names come only from the shared lists, not from this server's live player list, and a
        // name present in several lists is suggested once per list.
        for (LocatedPlayer lp : listAllPlayers()) {
            if (!prefix.isEmpty() && !lp.name.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            b.suggest(lp.name);
        }
        return b.buildFuture();
    }

    /** Demande de TP — invoquée par /tpa ou /tpahere. */
    private static int request(CommandContext<class_2168> ctx, String type) {
        class_3222 from;
        // A source without a player makes the lookup throw, and the command then returns 0 without
        // any message.
        try { from = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        String target = StringArgumentType.getString(ctx, "player");
        if (target == null || target.isBlank()) {
            NotifyBridge.send(from, "WARN", "TPA", "Joueur invalide.");
            return 0;
        }
        // Only the typed name is compared, case-insensitively, with the caller's own name; the
        // UUID is not checked.
        if (target.equalsIgnoreCase(from.method_5820())) {
            NotifyBridge.send(from, "WARN", "TPA", "Tu ne peux pas te téléporter à toi-même.");
            return 0;
        }

        // Résolution de la cible — d'abord local, sinon via les listes partagées
        LocatedPlayer located = findPlayer(target);
        // A name found neither locally nor in any shared list ends the command before anything is
        // written.
        if (located == null) {
            NotifyBridge.send(from, "WARN", "TPA", "Joueur introuvable : " + target);
            return 0;
        }

        // The "unknown" fallback keeps the field non-null; accept later compares it with its own
        // server name like any other value.
        String fromServer = MenuMod.WORLD == null ? "unknown" : MenuMod.WORLD;
        JsonObject req = new JsonObject();
        req.addProperty("fromUuid",   from.method_5667().toString());
        req.addProperty("fromName",   from.method_5820());
        req.addProperty("fromServer", fromServer);
        req.addProperty("type",       type);
        // Milliseconds timestamp that accept, notifyPending and expireOld compare against TTL_MS.
        req.addProperty("at",         System.currentTimeMillis());
        // Starts false so the target's server announces the request exactly once in notifyPending,
        // which then flips it.
        req.addProperty("notified",   false);
        // Position du demandeur (au moment de la demande, utilisée par tpahere)
        req.addProperty("fromDim",    dimOf(from));
        // Requester position as of the request; tpahere uses it when the requester is not online
        // on the accepting server at accept time.
        req.addProperty("x",          from.method_23317());
        req.addProperty("y",          from.method_23318());
        req.addProperty("z",          from.method_23321());
        req.addProperty("yaw",        from.method_36454());
        req.addProperty("pitch",      from.method_36455());

        // Written under the target's UUID, replacing any earlier pending request to that target
        // from anyone.
        JsonStore.update(REQ_FILE, o -> o.add(located.uuid.toString(), req));

        if ("tpahere".equals(type)) {
            NotifyBridge.send(from, "SUCCESS", "TPA",
                    "Demande envoyée à " + located.name + " (venir ici).");
        } else {
            NotifyBridge.send(from, "SUCCESS", "TPA",
                    "Demande envoyée à " + located.name + ".");
        }
        return 1;
    }

    /** Acceptation — invoquée par /tpaccept. */
    private static int accept(CommandContext<class_2168> ctx) {
        class_3222 target;
        try { target = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        String tKey = target.method_5667().toString();
        // Read-only snapshot; every removal below goes through JsonStore.update instead of editing
        // this object.
        JsonObject pending = JsonStore.read(REQ_FILE);
        if (!pending.has(tKey) || !pending.get(tKey).isJsonObject()) {
            NotifyBridge.send(target, "WARN", "TPA", "Aucune demande en attente.");
            return 0;
        }
        JsonObject req = pending.getAsJsonObject(tKey);
        // A missing "at" counts as 0, so such a request always fails the age check below.
        long at = req.has("at") ? req.get("at").getAsLong() : 0L;
        // Example: accepting 75 s after the request gives 75,000 > 60,000, so the request is
        // removed and reported as expired.
        if (System.currentTimeMillis() - at > TTL_MS) {
            JsonStore.update(REQ_FILE, o -> o.remove(tKey));
            NotifyBridge.send(target, "WARN", "TPA", "Demande expirée.");
            return 0;
        }

        String type       = req.has("type")       ? req.get("type").getAsString()     : "tpa";
        String fromUuidS  = req.has("fromUuid")   ? req.get("fromUuid").getAsString() : "";
        String fromName   = req.has("fromName")   ? req.get("fromName").getAsString() : "?";
        String fromServer = req.has("fromServer") ? req.get("fromServer").getAsString() : "";
        UUID fromUuid;
        // A missing or malformed requester UUID makes the request unusable, so it is dropped
        // rather than left to block the target.
        try { fromUuid = UUID.fromString(fromUuidS); }
        catch (Exception e) {
            JsonStore.update(REQ_FILE, o -> o.remove(tKey));
            NotifyBridge.send(target, "WARN", "TPA", "Demande invalide.");
            return 0;
        }

        // Effacer la demande de toute façon
        JsonStore.update(REQ_FILE, o -> o.remove(tKey));

        // Snapshot of the accepting player's location: the destination for tpa, and the fallback
        // for any position field missing from a tpahere request.
        String thisServer = MenuMod.WORLD == null ? "unknown" : MenuMod.WORLD;
        String thisDim    = dimOf(target);
        double tx = target.method_23317(), ty = target.method_23318(), tz = target.method_23321();
        float  tyaw = target.method_36454(), tpitch = target.method_36455();

        if ("tpahere".equals(type)) {
            // /tpahere : la CIBLE (= moi) se téléporte vers le DEMANDEUR.
            String demSrv   = fromServer;
            // Each missing stored field falls back to the accepting player's own value, and a
            // missing dimension falls back to overworld.
            String demDim   = req.has("fromDim") ? req.get("fromDim").getAsString() : "overworld";
            double dx       = req.has("x")      ? req.get("x").getAsDouble()       : tx;
            double dy       = req.has("y")      ? req.get("y").getAsDouble()       : ty;
            double dz       = req.has("z")      ? req.get("z").getAsDouble()       : tz;
            float  dyaw     = req.has("yaw")    ? req.get("yaw").getAsFloat()      : tyaw;
            float  dpitch   = req.has("pitch")  ? req.get("pitch").getAsFloat()    : tpitch;

            // Si le demandeur est sur ce serveur, prendre sa position actuelle
            class_3222 demOnline = findLocal(target.method_5682(), fromUuid);
            // When the requester is online here, their current position replaces the one stored at
            // request time, and the destination server becomes this one.
            if (demOnline != null) {
                demSrv   = thisServer;
                demDim   = dimOf(demOnline);
                dx       = demOnline.method_23317();
                dy       = demOnline.method_23318();
                dz       = demOnline.method_23321();
                dyaw     = demOnline.method_36454();
                dpitch   = demOnline.method_36455();
            }
            // Me téléporter vers le demandeur (éventuellement sur un autre serveur)
            moveTraveler(target, demSrv, demDim, dx, dy, dz, dyaw, dpitch);
            NotifyBridge.send(target,    "SUCCESS", "TPA",
                    "Téléportation vers " + fromName + "…");
            // The requester is addressed by UUID because they may not be a player object on this
            // server.
            NotifyBridge.send(fromUuid,  "SUCCESS", "TPA",
                    target.method_5820() + " a accepté (vient vers toi).");
        } else {
            // /tpa : le DEMANDEUR se téléporte vers la CIBLE (= moi).
            class_3222 demOnline = findLocal(target.method_5682(), fromUuid);
            // The requester is moved directly only if online here; otherwise writeAction leaves a
            // move that processActions runs on whichever server sees them online.
            if (demOnline != null) {
                // Demandeur ici — téléporter directement
                moveTraveler(demOnline, thisServer, thisDim, tx, ty, tz, tyaw, tpitch);
            } else {
                // Demandeur ailleurs — programmer un déplacement dans tpa_actions.json
                writeAction(fromUuid, thisServer, thisDim, tx, ty, tz, tyaw, tpitch);
            }
            NotifyBridge.send(target,   "SUCCESS", "TPA",
                    "Demande de " + fromName + " acceptée.");
            NotifyBridge.send(fromUuid, "SUCCESS", "TPA",
                    target.method_5820() + " a accepté ta demande.");
        }
        // Reached on both branches once the request has been consumed and the move started or
        // scheduled.
        return 1;
    }

    /** Refus. */
    private static int deny(CommandContext<class_2168> ctx) {
        class_3222 target;
        try { target = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        String tKey = target.method_5667().toString();
        JsonObject pending = JsonStore.read(REQ_FILE);
        // Same lookup as accept, but deny does not check the age, so a request not yet removed by
        // expireOld can still be refused.
        if (!pending.has(tKey) || !pending.get(tKey).isJsonObject()) {
            NotifyBridge.send(target, "WARN", "TPA", "Aucune demande en attente.");
            return 0;
        }
        JsonObject req = pending.getAsJsonObject(tKey);
        String fromUuidS = req.has("fromUuid") ? req.get("fromUuid").getAsString() : "";
        String fromName  = req.has("fromName") ? req.get("fromName").getAsString() : "?";
        // The request is removed before the messages are sent, so it stays consumed even if a
        // notification fails.
        JsonStore.update(REQ_FILE, o -> o.remove(tKey));
        NotifyBridge.send(target, "INFO", "TPA",
                "Demande de " + fromName + " refusée.");
        // A malformed requester UUID throws here and only the requester's message is skipped.
        try {
            NotifyBridge.send(UUID.fromString(fromUuidS),
                    "WARN", "TPA",
                    target.method_5820() + " a refusé ta demande.");
        } catch (Throwable ignored) {}
        return 1;
    }

    /** Notifie une fois les cibles locales des demandes pas encore notifiées. */
    private static void notifyPending(MinecraftServer server) {
        // Only requests whose target is online on this server are looked at, so each request is
        // announced by the target's server.
        JsonObject pending = JsonStore.read(REQ_FILE);
        long now = System.currentTimeMillis();
        List<String> notifiedKeys = new ArrayList<>();
        for (class_3222 p : server.method_3760().method_14571()) {
            String key = p.method_5667().toString();
            if (!pending.has(key) || !pending.get(key).isJsonObject()) continue;
            JsonObject req = pending.getAsJsonObject(key);
            long at = req.has("at") ? req.get("at").getAsLong() : 0L;
            // Expired requests are skipped here but left in place for expireOld to remove.
            if (now - at > TTL_MS) continue;
            if (req.has("notified") && req.get("notified").getAsBoolean()) continue;
            String from = req.has("fromName") ? req.get("fromName").getAsString() : "?";
            String type = req.has("type")     ? req.get("type").getAsString()     : "tpa";
            String body = "tpahere".equals(type) ? from + " veut que tu viennes. /tpaccept ou /tpdeny"
                    : from + " veut se téléporter. /tpaccept ou /tpdeny";
            NotifyBridge.send(p, "INFO", "TPA", body);
            // Keys are gathered and flagged in one update after the loop instead of one write per
            // player.
            notifiedKeys.add(key);
        }
        if (!notifiedKeys.isEmpty()) {
            JsonStore.update(REQ_FILE, o -> {
                for (String k : notifiedKeys) {
                    // The flag is set only if the key still holds an object when the update runs.
                    if (o.has(k) && o.get(k).isJsonObject()) {
                        o.getAsJsonObject(k).addProperty("notified", true);
                    }
                }
            });
        }
    }

    /** Traite les actions arrivées pour les joueurs présents sur CE serveur. */
    private static void processActions(MinecraftServer server) {
        // Only actions whose key matches a player online here are run; the rest stay for other
        // servers.
        JsonObject actions = JsonStore.read(ACT_FILE);
        long now = System.currentTimeMillis();
        List<String> consumed = new ArrayList<>();
        for (class_3222 p : server.method_3760().method_14571()) {
            String key = p.method_5667().toString();
            if (!actions.has(key) || !actions.get(key).isJsonObject()) continue;
            JsonObject act = actions.getAsJsonObject(key);
            long at = act.has("at") ? act.get("at").getAsLong() : 0L;
            // Stale actions are consumed without moving the player.
            if (now - at > TTL_MS) { consumed.add(key); continue; }
            String toServer = act.has("toServer") ? act.get("toServer").getAsString() : "";
            String dim      = act.has("dim")      ? act.get("dim").getAsString()      : "overworld";
            double x        = act.has("x")        ? act.get("x").getAsDouble()        : p.method_23317();
            double y        = act.has("y")        ? act.get("y").getAsDouble()        : p.method_23318();
            double z        = act.has("z")        ? act.get("z").getAsDouble()        : p.method_23321();
            float  yaw      = act.has("yaw")      ? act.get("yaw").getAsFloat()       : p.method_36454();
            float  pitch    = act.has("pitch")    ? act.get("pitch").getAsFloat()     : p.method_36455();
            // Recorded before the move so the batched removal below deletes it and the action is
            // not repeated on the next tick.
            consumed.add(key);
            moveTraveler(p, toServer, dim, x, y, z, yaw, pitch);
        }
        if (!consumed.isEmpty()) {
            // One update removes every consumed key, both the run and the expired ones.
            JsonStore.update(ACT_FILE, o -> { for (String k : consumed) o.remove(k); });
        }
    }

    // --- Helpers ---

    /** Pose un PendingTp pour le voyageur — si même serveur, applyOnJoin immédiat ;
     *  sinon, transfert via Net.connect. */
    private static void moveTraveler(class_3222 p, String toServer, String dim,
                                     double x, double y, double z, float yaw, float pitch) {
        // Same "unknown" fallback as request and accept, so names compare consistently on this
        // server.
        String thisServer = MenuMod.WORLD == null ? "unknown" : MenuMod.WORLD;
        // A null or empty target server means this server; processActions passes "" when an action
        // has no toServer field.
        if (toServer == null || toServer.isEmpty()) toServer = thisServer;
        // The destination is recorded before either branch, so the local path and the transfer
        // path both start from the same stored entry.
        PendingTp.set(p.method_5667(), toServer, dim, x, y, z, yaw, pitch);
        if (toServer.equals(thisServer)) {
            // Same server: the stored destination is applied at once through the join path instead
            // of waiting for a reconnect.
            PendingTp.applyOnJoin(p, thisServer);
        } else {
            // Other server: the player is sent there, with the PendingTp entry already written.
            Net.connect(p, toServer);
        }
    }

    /** Programme une action pour un joueur potentiellement présent sur un autre serveur. */
    private static void writeAction(UUID uuid, String toServer, String dim,
                                    double x, double y, double z, float yaw, float pitch) {
        // Field names match what processActions reads, and a null dimension is stored as
        // overworld.
        JsonObject act = new JsonObject();
        act.addProperty("toServer", toServer);
        act.addProperty("dim",      dim == null ? "overworld" : dim);
        act.addProperty("x",        x);
        act.addProperty("y",        y);
        act.addProperty("z",        z);
        act.addProperty("yaw",      yaw);
        act.addProperty("pitch",    pitch);
        // Timestamp for the shared TTL; processActions drops the action unused if no server runs
        // it within 60 s.
        act.addProperty("at",       System.currentTimeMillis());
        act.addProperty("kind",     "go");
        JsonStore.update(ACT_FILE, o -> o.add(uuid.toString(), act));
    }

    /** Supprime les demandes/actions expirées ou invalides. */
    private static void expireOld() {
        // One timestamp is used for both files so requests and actions expire against the same
        // instant.
        long now = System.currentTimeMillis();
        JsonStore.update(REQ_FILE, o -> {
            List<String> rm = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                try {
                    // Non-object entries are removed, and so are entries whose "at" cannot be read
                    // as a long; a missing "at" counts as 0 and is always older than the TTL.
                    if (!e.getValue().isJsonObject()) { rm.add(e.getKey()); continue; }
                    long at = e.getValue().getAsJsonObject().has("at") ? e.getValue().getAsJsonObject().get("at").getAsLong() : 0L;
                    if (now - at > TTL_MS) rm.add(e.getKey());
                } catch (Throwable ignored) { rm.add(e.getKey()); }
            }
            // Keys are collected first and removed after the loop so the entry set is not changed
            // while it is being iterated.
            for (String k : rm) o.remove(k);
        });
        // Same rules for scheduled moves: non-object, unreadable or expired entries are removed.
        JsonStore.update(ACT_FILE, o -> {
            List<String> rm = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                try {
                    if (!e.getValue().isJsonObject()) { rm.add(e.getKey()); continue; }
                    long at = e.getValue().getAsJsonObject().has("at") ? e.getValue().getAsJsonObject().get("at").getAsLong() : 0L;
                    if (now - at > TTL_MS) rm.add(e.getKey());
                } catch (Throwable ignored) { rm.add(e.getKey()); }
            }
            for (String k : rm) o.remove(k);
        });
    }

    /** Détermine la dimension ("overworld", "nether", "end") via la clé du monde du joueur. */
    static String dimOf(class_3222 p) {
        // The first key lookup returns only for nether or end; any other key, or a failure, falls
        // through to the second lookup, which settles on overworld.
        try {
            String id = String.valueOf(p.method_51469().method_27983()).toLowerCase(Locale.ROOT);
            // Substring test, checked before "end": any key text containing "nether" maps to
            // nether, and any other containing "end" maps to end.
            if (id.contains("nether")) return "nether";
            if (id.contains("end"))    return "end";
        } catch (Throwable ignored) {}
        try {
            String id = String.valueOf(p.method_37908().method_27983()).toLowerCase(Locale.ROOT);
            if (id.contains("nether")) return "nether";
            if (id.contains("end"))    return "end";
            return "overworld";
        } catch (Throwable ignored) {}
        return "overworld";
    }

    /** Joueur en ligne par UUID, ou null. */
    private static class_3222 findLocal(MinecraftServer server, UUID uuid) {
        // A null server or UUID gives null instead of an exception, which accept then treats as
        // the requester not being online here.
        if (server == null || uuid == null) return null;
        // Direct UUID lookup; if it throws, a linear scan of the online list below gives the same
        // result.
        try { return server.method_3760().method_14602(uuid); }
        catch (Throwable t) {
            for (class_3222 p : server.method_3760().method_14571()) {
                if (uuid.equals(p.method_5667())) return p;
            }
            return null;
        }
    }

    /** Résout un pseudo (local d'abord, sinon global). */
    private static LocatedPlayer findPlayer(String name) {
        // A null or blank name returns null before any list is read.
        if (name == null || name.isBlank()) return null;
        // Local d'abord
        MinecraftServer srv = MenuMod.SERVER;
        // With no server reference set, only the shared lists are searched.
        if (srv != null) {
            for (class_3222 p : srv.method_3760().method_14571()) {
                if (name.equalsIgnoreCase(p.method_5820())) {
                    // A local match is tagged with this server's world name, which may be null.
                    return new LocatedPlayer(p.method_5667(), p.method_5820(), MenuMod.WORLD);
                }
            }
        }
        // Sinon, listes partagées de tous les mondes
        for (LocatedPlayer lp : listAllPlayers()) {
            // First case-insensitive match in WORLDS order wins.
            if (name.equalsIgnoreCase(lp.name)) return lp;
        }
        return null;
    }

    /** Liste globale des joueurs, lue depuis les fichiers <monde>-players.json. */
    private static List<LocatedPlayer> listAllPlayers() {
        // Each file must hold an object whose array "p" contains objects with a name "n" and a
        // UUID string "u"; the result is empty when no file yields any entry.
        List<LocatedPlayer> out = new ArrayList<>();
        for (String w : WORLDS) {
            try {
                Path f = POP_DIR.resolve(w + "-players.json");
                // A missing list is skipped without stopping the other worlds.
                if (!Files.isRegularFile(f)) continue;
                JsonObject root = JsonParser.parseString(
                        new String(Files.readAllBytes(f),
                                StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray arr = root.has("p") ? root.getAsJsonArray("p") : null;
                if (arr == null) continue;
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String n = o.has("n") ? o.get("n").getAsString() : "";
                    String u = o.has("u") ? o.get("u").getAsString() : "";
                    // Entries missing either field are skipped, and a malformed UUID drops only
                    // that entry.
                    if (n.isEmpty() || u.isEmpty()) continue;
                    try {
                        out.add(new LocatedPlayer(UUID.fromString(u), n, w));
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Lookup result pairing a UUID (the request key), the matched name (echoed in messages) and
     * the world whose list it came from.
     */
    private static final class LocatedPlayer {
        final UUID uuid; final String name; final String world;
        LocatedPlayer(UUID u, String n, String w) { this.uuid = u; this.name = n; this.world = w; }
    }
}
