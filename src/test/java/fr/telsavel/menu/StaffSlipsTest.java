/*
 * Drives one shared HostRun on world1 through scripted command lines, then checks the chat lines,
 * plugin payloads and admin journal file it leaves. The staff file is written before anyone joins,
 * so Fonda is read as a founder; Opy joins as an operator and Pat as a plain player. The tests
 * share that host and its files, so each check counts from a player's received list size taken
 * just before acting, not from zero.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The operator check, the /fly refusal and the admin journal, through the stand-in host. */
class StaffSlipsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        HostRun.write("chatbadge/staff.json", "{\"founders\":[" + AdminActionsTest.staff("Fonda") + "]}");
        h.run("join Fonda", "join Pat", "join Opy op");
    }

    /**
     * Counts the lines of the JSON-lines journal; tests compare counts taken before and after
     * acting because earlier tests may already have appended.
     */
    static int journalLines() { return (int) HostRun.read("menu/admin-audit.jsonl").lines().count(); }

    @Test void anUnlistedOperatorCountsAsGuideAndAPlainPlayerDoesNot() {
        int op = h.player("Opy").received.size(), plain = h.player("Pat").received.size();
        h.run("Opy /sc hello", "Pat /sc hello");
        assertEquals(1, h.payloads("Opy", "telsavel:schat", op).size());
        assertTrue(h.payloads("Pat", "telsavel:schat", plain).isEmpty());
    }

    @Test void flyRefusalNamesTheGradeThatGrantsIt() {
        int from = h.player("Pat").received.size();
        h.run("Pat /fly");
        assertTrue(h.chat("Pat", from).stream().anyMatch(l -> l.contains("Elite")), h.chat("Pat", from).toString());
    }

    @Test void carriedOutWritesAreJournaledAndRefusalsAreNot() {
        HostRun.write("tf/item_uid_ledger.json", "{\"items\":{\"UID1\":{\"uid\":\"UID1\",\"state\":\"ACTIVE\"}}}");
        int before = journalLines();
        // Both admin writes are carried out, so together they add exactly two journal lines.
        h.run("Fonda act ADM_TF_STATE|UID1|INVALID|dupe", "Fonda act ADM_POKEGIVE_SHINY|" + HostRun.uuid("Zed") + "|pikachu|5");
        assertEquals(before + 2, journalLines());
        h.run("Pat act TICKET_OPEN|Aide|autre|Je suis bloqué");
        // The reply text is a single space, so this staff reply is refused, and neither it nor
        // Pat's ticket opening may add a journal line.
        h.run("Fonda act ADM_TICKET_REPLY|" + AdminActionsTest.json("menu/tickets.json").keySet().iterator().next() + "| ");
        assertEquals(before + 2, journalLines());
    }

    @Test void staffAddGivesTheToolsNoteOnlyWhenTheRoleIsAdded() {
        int from = h.player("Fonda").received.size();
        h.run("Fonda act ADM_STAFF_ADD|modos|Opy", "Fonda act ADM_STAFF_ADD|chefs|Opy");
        List<String> got = h.chat("Fonda", from);
        // The first chat line answers the modos add and carries the WorldEdit note; the second
        // answers the chefs add for the same player and must not.
        assertTrue(got.get(0).contains("WorldEdit"), got.toString());
        assertFalse(got.get(1).contains("WorldEdit"), got.toString());
    }
}
