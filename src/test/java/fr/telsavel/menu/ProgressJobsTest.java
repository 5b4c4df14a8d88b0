/*
 * Checks battle pass, legendary and tutorial commands and the jobs that run on tick counts. One
 * operator and one plain player join once on world2. Results are read from payloads, from chat and
 * from the JSON files. At 20 ticks per second, "tick 100" advances the server five seconds and
 * "tick 20" advances it one.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Battle pass, legendaries, tutorial and the scheduled jobs, through the stand-in host. */
class ProgressJobsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world2");
        h.run("join Olga op", "join Paul");
    }

    private static JsonObject pass(String name) {
        return JsonParser.parseString(HostRun.read("tf/battlepass.json")).getAsJsonObject().getAsJsonObject("players")
                .getAsJsonObject(h.player(name).method_5667().toString());
    }

    @Test void archipassSetsXpTierAndPremiumForOperatorsOnly() {
        h.run("Olga /archipass tier Paul 42");
        // Tier 42 is stored as 42 × 1000 = 42000 xp.
        assertEquals(42000, pass("Paul").get("xp").getAsLong());
        // With premium set, 100 xp counts as 125, so the total becomes 42000 + 125 = 42125.
        h.run("Olga /archipass premium Paul", "Olga /archipass xp Paul 100");
        assertTrue(pass("Paul").get("premium").getAsBoolean());
        assertEquals(42125, pass("Paul").get("xp").getAsLong(), "premium adds a quarter");
        int from = h.player("Paul").received.size();
        // Neither line may change the xp. The plain player is not offered the command, and 101 is
        // over the tier argument's limit of 100.
        h.run("Paul /archipass xp Paul 100", "Olga /archipass tier Paul 101");
        assertEquals(42125, pass("Paul").get("xp").getAsLong());
        assertTrue(h.chat("Paul", from).contains("chat Unknown command"));
        assertTrue(h.chat("Olga", 0).stream().anyMatch(l -> l.contains("must not be more than 100")));
    }

    @Test void legendaryTimerAndInfoPayloads() {
        h.run("Paul /legtimer", "Paul /leginfo");
        long next = h.lastPayload("Paul", "legtimer_toggle").get("nextAt").getAsLong();
        assertEquals(next, JsonParser.parseString(HostRun.read("legendary_spawn.json")).getAsJsonObject().get("nextAt").getAsLong());
        assertNotNull(h.lastPayload("Paul", "leginfo"));
    }

    @Test void tutorialOpensAsThe2dPageWithoutTheClientCamera() {
        h.run("Paul /tuto");
        assertNotNull(h.lastPayload("Paul", "tuto"));
    }

    @Test void populationAndTabListAreWrittenEveryFiveSeconds() {
        h.run("tick 100");
        // The count file holds 2, the two joined players.
        assertEquals("2", HostRun.read("pop/ressource1.txt").trim());
        assertTrue(HostRun.read("pop/ressource1-players.json").contains("Paul"));
    }

    @Test void siteRewardIsDeliveredAtTheNextSweep() {
        String uuid = h.player("Paul").method_5667().toString();
        HostRun.write("menu/web_pending.json", "{\"" + uuid + "\":[{\"type\":\"pass\",\"extra\":2}]}");
        int from = h.player("Paul").received.size();
        h.run("tick 100");
        // Whitespace is stripped, so the emptied file reads as {} however it is formatted.
        assertEquals("{}", HostRun.read("menu/web_pending.json").replaceAll("\\s", ""));
        assertTrue(h.chat("Paul", from).stream().anyMatch(l -> l.contains("Livraison boutique")));
    }

    @Test void dueLegendarySpawnsNearAPlayerAndIsAnnounced() {
        // A nextAt of 1 ms after the epoch is long past, so the next sweep finds the spawn due.
        HostRun.write("legendary_spawn.json", "{\"nextAt\":1}");
        int from = h.player("Olga").received.size();
        List<String> out = h.run("tick 20");
        assertTrue(out.stream().anyMatch(l -> l.matches("server command: pokespawn cobblemon:\\w+ level=70")), out.toString());
        assertTrue(h.chat("Olga", from).stream().anyMatch(l -> l.contains("est apparu près de")));
        JsonObject state = JsonParser.parseString(HostRun.read("legendary_spawn.json")).getAsJsonObject();
        assertTrue(state.get("nextAt").getAsLong() > System.currentTimeMillis(), "next spawn is rescheduled");
    }
}
