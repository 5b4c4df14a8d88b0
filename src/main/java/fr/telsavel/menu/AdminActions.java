/*
 * Routes staff panel commands that arrive as split string fields, with the verb in field 0. handle
 * applies the MODO gate to every command. It answers the view requests (ADM_TAB and the three
 * ADMIN sub-views) by sending an AdminApi payload through Net.send, and hands each ADM_ verb to
 * write without its prefix. write adds a gate for each verb, resolves the target, runs the callee,
 * and sends back the callee's answer as a notice. It then writes an audit line unless Sanctions
 * logs that verb itself or the answer reads as a refusal. The FROZEN map is shared: write adds and
 * removes pins, and tick and isFrozen read it.
 */
package fr.telsavel.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Staff panel actions (ADMIN and ADM_* strings from the admin page and the site queue). The gate
 * is checked here for every action, because WebAdminOps may hand over a GUIDE. Views go back
 * through Net.send; a write answers with a notice, and the page asks for its view again.
 */
public final class AdminActions {
    /** Frozen players, with where they were frozen. */
    private static final Map<UUID, Pin> FROZEN = new ConcurrentHashMap<>();
    /** Verbs whose callee (Sanctions) writes its own audit line. */
    private static final Set<String> SELF_LOGGED = Set.of("WARN", "MUTE", "UNMUTE", "KICK", "BAN", "UNBAN");
    /**
     * Both answers also match REFUSED ("introuvable", "joueur hors-ligne"), so an unresolved or
     * offline target never produces an audit line.
     */
    private static final String NF = "Joueur introuvable.", OFF = "Joueur hors-ligne.";
    /** Answers that refuse a write (the checks and failures of the callees); a write queued offline or a state it reports is carried out. */
    private static final Pattern REFUSED = Pattern.compile("(?iu)introuvable|invalide|manquant|requis|vide\\.|trop court|inconnu"
            + "|indisponible|échec|impossible|refusée|insuffisant|déjà|plein|illisible|erreur|pas autorisé|ce n'est pas"
            + "|joueur hors-ligne|ne sont plus|expirée|niveau max|^(rien |aucun |tu |utilise |rétrograde |inclus |hors-ligne|ticket fermé)");

    /**
     * Yaw and pitch are stored with the position, so tick restores the facing too. The pin is
     * taken once, at freeze time.
     */
    private record Pin(class_5321<class_1937> world, double x, double y, double z, float yaw, float pitch) {}

    private AdminActions() {}

    /**
     * A null UUID is reported as not frozen before reaching the map, because ConcurrentHashMap
     * rejects null keys.
     */
    public static boolean isFrozen(UUID uuid) {
        return uuid != null && FROZEN.containsKey(uuid);
    }

    /** Puts every online frozen player who moved back on their pin; called on each server tick. */
    public static void tick(MinecraftServer server) {
        // Iterating a ConcurrentHashMap tolerates write adding or removing pins at the same time.
        // A player who is not found keeps their pin and is put back on it on the first tick after
        // they are found again.
        FROZEN.forEach((id, pin) -> {
            class_3222 p = server.method_3760().method_14602(id);
            // Exact double comparison: any change of position, or being in a different world,
            // triggers the move back. Rotation is not compared, so a frozen player can still look
            // around.
            if (p != null && (p.method_23317() != pin.x() || p.method_23318() != pin.y() || p.method_23321() != pin.z()
                    || !pin.world().equals(p.method_51469().method_27983())))
                p.method_14251(server.method_3847(pin.world()), pin.x(), pin.y(), pin.z(), pin.yaw(), pin.pitch());
        });
    }

