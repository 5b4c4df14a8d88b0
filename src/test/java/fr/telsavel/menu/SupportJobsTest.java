/*
 * Exercises player support on a world1 host: the report form, tickets with their owner and status
 * rules, chat reports by line id, the global chat payload, mutes and bans read from
 * sanctions.json, and the chat quiz. Results are read both from payloads sent to players and from
 * the JSON files the server writes. Players and files are shared across tests, so fresh players
 * such as Cid or Dan are joined where a test needs an empty ticket list, and checks count from a
 * mark taken before acting.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Reports, tickets, global chat, sanctions in chat and at join, and the chat quiz, through the stand-in host. */
class SupportJobsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        h.run("join Bob", "join Ann", "join Pat", "join Opa op");
    }

    /**
     * Size of the player's received list right now; passed as the start offset to chat and payload
     * lookups, so only later lines count.
     */
    int mark(String name) { return h.player(name).received.size(); }

    /**
     * True when any chat line received since the offset contains the text as a substring.
     */
    boolean told(String name, int from, String text) { return h.chat(name, from).stream().anyMatch(l -> l.contains(text)); }

    /**
     * Reads the data file afresh on each call, so it sees what the commands just run have written.
     */
    static JsonObject file(String rel) { return JsonParser.parseString(HostRun.read(rel)).getAsJsonObject(); }

    static JsonArray tickets(JsonObject ticketform) { return ticketform.getAsJsonArray("tickets"); }

    // ---- report form and tickets ----

    @Test void reportOpensTheReportForm() {
        int from = mark("Bob");
        h.run("Bob /report");
        assertEquals(List.of("{\"kind\":\"reportform\"}"), h.payloads("Bob", "telsavel:menu", from));
    }

    @Test void ticketAndTicketListShowOnlyOwnTickets() {
        h.run("Bob act TICKET_OPEN|Coffre vide|bug|Mon coffre a disparu");
        h.run("Ann /ticket");
        // Ann has opened no ticket, so her form lists none even though Bob just opened one.
        assertEquals(0, tickets(h.lastPayload("Ann", "ticketform")).size());
        h.run("Bob /ticket list");
        JsonArray own = tickets(h.lastPayload("Bob", "ticketform"));
        // At least one rather than exactly one, since other tests in the class may also open
        // tickets for Bob.
        assertTrue(own.size() >= 1 && own.toString().contains("Coffre vide"), own.toString());
    }

    @Test void ticketIsOpenedAnsweredAndClosed() {
        // The message holds a pipe of its own; the assertion on the first message shows that
        // everything after the third field is kept as the text.
        h.run("join Cid", "Cid act TICKET_OPEN|Remboursement|autre|J'ai perdu|mes objets");
        JsonObject t = tickets(h.lastPayload("Cid", "ticketform")).get(0).getAsJsonObject();
        assertEquals("open", t.get("status").getAsString());
        assertEquals("J'ai perdu|mes objets", t.getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());
        String id = t.get("id").getAsString();
        h.run("Cid act TICKET_REPLY|" + id + "|Toujours rien");
        t = tickets(h.lastPayload("Cid", "ticketform")).get(0).getAsJsonObject();
        // The owner's reply moves the status from open to player_replied and appends a second
        // message.
        assertEquals("player_replied", t.get("status").getAsString());
        assertEquals(2, t.getAsJsonArray("messages").size());
        h.run("Cid act TICKET_CLOSE|" + id);
        assertEquals("closed", tickets(h.lastPayload("Cid", "ticketform")).get(0).getAsJsonObject().get("status").getAsString());
        // The close is checked both in the form sent back and in tickets.json.
        assertEquals("closed", file("menu/tickets.json").getAsJsonObject(id).get("status").getAsString());
    }

    @Test void anotherPlayerCannotAnswerOrCloseATicketNorTheOwnerAnswerAClosedOne() {
        h.run("join Dan", "Dan act TICKET_OPEN|Grief|joueur|Ma maison est cassée");
        String id = tickets(h.lastPayload("Dan", "ticketform")).get(0).getAsJsonObject().get("id").getAsString();
        int from = mark("Pat");
        h.run("Pat act TICKET_REPLY|" + id + "|moi aussi", "Pat act TICKET_CLOSE|" + id);
        // Pat does not own the ticket, so the reply is refused with one message and the close with
        // another.
        assertTrue(told("Pat", from, "pas ton ticket") && told("Pat", from, "Pas autorisé"), h.chat("Pat", from).toString());
        from = mark("Dan");
        // Dan closes first, so his later reply meets a closed ticket, and the stored ticket keeps
        // only its opening message.
        h.run("Dan act TICKET_CLOSE|" + id, "Dan act TICKET_REPLY|" + id + "|encore");
        assertTrue(told("Dan", from, "Ticket fermé."), h.chat("Dan", from).toString());
        JsonObject t = file("menu/tickets.json").getAsJsonObject(id);
        assertEquals(1, t.getAsJsonArray("messages").size(), t.toString());
    }

    @Test void ticketPageListsAtMost30Tickets() {
        h.run("join Gus");
        StringBuilder sb = new StringBuilder("{");
        // Builds 31 tickets, G0 to G30, all for Gus, with updated equal to the index, so G30 is
        // the newest; the page must keep 30 and list G30 first.
        for (int i = 0; i < 31; i++) {
            if (i > 0) sb.append(',');
            sb.append("\"G").append(i).append("\":{\"id\":\"G").append(i).append("\",\"uuid\":\"").append(HostRun.uuid("Gus"))
                    .append("\",\"subject\":\"s\",\"status\":\"open\",\"updated\":").append(i).append('}');
        }
        // Replaces tickets.json entirely, so tickets stored by earlier tests are gone from here
        // on.
        HostRun.write("menu/tickets.json", sb.append('}').toString());
        h.run("Gus /ticket");
        JsonArray got = tickets(h.lastPayload("Gus", "ticketform"));
        assertEquals(30, got.size());
        assertEquals("G30", got.get(0).getAsJsonObject().get("id").getAsString(), "newest first");
    }

    // ---- reports ----

    @Test void reportFormIsStoredForTheStaff() {
        int from = mark("Ann");
        // As with ticket messages, the text after the subject keeps its own pipe.
        h.run("Ann act REPORT|cheat|Il vole|au spawn depuis 10 min");
        assertTrue(told("Ann", from, "Report envoyé"), h.chat("Ann", from).toString());
        JsonObject r = last(file("menu/chat-reports.json").getAsJsonArray("reports"));
        assertEquals("cheat", r.get("subject").getAsString());
        assertEquals("Ann", r.get("reporter").getAsString());
        assertEquals("Il vole|au spawn depuis 10 min", r.get("text").getAsString());
    }

    @Test void reportFormNeedsAKnownSubjectAndWaits15sBetweenTwo() {
        int from = mark("Pat");
        // insulte is not an accepted subject, so the first report is refused; the second is
        // stored, and the third, sent right after, meets the 15-second wait.
        h.run("Pat act REPORT|insulte|Il m'a insulté trois fois", "Pat act REPORT|joueur|Il m'a insulté trois fois",
                "Pat act REPORT|joueur|Et il recommence encore");
        List<String> said = h.chat("Pat", from);
        assertTrue(said.get(0).contains("Choisis un sujet") && said.get(1).contains("Report envoyé")
                && said.get(2).contains("Patiente"), said.toString());
    }

    @Test void reportNoticeReachesTheOnlineOperators() {
        h.run("tick 20");
        int op = mark("Opa"), player = mark("Bob");
        // After another 20 ticks, Opa, who joined as operator, has the notice and Bob, a plain
        // player, does not.
        h.run("join Eve", "Eve act REPORT|bug|Le portail du spawn ne marche plus", "tick 20");
        assertTrue(told("Opa", op, "Le portail du spawn ne marche plus"), h.chat("Opa", op).toString());
        assertFalse(told("Bob", player, "Le portail du spawn ne marche plus"));
    }

    @Test void signalerReportsAChatLineById() {
        h.run("Bob say t'es vraiment nul");
        String id = null;
        // Finds the id the server gave Bob's line in the lines array; if the same text was logged
        // more than once, the last match wins.
        for (JsonElement e : file("menu/chat-reports.json").getAsJsonArray("lines"))
            if (e.getAsJsonObject().get("text").getAsString().equals("t'es vraiment nul")) id = e.getAsJsonObject().get("id").getAsString();
        int from = mark("Ann");
        // zz is not a known line id, so it is refused before the real id is reported.
        h.run("Ann /signaler zz", "Ann /signaler " + id);
        List<String> said = h.chat("Ann", from);
        assertTrue(said.get(0).contains("Signalement invalide") && said.get(1).contains("Message signalé"), said.toString());
        JsonObject r = last(file("menu/chat-reports.json").getAsJsonArray("reports"));
        assertEquals(id, r.get("id").getAsString());
        assertEquals("Bob", r.get("author").getAsString());
        assertEquals("Ann", r.get("reporter").getAsString());
    }

    /**
     * The last element of the array, which is the most recently appended entry.
     */
    static JsonObject last(JsonArray a) { return a.get(a.size() - 1).getAsJsonObject(); }

    // ---- global chat and sanctions ----

    @Test void chatMessageGoesAsGlobalChatToTheSenderOnly() {
        int bob = mark("Bob"), ann = mark("Ann");
        h.run("Bob say Salut tout le monde");
        List<String> sent = h.payloads("Bob", "telsavel:gchat", bob);
        assertEquals(1, sent.size());
        // The payload's fields are joined with U+001F: the server name, the sender, the text, and
        // further fields after the trailing separator.
        assertTrue(sent.get(0).startsWith("spawn\u001fBob\u001fSalut tout le monde\u001f"), sent.get(0));
        // Ann's lines received since her mark must not hold the text anywhere.
        assertTrue(h.player("Ann").received.subList(ann, h.player("Ann").received.size()).stream()
                .noneMatch(l -> l.contains("Salut tout le monde")), "never broadcast on this server");
    }

    @Test void mutedPlayerMessageIsDroppedUntilTheMuteExpires() {
        h.run("join Mut");
        String u = HostRun.uuid("Mut");
        // With until at 0 the mute is in force and the message is dropped; the later write with
        // until at 1000 counts as expired, as the last assertion shows.
        HostRun.write("menu/sanctions.json", "{\"" + u + "\":{\"mute\":{\"until\":0,\"reason\":\"Spam\"}}}");
        int from = mark("Mut");
        h.run("Mut say coucou");
        assertTrue(told("Mut", from, "Mute") && told("Mut", from, "Spam"), h.chat("Mut", from).toString());
        assertTrue(h.payloads("Mut", "telsavel:gchat", from).isEmpty());
        HostRun.write("menu/sanctions.json", "{\"" + u + "\":{\"mute\":{\"until\":1000,\"reason\":\"Spam\"}}}");
        h.run("Mut say me revoila");
        assertEquals(1, h.payloads("Mut", "telsavel:gchat", from).size(), "an expired mute no longer drops messages");
    }

    @Test void bannedPlayerIsDisconnectedAtJoin() {
        // The ban is written before Ban joins, so it is applied by the check at join.
        HostRun.write("menu/sanctions.json", "{\"" + HostRun.uuid("Ban") + "\":{\"ban\":{\"until\":0,\"reason\":\"Cheat\",\"by\":\"Opa\"}}}");
        List<String> out = h.run("join Ban");
        assertTrue(out.contains("Ban left"), out.toString());
        assertNull(h.host.server.method_3760().byName("Ban"));
    }

    // ---- chat quiz ----

    @Test void chatQuizIsWonByTheFirstRightAnswer() {
        // Writes an open, unsolved quiz whose only answer is Pikachu, with lastAutoAt set to the
        // current time.
        HostRun.write("chat-event-state.json", "{\"announceGen\":0,\"lastAutoAt\":" + System.currentTimeMillis()
                + ",\"active\":{\"open\":true,\"solved\":false,\"id\":\"q7\",\"difficulty\":\"facile\",\"text\":\"Quel Pokémon est jaune ?\","
                + "\"answers\":[\"Pikachu\"]}}");
        int from = mark("Bob");
        // Ann answers first, in lower case and with a trailing " !", and still wins, so matching
        // ignores that case and punctuation; Bob's exact answer comes second.
        h.run("Ann say pikachu !", "Bob say Pikachu", "tick 20");
        JsonObject active = file("chat-event-state.json").getAsJsonObject("active");
        assertEquals("Ann", active.get("winnerName").getAsString());
        // After the ticks, Bob gets the announcement naming Ann as the winner.
        assertTrue(told("Bob", from, "Ann") && told("Bob", from, "a trouvé la bonne réponse"), h.chat("Bob", from).toString());
    }
}
