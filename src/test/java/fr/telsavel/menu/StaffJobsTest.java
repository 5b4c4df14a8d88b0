/*
 * Checks staff-only commands, join-time checks and the staff levels that come from
 * chatbadge/staff.json. The setup has three listed staff (founder, modo, guide), one plain player
 * and one operator who is not listed. Rights follow the file, not operator status: a listed modo
 * gets staff commands without op, and the unlisted operator is refused. Every test runs against
 * the same HostRun and files, so tests that rewrite staff.json or menu/admin-ops.json restore the
 * shared setup in a finally block.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_1656;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

/** Staff commands, join checks and the staff levels they rest on, through the stand-in host. */
class StaffJobsTest {
    static HostRun h;

    /** staff.json with Fon founder, Mod modo, Gui guide, plus the given entries at the end of "founders". */
    static String staff(String moreFounders) {
        // moreFounders is pasted raw after the founder entry, so the caller supplies its own
        // leading comma, as in "," + entry(...).
        return "{\"founders\":[" + entry("Fon") + moreFounders + "],\"developers\":[],\"modos\":[" + entry("Mod")
                + "],\"guides\":[" + entry("Gui") + "]}";
    }

    static String entry(String name) {
        // One staff entry with uuid and name, the uuid taken from HostRun.uuid for that name.
        return "{\"uuid\":\"" + HostRun.uuid(name) + "\",\"name\":\"" + name + "\"}";
    }

    @BeforeAll static void start() {
        h = new HostRun("world1");
        HostRun.write("chatbadge/staff.json", staff(""));
        // Only the last join carries op, and that player is in no staff list.
        h.run("join Fon", "join Mod", "join Gui", "join Pat", "join Opy op");
    }

    /**
     * Returns the number of lines the player has received; pass it to told so that only later
     * lines are checked.
     */
    int mark(String name) { return h.player(name).received.size(); }

    boolean told(String name, int from, String text) { return h.chat(name, from).stream().anyMatch(l -> l.contains(text)); }

    // ---- staff commands ----

    @Test void adminOpensTheStaffPanelForModoAndFounder() {
        h.run("Mod /admin", "Fon /admin");
        JsonObject mod = h.lastPayload("Mod", "admin");
        assertEquals("MODO", mod.get("perm").getAsString());
        assertEquals("tickets", mod.get("tab").getAsString(), "a modo lands on a tab open to modos");
        assertEquals("overview", h.lastPayload("Fon", "admin").get("tab").getAsString());
    }

    @Test void overviewCarriesTheServerTickTime() {
        // Runs a few ticks first so tick-time figures exist. tps must fall in (0, 20].
        h.run("tick 3", "Fon /admin");
        JsonObject o = h.lastPayload("Fon", "admin");
        assertTrue(o.has("mspt") && o.get("mspt").getAsDouble() >= 0, o.toString());
        assertTrue(o.get("tps").getAsDouble() > 0 && o.get("tps").getAsDouble() <= 20, o.toString());
    }

    @Test void adminIsRefusedToNonStaffAndGivesNoPanelToAGuide() {
        int from = mark("Pat");
        h.run("Pat /admin", "Gui /admin");
        assertTrue(told("Pat", from, "Unknown command"), h.chat("Pat", from).toString());
        assertNull(h.lastPayload("Pat", "admin"));
        JsonObject gui = h.lastPayload("Gui", "admin");
        // A guide is listed but gets an error payload without a tab, while the plain player gets
        // no payload at all.
        assertTrue(gui.has("err") && !gui.has("tab"), gui.toString());
    }

    @Test void cmodTogglesTheGuideCamouflage() {
        h.run("Gui /cmod");
        assertTrue(HostRun.read("menu/cmod.json").contains(HostRun.uuid("Gui")));
        int from = mark("Gui");
        h.run("Gui /cmod");
        assertTrue(told("Gui", from, "OFF"), h.chat("Gui", from).toString());
        assertFalse(HostRun.read("menu/cmod.json").contains(HostRun.uuid("Gui")));
        from = mark("Pat");
        // The explicit on argument still does not get a plain player past the staff check.
        h.run("Pat /cmod on");
        assertTrue(told("Pat", from, "Réservé"));
        assertFalse(HostRun.read("menu/cmod.json").contains(HostRun.uuid("Pat")));
    }

    @Test void staffChatSendsTheMessageOnTheStaffChannel() {
        int from = mark("Mod");
        h.run("Mod /sc on se retrouve au spawn");
        // The payload is the world, the sender name and the message, joined by the U+001F
        // separator.
        assertEquals(List.of("spawn\u001fMod\u001fon se retrouve au spawn"), h.payloads("Mod", "telsavel:schat", from));
        from = mark("Pat");
        h.run("Pat /sc coucou");
        assertTrue(h.payloads("Pat", "telsavel:schat", from).isEmpty());
        assertTrue(told("Pat", from, "Réservé au staff"));
    }