    public static void handle(class_3222 staff, String[] a) {
        // Null or empty input is dropped with no notice.
        if (staff == null || a == null || a.length == 0) return;
        String act = a[0];
        // This gate runs before every verb, including the read-only views; write then adds
        // stricter gates for some verbs.
        if (!StaffPerms.can(staff, StaffPerms.Level.MODO)) { reply(staff, "Permission refusée."); return; }
        if ("ADM_TAB".equals(act)) {
            // Field 2 is read as an int (0 when it is not numeric), and everything from field 3 on
            // is rejoined with "|".
            Net.send(staff, AdminApi.open(staff, f(a, 1), pi(f(a, 2), 0), tail(a, 3)));
        } else if ("ADMIN".equals(act)) {
            // A missing field 1 reads as "", and like any unknown sub-view it hits the empty
            // default, so nothing is sent back.
            switch (f(a, 1)) {
                case "player" -> Net.send(staff, AdminApi.playerSection(staff, f(a, 2), f(a, 3), pi(f(a, 4), 0)));
                // The guild id is read from field 2; it becomes -1 when it does not parse.
                case "guild" -> Net.send(staff, AdminApi.guildSection(staff, pi(f(a, 2), -1), f(a, 3)));
                case "search" -> Net.send(staff, AdminApi.searchCatalog(staff, f(a, 2), tail(a, 3)));
                default -> { }
            }
        } else if (act.startsWith("ADM_")) {
            // The whole array is passed on, so field indexes in write still count the verb as
            // field 0. Example: "ADM_BAN|Bob|…" reaches write as verb "BAN", with Bob in field 1.
            write(staff, act.substring(4), a);
        }
    }

