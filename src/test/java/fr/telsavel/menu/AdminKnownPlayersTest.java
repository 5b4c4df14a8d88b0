/*
 * Checks name lookups through the known players file. A queued site kick with no author finds Bob
 * by name while no staff file exists yet. The tf ledger view adds `owner_name` to a row owned by
 * Zed's UUID, and Zed never joins.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Players named by pseudo through known_players.json as AdminStats writes it ({"players":[…]}). */
class AdminKnownPlayersTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        HostRun.write("menu/known_players.json", "{\"players\":[{\"name\":\"Zed\",\"uuid\":\"" + AdminActionsTest.uuid("Zed") + "\"}]}");
        h.run("join Bob");
    }

    @Test void siteKickNamesAPlayerByPseudoWhileNoStaffIsOnline() {
        HostRun.write("menu/web_admin_ops.json", "{\"ops\":[{\"cmd\":\"ADM_KICK|Bob|Spam\"}]}");
        // The op has no `staff_uuid`; the kick shows in the printed output as Bob leaving.
        assertTrue(h.run("tick 40").contains("Bob left"));
    }

    @Test void ledgerRowsGetTheOwnerName() {
        HostRun.write("chatbadge/staff.json", "{\"founders\":[" + AdminActionsTest.staff("Fonda") + "]}");
        HostRun.write("tf/item_uid_ledger.json", "{\"items\":{\"U1\":{\"uid\":\"U1\",\"owner\":\"" + AdminActionsTest.uuid("Zed") + "\",\"state\":\"ACTIVE\"}}}");
        // Fonda joins only after the staff file lists her as founder, opens the tf tab, then
        // quits. The check reads all output printed by those three lines.
        assertTrue(h.run("join Fonda", "Fonda act ADM_TAB|tf", "quit Fonda").toString().contains("\"owner_name\":\"Zed\""));
    }
}
