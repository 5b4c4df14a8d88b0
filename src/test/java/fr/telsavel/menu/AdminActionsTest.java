/*
 * Drives the staff panel through one host run that every test shares. Setup writes a staff file
 * with a founder, a moderator and a guide, then joins them and three plain players. Each test
 * sends pipe-separated actions as the admin page would, then checks the notices, the shared JSON
 * files and the admin payloads. `act` counts only notices received after it starts, `tab` requests
 * a view and returns the newest admin payload, and `queue` writes one site op and ticks so the
 * drain applies it. State left by one test stays for the next.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The staff panel's actions, sent as the admin page sends them, and the site's queue. */
class AdminActionsTest {
    /**
     * Shared by all tests, so sanctions, tickets and coins set in one test stay visible to the
     * others.
     */
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        // Fonda, Momo and Gigi land in the founders, modos and guides lists, which sets each one's
        // level. This is why Momo is refused `ADM_MOTD` and Gigi's queued warn is refused below.
        HostRun.write("chatbadge/staff.json", "{\"founders\":[" + staff("Fonda") + "],\"modos\":[" + staff("Momo")
                + "],\"guides\":[" + staff("Gigi") + "]}");
        h.run("join Fonda", "join Momo", "join Gigi", "join Bob", "join Carl", "join Dora");
    }

    static String uuid(String name) {
        // Same derivation as `HostRun.uuid`: a name-based UUID over "OfflinePlayer:" plus the
        // name. The staff file and the sanctions keys therefore match the UUIDs the joined players
        // get.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String staff(String name) { return "{\"uuid\":\"" + uuid(name) + "\",\"name\":\"" + name + "\"}"; }

    /** Sends the actions, and gives the notices the sender received. */
    static List<String> act(String who, String... actions) {
        // The sender's received count is taken first, so only later lines are returned. Filtering
        // on "Admin" keeps just the panel's notices.
        int from = h.player(who).received.size();
        for (String a : actions) h.run(who + " act " + a);
        return h.chat(who, from).stream().filter(l -> l.contains("Admin")).toList();
    }

    static JsonObject tab(String who, String view) {
        // The view string follows `ADM_TAB|`, e.g. `sanctions|0|Carl`. The answer is read back as
        // the newest admin payload.
        h.run(who + " act ADM_TAB|" + view);
        return h.lastPayload(who, "admin");
    }

    /** Queues one op from the site, authored by the given staff member, and lets the drain run. */
    static void queue(String cmd, String author) {
        // Overwrites the whole queue file with one op. The 40 ticks give the drain time to read
        // and apply it.
        HostRun.write("menu/web_admin_ops.json", "{\"ops\":[{\"cmd\":\"" + cmd + "\",\"staff_uuid\":\"" + uuid(author) + "\"}]}");
        h.run("tick 40");
    }

    static JsonObject json(String rel) { return JsonParser.parseString(HostRun.read(rel)).getAsJsonObject(); }

    @Test void moderatorWarnsMutesBansAndUnbans() {
        List<String> got = act("Momo", "ADM_WARN|Carl|Spam", "ADM_MUTE|Carl|60000|Spam", "ADM_BAN|Carl|0|Triche", "ADM_UNBAN|Carl");
        // Four green notices, one per action. After the ban and unban, Carl keeps the warn and the
        // mute but has no ban entry.
        assertEquals(4, got.stream().filter(l -> l.startsWith("chat §a")).count(), got.toString());
        JsonObject s = json("menu/sanctions.json").getAsJsonObject(uuid("Carl"));
        assertEquals(1, s.getAsJsonArray("warns").size());
        assertTrue(s.has("mute") && !s.has("ban"), s.toString());
        JsonObject row = tab("Momo", "sanctions|0|Carl").getAsJsonArray("rows").get(0).getAsJsonObject();
        assertTrue(row.get("muted").getAsBoolean() && !row.get("banned").getAsBoolean(), row.toString());
        JsonObject history = tab("Fonda", "players|0|Carl").getAsJsonObject("detail").getAsJsonObject("sanctionHistory");
        // Only mute rows are checked: each must carry the reason Spam given with `ADM_MUTE`.
        assertTrue(history.getAsJsonArray("items").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(e -> "mute".equals(e.get("type").getAsString())).allMatch(e -> "Spam".equals(e.get("reason").getAsString())),
                "the journal's mute row matches the stored one: " + history);
    }

    @Test void noteIsAddedAndShownInThePlayerDetail() {
        assertTrue(act("Momo", "ADM_NOTE_ADD|Bob|1|Joueur à surveiller").get(0).startsWith("chat §a"));
        JsonObject detail = tab("Fonda", "players|0|Bob").getAsJsonObject("detail");
        assertTrue(detail.getAsJsonArray("notes").toString().contains("Joueur à surveiller"), detail.toString());
    }

    @Test void ticketIsAnsweredThenClosed() {
        h.run("Bob act TICKET_OPEN|Aide|autre|Je suis bloqué");
        // Only this test opens a ticket, so the first key in the file is Bob's.
        String id = json("menu/tickets.json").keySet().iterator().next();
        List<String> got = act("Momo", "ADM_TICKET_REPLY|" + id + "|On arrive", "ADM_TICKET_CLOSE|" + id);
        assertTrue(got.get(1).contains("Ticket #" + id + " fermé."), got.toString());
        // Two messages: the opening text and the reply. Closing adds none.
        assertEquals(2, json("menu/tickets.json").getAsJsonObject(id).getAsJsonArray("messages").size());
        JsonObject row = tab("Momo", "tickets|0|" + id).getAsJsonArray("rows").get(0).getAsJsonObject();
        assertEquals("closed", row.get("status").getAsString());
    }

    @Test void founderGivesCoinsAndGrade() {
        List<String> got = act("Fonda", "ADM_COINS|Bob|add|150", "ADM_GRADE|Bob|grade_elite");
        assertTrue(got.get(0).contains("Coins de Bob : 150."), got.toString());
        // Bob has no coins before this test in this run, so adding 150 reads back as 150.
        assertEquals(150, tab("Fonda", "economy|0|Bob").getAsJsonObject("playerEco").get("coins").getAsLong());
        assertEquals("Elite", tab("Fonda", "players|0|Bob").getAsJsonObject("detail").get("grade").getAsString());
    }

    @Test void frozenPlayerIsHeldOverTicksUntilUnfrozen() {
        var bob = h.player("Bob");
        // Bob's x before freezing. While frozen, a move to x 40 is undone within 3 ticks; after
        // unfreezing, the same move stays.
        double x = bob.method_23317();
        act("Momo", "ADM_FREEZE|Bob");
        bob.setPos(bob.method_37908(), 40, 70, 40, 0, 0);
        h.run("tick 3");
        assertEquals(x, bob.method_23317(), 0.01);
        assertTrue(tab("Fonda", "players|0|Bob").getAsJsonObject("detail").getAsJsonObject("live").get("frozen").getAsBoolean());
        // A second `ADM_FREEZE` on the same player turns the freeze off.
        assertTrue(act("Momo", "ADM_FREEZE|Bob").get(0).contains("dégelé"));
        bob.setPos(bob.method_37908(), 40, 70, 40, 0, 0);
        h.run("tick 3");
        assertEquals(40, bob.method_23317(), 0.01);
    }

    @Test void founderStartsAnEventAndSetsMaintenance() {
        // The fields after the event name are sent as the admin page sends them; only the name is
        // checked below.
        List<String> got = act("Fonda", "ADM_EVENT_START|Fête|2|1|1|2|Double XP", "ADM_MAINT|on|Retour vite");
        assertEquals(2, got.stream().filter(l -> l.startsWith("chat §a")).count(), got.toString());
        assertEquals("Fête", tab("Fonda", "events").getAsJsonObject("event").get("name").getAsString());
        assertTrue(tab("Fonda", "ops").get("maintenance").getAsBoolean());
        assertTrue(HostRun.read("menu/admin-audit.jsonl").contains("\"action\":\"maint\""));
    }

    @Test void levelBelowTheActionIsRefused() {
        // Momo gets a §e notice instead of §a, because `ADM_MOTD` is above a moderator's level.
        assertTrue(act("Momo", "ADM_MOTD|x").get(0).startsWith("chat §e"));
        int from = h.player("Gigi").received.size();
        // Gigi authors the queued op. The refusal reaches Gigi in chat, and Bob gets no sanctions
        // entry.
        queue("ADM_WARN|Bob|x", "Gigi");
        assertTrue(h.chat("Gigi", from).get(0).contains("Permission refusée."));
        assertFalse(HostRun.read("menu/sanctions.json").contains(uuid("Bob")));
    }

    @Test void queuedWebOpIsAppliedByTheDrain() {
        queue("ADM_WARN|Dora|Site", "Fonda");
        assertTrue(json("menu/sanctions.json").has(uuid("Dora")));
        // An applied op is removed from the file, leaving an empty ops array.
        assertEquals(0, json("menu/web_admin_ops.json").getAsJsonArray("ops").size());
    }

    @Test void failingWebOpKeepsItsFailCount() {
        // An op that fails stays queued after the drain, with its fails counter at 1.
        queue("ADM_BOSS_AT|{", "Fonda");
        assertEquals(1, json("menu/web_admin_ops.json").getAsJsonArray("ops").get(0).getAsJsonObject().get("fails").getAsInt());
    }

    @Test void giveSectionShowsOfferPrices() {
        // The give section is requested through the ADMIN route, not `ADM_TAB`. Its first offer
        // must carry a coins price.
        h.run("Fonda act ADMIN|player|Bob|give|0");
        JsonObject offer = h.lastPayload("Fonda", "admin").getAsJsonObject("detail").getAsJsonArray("offers").get(0).getAsJsonObject();
        assertTrue(offer.has("coins"), offer.toString());
    }
}