    /** A write: gate, target, the existing method, then the notice and the audit line. */
    private static void write(class_3222 staff, String v, String[] a) {
        // Verbs in the first list need only the MODO gate that has already passed. VANISH needs
        // staff.method_5687(2) to be true, and STAFF_ADD/STAFF_DEL need canEditStaff. TICKET_ and
        // GUILD_ verbs pass. Every other verb, unknown ones included, needs FOUNDER.
        boolean allowed = switch (v) {
            case "CMOD", "WARN", "MUTE", "UNMUTE", "KICK", "BAN", "UNBAN", "FREEZE", "NOTE_ADD", "NOTE_DEL", "WARP_DEL" -> true;
            case "VANISH" -> staff.method_5687(2);
            case "STAFF_ADD", "STAFF_DEL" -> StaffPerms.canEditStaff(staff);
            default -> v.startsWith("TICKET_") || v.startsWith("GUILD_") || StaffPerms.can(staff, StaffPerms.Level.FOUNDER);
        };
        if (!allowed) { reply(staff, "Permission refusée."); return; }
        // STAFF_ verbs carry the target in field 2 and another value in field 1; every other verb
        // reads the target from field 1. The lookup runs even for verbs whose field 1 is a ticket,
        // guild or calendar id.
        AdminApi.NameUuid t = AdminApi.resolveTarget(staff, f(a, v.startsWith("STAFF_") ? 2 : 1));
        UUID u = t == null ? null : UUID.fromString(t.uuid);
        // Without a resolved target, n falls back to the raw field 1, so notices and audit lines
        // still show what was typed.
        String n = t == null ? f(a, 1) : t.name, by = staff.method_5820();
        // on is null when u is null or when the lookup by UUID returns nothing. KICK, OFFER and
        // GIVE_ITEM require it, and FREEZE needs it only to create a pin.
        class_3222 on = u == null ? null : staff.field_13995.method_3760().method_14602(u);
        // Guild verbs read field 1 as a number, with -1 when it does not parse.
        int g = pi(f(a, 1), -1);
        // Each case yields the notice text. A null yield, from the default or from a callee, ends
        // write with no notice and no audit.
        String r = switch (v) {
            case "CMOD" -> {
                // Toggles for the staff member themself; the resolved target is not used.
                boolean cm = Cmod.toggle(staff.method_5667());
                Cmod.refresh(staff);
                yield cm ? "Camouflage activé." : "Camouflage désactivé.";
            }
            // When setVanished returns false, the notice reports failure. Otherwise the state is
            // read again, so the notice shows the state that was actually reached.
            case "VANISH" -> !VanishBridge.setVanished(staff, !VanishBridge.isVanished(staff)) ? "Vanish impossible."
                    : VanishBridge.isVanished(staff) ? "Vanish activé." : "Vanish désactivé.";
            case "WARN" -> u == null ? NF : Sanctions.warn(staff, u, n, tail(a, 2));
            // Field 2 is parsed as a double and cut to long (0 when it is absent or not numeric),
            // and the reason is everything from field 3 on. Example:
            // "ADM_MUTE|Bob|3600|spam|flood" gives 3600 and "spam|flood".
            case "MUTE" -> u == null ? NF : Sanctions.mute(staff, u, n, tail(a, 3), (long) pd(f(a, 2), 0));
            case "UNMUTE" -> u == null ? NF : Sanctions.unmute(staff, u, n);
            case "KICK" -> on == null ? OFF : Sanctions.kick(staff, on, tail(a, 2));
            case "BAN" -> u == null ? NF : Sanctions.ban(staff, u, n, tail(a, 3), (long) pd(f(a, 2), 0));
            case "UNBAN" -> u == null ? NF : Sanctions.unban(staff, u, n);
            // Works as a toggle. An existing pin is removed even when the player is offline; only
            // a new freeze needs them online, because the pin is copied from their current pose.
            case "FREEZE" -> {
                if (u == null) yield NF;
                if (FROZEN.remove(u) != null) yield "Joueur dégelé : " + n + ".";
                if (on == null) yield OFF;
                FROZEN.put(u, new Pin(on.method_51469().method_27983(), on.method_23317(), on.method_23318(), on.method_23321(),
                        on.method_36454(), on.method_36455()));
                yield "Joueur gelé : " + n + ".";
            }
            case "NOTE_ADD" -> AdminNotes.add(u, n, by, tail(a, 3), "1".equals(f(a, 2)));
            case "NOTE_DEL" -> AdminNotes.delete(u, f(a, 2));
            case "TICKET_REPLY" -> Tickets.reply(staff, f(a, 1), tail(a, 2), true);
            case "TICKET_CLOSE" -> Tickets.close(staff, f(a, 1));
            case "TICKET_REOPEN" -> Tickets.reopen(staff, f(a, 1));
            case "GUILD_MOTD", "GUILD_DESC" -> AdminInspect.setGuildMeta(g, "GUILD_MOTD".equals(v), tail(a, 2));
            case "GUILD_UNCLAIM" -> AdminInspect.unclaimGuild(g, f(a, 2), f(a, 3), pi(f(a, 4), 0), pi(f(a, 5), 0));
            case "GUILD_DISBAND" -> AdminInspect.disbandGuild(g);
            case "GUILD_KICK" -> AdminInspect.kickFromGuild(g, f(a, 2));
            case "GUILD_RANK" -> AdminInspect.setGuildRank(g, f(a, 2), pi(f(a, 3), 0));
            case "GUILD_PROMOTE" -> AdminInspect.promoteGuild(g, f(a, 2));
            case "GUILD_DEMOTE" -> AdminInspect.demoteGuild(g, f(a, 2));
            case "GUILD_ACCESS" -> AdminInspect.toggleGuildAccess(g, f(a, 2));
            case "GUILD_INVITE" -> AdminInspect.toggleGuildInvite(g, f(a, 2));
            case "GUILD_VAULT" -> AdminInspect.openGuildVault(staff, g);
            case "WARP_DEL" -> AdminInspect.deleteMemberWarp(f(a, 1), f(a, 2));
            case "COINS" -> {
                if (u == null) yield NF;
                // In the yield below, field 2 picks the mode. "set" stores c, "sub" adds -|c|, and
                // anything else adds c as given. Example: "sub" with either 50 or -50 subtracts
                // 50.
                long c = (long) pd(f(a, 3), 0);
                yield "Coins de " + n + " : " + ("set".equals(f(a, 2)) ? Economy.setCoins(u, c)
                        : Economy.addCoins(u, "sub".equals(f(a, 2)) ? -Math.abs(c) : c)) + ".";
            }
            case "BAL" -> {
                if (u == null) yield NF;
                java.math.BigInteger b = Economy.adjustDollars(u, staff.field_13995, on, f(a, 2), (long) pd(f(a, 3), 0));
                yield b == null ? "Pokédollars : modification impossible." : "Pokédollars de " + n + " : " + b + ".";
            }
            case "GRADE" -> {
                Grades.Def d = Grades.byId(f(a, 2));
                // When both are missing, the unknown-target notice wins over the unknown-grade
                // one.
                if (u == null || d == null) yield u == null ? NF : "Grade inconnu.";
                // An offline target gets whatever Grades.apply returns; an online one gets a fixed
                // confirmation after applyOnline.
                if (on == null) yield Grades.apply(u, d);
                Grades.applyOnline(on, d);
                yield "Grade « " + d.name + " » → " + n + ".";
            }
            case "KEY_REVOKE" -> AdminInspect.revokeKey(u, f(a, 2), pi(f(a, 3), 0));
            case "OFFER" -> on == null ? OFF : Shop.deliverOffer(on, f(a, 2));
            case "GIVE_ITEM" -> {
                if (on == null) yield OFF;
                // The count falls back to 1 when field 3 is not numeric. The notice is built here,
                // not from the command's result, so it reads the same whether or not the command
                // succeeds.
                PendingTp.runCmd(staff, "give " + n + " " + f(a, 2) + " " + pi(f(a, 3), 1));
                yield "Objet " + f(a, 2) + " ×" + pi(f(a, 3), 1) + " → " + n + ".";
            }
            // Field 3 defaults to 5 when it does not parse, in both POKEGIVE forms.
            case "POKEGIVE" -> u == null ? NF : AdminOps.pokeGive(staff, u, n, f(a, 2), pi(f(a, 3), 5), f(a, 4));
            case "POKEGIVE_SHINY" -> u == null ? NF : AdminOps.pokeGiveShiny(staff, u, n, f(a, 2), pi(f(a, 3), 5));
            case "POKE_REMOVE" -> u == null ? NF : AdminOps.pokeRemove(staff, u, n, f(a, 2), f(a, 3));
            case "POKE_EDIT" -> AdminOps.pokeEdit(staff, n, f(a, 2), f(a, 3));
            case "POKE_HEAL" -> AdminOps.pokeHeal(staff, n);
            case "KIT_FORCE" -> u == null ? NF : AdminOps.kitForce(staff, u, n, f(a, 2));
            case "KIT_RESET" -> u == null ? NF : AdminOps.kitResetCd(u, f(a, 2));
            case "FORGE_RESET" -> u == null ? NF : AdminOps.forgeReset(u);
            case "FORGE_SET" -> u == null ? NF : AdminOps.forgeSet(u, f(a, 2), pi(f(a, 3), 0));
            case "PASS_RESET" -> u == null ? NF : TfBridge.adminResetBattlePass(u);
            case "QUEST_RESET" -> u == null ? NF : Quests.adminReset(u, f(a, 2));
            case "QUEST_DONE" -> u == null ? NF : Quests.adminComplete(u, f(a, 2));
            case "ELO" -> u == null ? NF : Ranked.adminSetElo(u, f(a, 2), pi(f(a, 3), 0));
            case "PENDING_CLEAR" -> AdminNotes.clearPending(f(a, 1));
            case "HDV_CANCEL" -> Auction.adminCancel(f(a, 1));
            case "TF_STATE" -> TfBridge.setUidState(f(a, 1), f(a, 2), staff.method_5667(), by, tail(a, 3));
            // Fields 2 to 4 default to 1. Field 5 is multiplied by 3,600,000 and then cut to long,
            // so 1.5 becomes 5,400,000. The text from field 6 on is passed as one string.
            case "EVENT_START" -> AdminEvents.start(f(a, 1), tail(a, 6), pd(f(a, 2), 1), pd(f(a, 3), 1), pd(f(a, 4), 1),
                    (long) (pd(f(a, 5), 0) * 3_600_000L), by);
            case "EVENT_STOP" -> AdminEvents.clear(by);
            case "EVENT_ANNOUNCE" -> AdminEvents.announceEvent(staff);
            case "BROADCAST" -> AdminEvents.broadcastMessage(tail(a, 1), staff);
            case "BOSS" -> AdminEvents.bossSpawn(staff);
            case "BOSS_AT" -> AdminEvents.bossSpawnAt(staff, JsonParser.parseString(tail(a, 1)).getAsJsonObject());
            case "CAL_ADD" -> {
                // The rest of the fields is rejoined with "|" and must be a JSON object; Gson
                // throws on anything else.
                JsonObject e = JsonParser.parseString(tail(a, 1)).getAsJsonObject();
                // The author is stamped onto the entry before it is handed to calendarAddFull.
                e.addProperty("by", by);
                yield AdminOps.calendarAddFull(e);
            }
            case "CAL_DEL" -> AdminOps.calendarDel(f(a, 1));
            case "CAL_FIRE" -> {
                JsonObject e = null;
                // The scan keeps the last entry whose id equals field 1. When none matches, e
                // stays null and fireCalendarEntry decides the answer.
                for (JsonElement x : AdminOps.calendarList())
                    if (f(a, 1).equals(x.getAsJsonObject().get("id").getAsString())) e = x.getAsJsonObject();
                yield AdminOps.fireCalendarEntry(e, staff);
            }
            case "MAINT" -> AdminOps.setMaintenance("on".equals(f(a, 1)), tail(a, 2));
            case "MOTD" -> AdminOps.setMotd(tail(a, 1));
            case "SHOP_PRICE" -> AdminOps.shopSetPrice(f(a, 1), (long) pd(f(a, 2), 0));
            case "CMD" -> AdminOps.worldCmd(staff, tail(a, 1));
            case "KICKALL" -> AdminOps.kickAll(staff, tail(a, 1));
            case "STAFF_ADD" -> {
                if (u == null) yield NF;
                String added = StaffPerms.add(f(a, 1), u, n);
                // The tools note is appended only when the add answer does not read as a refusal.
                yield REFUSED.matcher(added).find() ? added : added + StaffOps.toolsNote(u, n);
            }
            case "STAFF_DEL" -> u == null ? NF : StaffPerms.remove(f(a, 1), u);
            default -> null;
        };
        if (r == null) return;
        reply(staff, r);
        // Skipped for verbs that Sanctions logs itself and for answers that match REFUSED. The
        // verb is lowercased with Locale.ROOT, so the audit name does not depend on the default
        // locale.
        if (!SELF_LOGGED.contains(v) && !REFUSED.matcher(r).find()) AdminAudit.log(staff, v.toLowerCase(Locale.ROOT), n, tail(a, 1));
    }