    @Test void staffChatRefusesAMessageOver256Characters() {
        int from = mark("Gui");
        // A 257-character message is refused with the 1–256 range. A 256-character one is the
        // largest accepted, so only that message goes out.
        h.run("Gui /sc " + "a".repeat(257), "Gui /sc " + "b".repeat(256));
        assertTrue(told("Gui", from, "1–256"), h.chat("Gui", from).toString());
        assertEquals(List.of("spawn\u001fGui\u001f" + "b".repeat(256)), h.payloads("Gui", "telsavel:schat", from));
    }

    @Test void noclipTogglesFlightAndTellsTheClient() {
        class_1656 ab = h.player("Mod").method_31549();
        h.run("Mod /noclip");
        assertTrue(h.lastPayload("Mod", "noclip").get("on").getAsBoolean());
        // Turning field_7479 off by hand and then ticking shows that noclip restores it on each
        // tick.
        ab.field_7479 = false;
        h.run("tick");
        assertTrue(ab.field_7479 && h.player("Mod").field_5960, "flight and wall crossing are kept each tick");
        h.run("Mod /noclip");
        assertFalse(h.lastPayload("Mod", "noclip").get("on").getAsBoolean());
        // Switching off must clear field_7479, field_7478 and field_5960 together.
        assertFalse(ab.field_7479 || ab.field_7478 || h.player("Mod").field_5960);
    }

    @Test void noclipIsForListedStaffOnlyNotForAnUnlistedOperator() {
        int from = mark("Opy");
        h.run("Opy /noclip", "Pat /noclip");
        // Operator status alone does not grant noclip.
        assertTrue(told("Opy", from, "Réservé au staff"), h.chat("Opy", from).toString());
        assertNull(h.lastPayload("Opy", "noclip"));
        assertNull(h.lastPayload("Pat", "noclip"));
    }

    @Test void nickIsForStaffAndCappedAt32Characters() {
        int from = mark("Pat");
        // Both setting and clearing a nick are refused, so two refusals are counted.
        h.run("Pat /nick Roi", "Pat /nick clear");
        assertEquals(2, h.chat("Pat", from).stream().filter(l -> l.contains("Réservé au staff")).count());
        from = mark("Mod");
        // Thirty-three characters is one over the 32 cap.
        h.run("Mod /nick " + "n".repeat(33));
        assertTrue(told("Mod", from, "32 caractères maximum"), h.chat("Mod", from).toString());
    }

    @Test void blocPrintsTheTargetedBlockId() {
        // Opy stands at (0.5, 64, 0.5) looking along +z: the block two ahead at eye height is aimed.
        h.player("Opy").method_37908().setBlock(new class_2338(0, 65, 2), class_2248.of("minecraft:diamond_ore").method_9564());
        int from = mark("Opy");
        h.run("Opy /bloc");
        assertTrue(told("Opy", from, "minecraft:diamond_ore"), h.chat("Opy", from).toString());
        from = mark("Pat");
        h.run("Pat /blockid");
        assertTrue(told("Pat", from, "Unknown command"), "below level 2 the command is not offered");
    }

    @Test void listedModeratorNotOpGetsTheStaffCommands() {
        int from = mark("Mod");
        h.run("Mod /bloc");
        // The listed modo is not an operator, yet the command exists for it.
        assertFalse(told("Mod", from, "Unknown command"), h.chat("Mod", from).toString());
    }

    @Test void eventStopCancelsTheOpenQuiz() {
        HostRun.write("chat-event-state.json", "{\"announceGen\":0,\"lastAutoAt\":" + System.currentTimeMillis()
                + ",\"active\":{\"open\":true,\"solved\":false,\"id\":\"q1\",\"text\":\"?\",\"answers\":[\"x\"]}}");
        int from = mark("Pat");
        h.run("Pat /event stop");
        assertTrue(told("Pat", from, "Réservé au staff"));
        assertTrue(quizOpen(), "a player cannot stop the quiz");
        // A guide may stop the quiz. The closed state and the cancel message are checked after 20
        // ticks.
        h.run("Gui /event stop", "tick 20");
        assertFalse(quizOpen());
        assertTrue(told("Pat", from, "annulé par le staff"), h.chat("Pat", from).toString());
    }

    static boolean quizOpen() {
        return JsonParser.parseString(HostRun.read("chat-event-state.json")).getAsJsonObject()
                .getAsJsonObject("active").get("open").getAsBoolean();
    }

    // ---- join checks ----

