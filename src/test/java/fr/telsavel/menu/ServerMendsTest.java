/*
 * Checks three server paths: a grade's fly right, a queued shop reward paid as jetons, and the
 * block-break hook counting toward a harvest quest. One HostRun with two players is shared. Each
 * test sets its state by writing the JSON files the server reads.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Values read under the name they are written under, and the block-break hook. */
class ServerMendsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        h.run("join Alice", "join Bob");
    }

    @Test void eliteGradeGrantsTheClaimFly() {
        Grades.applyOnline(h.player("Alice"), Grades.byId("grade_elite"));
        int from = h.player("Alice").received.size();
        h.run("Alice /fly");
        // Past the grade gate: without a claim, flight is refused for being outside one.
        assertTrue(h.chat("Alice", from).stream().anyMatch(l -> l.contains("seulement dans tes claims")), h.chat("Alice", from).toString());
        // Flight is forced on by hand. Forty ticks later the server must have turned it off, since
        // the player is outside any claim.
        h.player("Alice").method_31549().field_7479 = true;
        h.run("tick 40");
        assertFalse(h.player("Alice").method_31549().field_7479, "flight outside a claim is cut");
    }

    @Test void queuedJetonRewardAddsJetons() {
        String uuid = h.player("Bob").method_5667().toString();
        HostRun.write("menu/web_pending.json", "{\"" + uuid + "\":[{\"type\":\"currency\",\"data\":\"jeton\",\"extra\":3}]}");
        // The pending file is read at the sweep that 100 ticks reach.
        h.run("tick 100");
        JsonObject jetons = JsonParser.parseString(HostRun.read("tf/jetons.json")).getAsJsonObject();
        assertEquals(3, jetons.get(uuid).getAsLong());
    }

    @Test void breakingACropCountsForTheHarvestQuest() {
        String uuid = h.player("Bob").method_5667().toString();
        long day = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Paris")).toEpochDay();
        // Replaces the quest file with one daily harvest quest dated today in the Paris zone, at
        // prog 0 of 20.
        HostRun.write("menu/quests.json", "{\"" + uuid + "\":{\"day\":" + day + ",\"daily\":[{\"id\":\"d_harvest\","
                + "\"source\":\"harvest\",\"prog\":0,\"target\":20,\"claimed\":false}]}}");
        h.run("Bob break minecraft:wheat", "Bob break minecraft:stone");
        JsonObject q = JsonParser.parseString(HostRun.read("menu/quests.json")).getAsJsonObject()
                .getAsJsonObject(uuid);
        int prog = -1;
        for (var e : q.getAsJsonArray("daily"))
            if ("harvest".equals(e.getAsJsonObject().get("source").getAsString())) prog = e.getAsJsonObject().get("prog").getAsInt();
        // Wheat counts and stone does not, so progress is 1. A value of -1 would mean no harvest
        // quest was found.
        assertEquals(1, prog);
    }
}