    /** Notice to the staff member, WARN when it reads as a failure (Actions.inferKind). */
    private static void reply(class_3222 staff, String m) {
        // The text is localized before its kind is inferred, so the WARN check sees the text the
        // staff member will read.
        String text = SrvLang.auto(staff, m);
        NotifyBridge.send(staff, "WARN".equals(Actions.inferKind(text)) ? "WARN" : "SUCCESS", "Admin", text);
    }

    /** Field i, or "" when missing. */
    private static String f(String[] a, int i) { return i < a.length && a[i] != null ? a[i] : ""; }

    /** Fields from i to the end, rejoined with "|". */
    private static String tail(String[] a, int i) {
        // Rejoining restores any "|" that the split removed from free text. Example: [ADM_WARN,
        // Bob, too, loud] with i=2 gives "too|loud"; an i past the end gives "".
        return i >= a.length ? "" : String.join("|", java.util.Arrays.copyOfRange(a, i, a.length));
    }

    /**
     * The text is trimmed before parsing, and any exception gives d. Example: " 12 " gives 12,
     * while "12.5" or "" gives d.
     */
    private static int pi(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }

    /**
     * Same rules as pi, for doubles. Double.parseDouble also accepts forms such as "1e3", and a
     * NaN result cast to long becomes 0 at the call sites.
     */
    private static double pd(String s, double d) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return d; } }
}
