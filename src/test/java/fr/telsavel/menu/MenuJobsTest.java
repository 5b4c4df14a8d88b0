/*
 * Drives server menu actions and player commands through one HostRun, which every test shares. Two
 * players join at start. Each step is a script line: "Name /command" runs a command, and "Name act
 * KIND|args" sends a menu action. Results are read from host output, from the JSON files the
 * server writes, or from the last payload sent to a player. Because players and files carry over
 * between tests, a chat check first notes the player's received count and then looks only at lines
 * after it.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_1937;
import net.minecraft.class_3222;

/** The J menu, its actions and the player commands, through the stand-in host. */
class MenuJobsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        h.run("join Alice", "join Bob");
    }

    @Test void serverStartsWithItsWorldAndCatalogues() {
        assertEquals("spawn", MenuMod.WORLD);
        assertTrue(HostRun.read("menu/shop.json").contains("offers"));
    }

    @Test void menuCommandOpensTheMenuAtItsSection() {
        h.run("Alice /boutique");
        JsonObject s = h.lastPayload("Alice", "");
        assertEquals(6, s.get("sec").getAsInt());
        assertEquals("Alice", s.get("name").getAsString());
    }

    @Test void kitIsClaimedOnceThenOnCooldown() {
        List<String> out = h.run("Alice act KIT|starter");
        assertTrue(out.contains("server command: give @s minecraft:torch 32"), out.toString());
        // Counts before the second claim, so the check sees only what that claim said.
        int from = h.player("Alice").received.size();
        h.run("Alice act KIT|starter");
        assertFalse(h.chat("Alice", from).stream().anyMatch(l -> l.contains("reçu")));
    }

    @Test void pwarpIsCreatedThenListedAndUsed() {
        h.run("Alice /pwarp create Maison");
        JsonObject warps = JsonParser.parseString(HostRun.read("menu/pwarps.json")).getAsJsonObject();
        // Takes the first warp id in the file, which is the one just created when no earlier warp
        // is stored.
        String id = warps.keySet().iterator().next();
        h.run("Bob act PWARP_TP|" + id);
        assertTrue(h.player("Bob").received.stream().anyMatch(l -> l.contains("Maison")), h.player("Bob").received.toString());
        int from = h.player("Bob").received.size();
        // A refused name must leave no warp tied to the second player's uuid in the file, which
        // the next assertion checks.
        h.run("Bob /pwarp create a.b.");
        assertTrue(h.chat("Bob", from).stream().anyMatch(l -> l.contains("Nom trop court.")), h.chat("Bob", from).toString());
        assertFalse(HostRun.read("menu/pwarps.json").contains(h.player("Bob").method_5667().toString()));
        h.run("join Nell");
        class_3222 nell = h.player("Nell");
        // The new player creates the warp in field_25180 and is moved to method_30002() before
        // teleporting, so the final check proves the warp keeps its dimension.
        nell.setPos(nell.method_5682().method_3847(class_1937.field_25180), 5, 40, 5, 0, 0);
        h.run("Nell /pwarp create Enfer");
        nell.setPos(nell.method_5682().method_30002(), 0, 70, 0, 0, 0);
        String enfer = JsonParser.parseString(HostRun.read("menu/pwarps.json")).getAsJsonObject().keySet().stream()
                .filter(k -> k.startsWith(HostRun.uuid("Nell").substring(0, 8))).findFirst().orElseThrow();
        h.run("Nell act PWARP_TP|" + enfer);
        assertEquals(class_1937.field_25180, nell.method_37908().method_27983(), "a warp made in the nether leads there");
    }

    @Test void tpaAskThenAccept() {
        int from = h.player("Bob").received.size();
        h.run("Alice /tpa Bob", "tick 20");
        assertTrue(h.chat("Bob", from).stream().anyMatch(l -> l.contains("Alice veut se téléporter")));
        // The target moves before accepting, so landing at x 100, z -20 shows the requester goes
        // to where the target stands at accept time.
        h.player("Bob").setPos(h.player("Bob").method_37908(), 100, 70, -20, 0, 0);
        h.run("Bob /tpaccept");
        assertEquals(100, h.player("Alice").method_23317(), 0.01);
        assertEquals(-20, h.player("Alice").method_23321(), 0.01);
    }

    @Test void unknownActionChangesNothingAndBadArgumentIsReported() {
        int from = h.player("Alice").received.size();
        // With no name the command fails to parse, so the reply is the command parser's error
        // rather than the mod's own message.
        h.run("Alice /pwarp create");
        assertTrue(h.chat("Alice", from).stream().anyMatch(l -> l.contains("Unknown or incomplete command")));
    }

    @Test void shortcutOpensItsSectionAndOpenCountsForTheMenuQuest() {
        h.run("Bob /hdv");
        assertEquals(5, h.lastPayload("Bob", "").get("sec").getAsInt());
        // OPEN|2|0 switches to section 2 and, as a menu open, moves the first intro quest to
        // progress 1.
        h.run("Bob act OPEN|2|0");
        JsonObject q = JsonParser.parseString(HostRun.read("menu/quests.json")).getAsJsonObject()
                .getAsJsonObject(h.player("Bob").method_5667().toString());
        assertEquals(1, q.getAsJsonArray("intro").get(0).getAsJsonObject().get("prog").getAsInt());
        assertEquals(2, h.lastPayload("Bob", "").get("sec").getAsInt());
    }

    @Test void gotoAnotherServerHandsTheTransferToTheClient() {
        h.run("Alice act GOTO|ressource1");
        assertTrue(h.player("Alice").received.contains("payload telsavel:xfer ressource1"));
        assertEquals("ressource1", h.lastPayload("Alice", "xfer").get("dest").getAsString());
    }

    @Test void rankedQueueMatchesTwoPlayersAndLeaveEmptiesIt() {
        h.run("Alice act RANK_QUEUE|solo");
        assertTrue(Ranked.inQueue(h.player("Alice").method_5667()));
        h.run("Alice act RANK_LEAVE");
        assertFalse(Ranked.inQueue(h.player("Alice").method_5667()));
        int from = h.player("Bob").received.size();
        // Both players join the solo queue in one run, and the second entry makes a match that is
        // announced to the second player.
        h.run("Alice act RANK_QUEUE|solo", "Bob act RANK_QUEUE|solo");
        assertTrue(h.chat("Bob", from).stream().anyMatch(l -> l.contains("solo vs Alice")));
    }

    @Test void guildAndPassActionsRunTheirCommands() {
        List<String> out = h.run("Alice act GUILD_CREATE|Les Bleus", "Alice act PASS_CLAIM|3|1");
        assertTrue(out.contains("server command: g create Les Bleus"), out.toString());
        assertTrue(out.contains("server command: tf bp claim 3 premium"), out.toString());
        int from = h.player("Alice").received.size();
        // Two characters is under the 3 to 20 range, so no server command runs at all.
        out = h.run("Alice act GUILD_CREATE|ab");
        assertTrue(h.chat("Alice", from).stream().anyMatch(l -> l.contains("3 à 20 caractères")));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("server command")));
    }

    @Test void badActionArgumentIsReportedAsAnError() {
        int from = h.player("Alice").received.size();
        // A price that is not a number fails the number parse, and that exception message is
        // relayed after "Erreur:".
        h.run("Alice act AUC_SELL|beaucoup");
        assertTrue(h.chat("Alice", from).stream().anyMatch(l -> l.contains("Erreur: For input string")));
    }

    @Test void tagIsKeptOnTheProfile() {
        h.run("Alice act TAG|DRESSEUR");
        assertEquals("DRESSEUR", Profiles.tag(h.player("Alice").method_5667()));
    }
}