    @Test void maintenanceKicksNonStaffAtJoinAndLetsStaffIn() {
        // kickMsg carries a | that the kick command shows as /.
        HostRun.write("menu/admin-ops.json", "{\"maintenance\":true,\"kickMsg\":\"Retour a 18h|bisous\"}");
        try {
            List<String> out = h.run("join Zed", "quit Gui", "join Gui");
            assertTrue(out.contains("server command: kick Zed Retour a 18h/bisous"), out.toString());
            // A staff member who rejoins during maintenance is not kicked.
            assertFalse(out.stream().anyMatch(l -> l.startsWith("server command: kick Gui")), out.toString());
        } finally {
            // Clears maintenance so joins in other tests are not kicked.
            HostRun.write("menu/admin-ops.json", "{}");
        }
    }

    @Test void motdIsShownAtJoin() {
        HostRun.write("menu/admin-ops.json", "{\"motd\":\"Double XP ce soir\"}");
        try {
            h.run("join Ily");
            // Reads the new player's chat from its first line, since the MOTD comes at join.
            assertTrue(told("Ily", 0, "MOTD") && told("Ily", 0, "Double XP ce soir"), h.chat("Ily", 0).toString());
        } finally {
            HostRun.write("menu/admin-ops.json", "{}");
        }
    }

    // ---- op sync and staff levels ----

    @Test void listedFounderIsOppedAtTheNextSecondAndDeoppedWhenRemoved() {
        h.run("join Neo");
        HostRun.write("chatbadge/staff.json", staff("," + entry("Neo")));
        // The file change alone does not op. The sync acts on the next second of ticks.
        assertFalse(opped("Neo"));
        h.run("tick 20");
        assertTrue(opped("Neo"), "founder opped by the sync");
        HostRun.write("chatbadge/staff.json", staff(""));
        h.run("tick 20");
        assertFalse(opped("Neo"), "an account the sync opped is deopped once unlisted");
    }

    /**
     * The op check these tests rely on, asked of the host's server for the player's profile.
     */
    static boolean opped(String name) { return h.host.server.method_3760().method_14569(h.player(name).method_7334()); }

    @Test void staffListedTwiceKeepsOnlyItsHighestRank() {
        h.run("join Duo");
        // The same player is in both modos and guides, and guides also holds a bare name string
        // with no uuid.
        HostRun.write("chatbadge/staff.json", "{\"founders\":[" + entry("Fon") + "],\"developers\":[],\"modos\":["
                + entry("Duo") + "],\"guides\":[" + entry("Gui") + "," + entry("Duo") + ",\"Nomade\"]}");
        try {
            h.run("Duo /admin");
            // The higher rank wins. The file is rewritten with the lower duplicate removed, while
            // the name-only entry stays.
            assertEquals("MODO", h.lastPayload("Duo", "admin").get("perm").getAsString());
            JsonObject file = JsonParser.parseString(HostRun.read("chatbadge/staff.json")).getAsJsonObject();
            assertTrue(file.getAsJsonArray("guides").toString().contains("\"Nomade\""), "a guide listed by name stays: " + file);
            assertFalse(file.getAsJsonArray("guides").toString().contains(HostRun.uuid("Duo")), file.toString());
            assertTrue(file.getAsJsonArray("modos").toString().contains(HostRun.uuid("Duo")), file.toString());
        } finally {
            HostRun.write("chatbadge/staff.json", staff(""));
        }
    }

    @Test void developerOppedByTheSyncKeepsTheDeveloperLevel() {
        h.run("join Dev");
        // Moves one player into developers without touching the other lists.
        HostRun.write("chatbadge/staff.json", staff("").replace("\"developers\":[]", "\"developers\":[" + entry("Dev") + "]"));
        try {
            h.run("tick 20", "Dev /admin");
            assertTrue(opped("Dev"));
            // Being opped by the sync still leaves the panel at DEV.
            assertEquals("DEV", h.lastPayload("Dev", "admin").get("perm").getAsString());
        } finally {
            HostRun.write("chatbadge/staff.json", staff(""));
        }
    }

    @Test void aGuideRemovedFromTheFileLosesStaffChatAtOnce() {
        h.run("Gui /sc avant");
        // Guides is now empty, and the next message is refused with no tick in between.
        HostRun.write("chatbadge/staff.json", "{\"founders\":[" + entry("Fon") + "],\"developers\":[],\"modos\":["
                + entry("Mod") + "],\"guides\":[]}");
        try {
            int from = mark("Gui");
            h.run("Gui /sc apres");
            assertTrue(h.payloads("Gui", "telsavel:schat", from).isEmpty());
            assertTrue(told("Gui", from, "Réservé au staff"));
        } finally {
            HostRun.write("chatbadge/staff.json", staff(""));
        }
    }
}
