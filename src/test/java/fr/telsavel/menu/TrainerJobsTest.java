/*
 * Checks trainer jobs on a world1 host with Alice and Bob: the zone teleport, buying a soft rank,
 * the forge and name-tag teams. Results are read from the player's coordinates, from SoftRanks and
 * Economy, from inventory slots and from the commands the server issues.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

/** Zones, soft ranks, the forge and name-tag teams, through the stand-in host. */
class TrainerJobsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        h.run("join Alice", "join Bob");
    }

    @Test void zoneTeleportsOnTheSpawnServer() {
        h.run("Alice act ZONE|centre");
        // The centre zone lands Alice at -25 and 250 on the two coordinates that method_23317 and
        // method_23321 give.
        assertEquals(-25.0, h.player("Alice").method_23317(), 0.01);
        assertEquals(250.0, h.player("Alice").method_23321(), 0.01);
    }

    @Test void softRankIsBoughtWithPokedollarsOnce() {
        h.run("Bob dollars 300000", "Bob act RANK_BUY|rank_voyageur");
        assertEquals("rank_voyageur", SoftRanks.ofPlayer(h.player("Bob").method_5667()).id);
        // Starting from 300000, 100000 is left, so rank_voyageur costs 200000; the second purchase
        // is refused and leaves the balance unchanged.
        assertEquals("100000", Economy.dollars(h.player("Bob")).toString());
        int from = h.player("Bob").received.size();
        h.run("Bob act RANK_BUY|rank_voyageur");
        assertTrue(h.chat("Bob", from).stream().anyMatch(l -> l.contains("déjà le rang")));
        assertEquals("100000", Economy.dollars(h.player("Bob")).toString());
    }

    @Test void forgeRecipeUnlocksWithCapturesThenTakesItsIngredients() {
        int from = h.player("Alice").received.size();
        h.run("Alice act CRAFT|onix_pickaxe|0|onix_pickaxe");
        assertTrue(h.chat("Alice", from).stream().anyMatch(l -> l.contains("Verrouillé")));
        h.run("Alice capture onix", "Alice hold minecraft:netherite_pickaxe 1");
        // Puts eight hard_stone in slot 5 through method_5447; after the craft that slot must be
        // empty, so the recipe takes all eight.
        h.player("Alice").method_31548().method_5447(5, new class_1799(class_1792.of("cobblemon:hard_stone"), 8));
        List<String> out = h.run("Alice act CRAFT|onix_pickaxe|0|onix_pickaxe");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("server command: give @s minecraft:netherite_pickaxe[")), out.toString());
        assertTrue(h.player("Alice").method_31548().method_5438(5).method_7960());
    }

    @Test void playersGetTheirNameTagTeam() {
        // After 60 ticks, Bob's method_5781 must no longer return null.
        h.run("tick 60");
        assertNotNull(h.player("Bob").method_5781());
    }
}
