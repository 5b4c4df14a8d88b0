/*
 * Runs staff and world jobs on a world2 host: nicknames, permission answers, the block lookup,
 * maintenance and mass kicks, party healing, biome-based legendary pools and arena cleanup. Fonda
 * is written as founder and Momo as moderator before anyone joins; Fonda's admin action then gives
 * Bob grade_ranger, and Olga joins as an operator. Tests that disconnect players rejoin them, or
 * reset the ops file, in finally blocks, so later tests on the same host still find them.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import fr.telsavel.menu.client.TabHud;

/** Staff and world jobs that run through the server-side stand-ins, on ressource1. */
class StandInJobsTest {
    static HostRun h;
    /**
     * The seven legendary ids expected for a desert biome; compared as a set, so the pool's order
     * does not matter.
     */
    static final Set<String> DESERT = Set.of("groudon", "regirock", "regigigas", "tinglu", "heatran", "yveltal", "zacian");

    @BeforeAll static void start() {
        h = new HostRun("world2");
        HostRun.write("chatbadge/staff.json", "{\"founders\":[{\"uuid\":\"" + HostRun.uuid("Fonda") + "\",\"name\":\"Fonda\"}],"
                + "\"modos\":[{\"uuid\":\"" + HostRun.uuid("Momo") + "\",\"name\":\"Momo\"}]}");
        h.run("join Fonda", "join Momo", "join Bob", "join Olga op", "Fonda act ADM_GRADE|Bob|grade_ranger");
    }

    /**
     * Looks in Bob's latest tablist payload text for an entry whose n field equals the whole name,
     * so a name that only contains it does not match.
     */
    static boolean tabShows(String name) { return h.lastPayload("Bob", "tablist").toString().contains("\"n\":\"" + name + "\""); }

    @Test void staffNickIsCarriedByTabListAndGlobalChatUntilCleared() {
        int from = h.player("Momo").received.size();
        h.run("Momo /nick Foo", "Momo say salut");
        assertTrue(h.chat("Momo", from).stream().anyMatch(l -> l.contains("Tu t'appelles maintenant Foo.")), h.chat("Momo", from).toString());
        assertTrue(tabShows("Foo") && !tabShows("Momo"));
        // The client's TabHud keeps the nick keyed by the value method_5667 gives for the player;
        // after the clear it answers null.
        assertEquals("Foo", TabHud.nickOf(h.player("Momo").method_5667()), "the client's tab list keeps the nick for the name tag");
        // The global chat payload is split on GlobalChat.SEP, and field 1 is the sender shown,
        // which is the nick rather than Momo.
        assertEquals("Foo", h.payloads("Momo", "telsavel:gchat", from).get(0).split(GlobalChat.SEP)[1]);
        h.run("Momo /nick clear");
        assertTrue(tabShows("Momo") && !tabShows("Foo"));
        assertNull(TabHud.nickOf(h.player("Momo").method_5667()));
    }

    @Test void permissionChecksAnswerForStaffAndGrades() {
        List<String> out = h.run("Momo perm worldedit.wand", "Bob perm worldedit.wand",
                "Bob perm essentialcommands.home.limit.12", "Bob perm essentialcommands.home.limit.13");
        // Momo's moderator role grants worldedit.wand; Bob's grade allows a home limit of 12 but
        // not 13, and nodes that are not granted answer DEFAULT.
        assertEquals(List.of("Momo perm worldedit.wand: TRUE", "Bob perm worldedit.wand: DEFAULT",
                "Bob perm essentialcommands.home.limit.12: TRUE", "Bob perm essentialcommands.home.limit.13: DEFAULT"), out);
    }

    @Test void blocGivesTheBlockInSight() {
        int from = h.player("Olga").received.size();
        // The first /bloc runs before any look, so it reports no target; after looking at stone,
        // the second names the block.
        h.run("Olga /bloc", "Olga look minecraft:stone", "Olga /bloc");
        assertEquals(List.of("chat §cTu ne vises aucun bloc.", "chat §aBloc : §fminecraft:stone [copier]"), h.chat("Olga", from));
    }

    @Test void maintenanceKickDisconnectsThePlayer() {
        HostRun.write("menu/admin-ops.json", "{\"maintenance\":true,\"kickMsg\":\"Retour vite\"}");
        try {
            List<String> out = h.run("join Zed");
            assertTrue(out.contains("Zed <- disconnect Retour vite") && out.contains("Zed left"), out.toString());
            // Besides the disconnect line, the server's player list must no longer hold Zed.
            assertNull(h.host.server.method_3760().byName("Zed"));
        } finally {
            // Resets the ops file to an empty object, so maintenance does not block joins in later
            // tests.
            HostRun.write("menu/admin-ops.json", "{}");
        }
    }

    @Test void foundersKickAllDisconnectsTheOthersAndNotThemselves() {
        try {
            List<String> out = h.run("Fonda act ADM_KICKALL|Pause");
            assertTrue(out.containsAll(List.of("Momo left", "Bob left", "Olga left")) && !out.contains("Fonda left"), out.toString());
        } finally {
            // Rejoins the three kicked players, Olga again as operator, whether or not the
            // assertion passed.
            h.run("join Momo", "join Bob", "join Olga op");
        }
    }

    @Test void adminPokeHealHealsTheTargetsPartyAndPlayerPokehealStaysTheMods() {
        h.run("Bob capture pikachu 5");
        // Bob has captured exactly one Pikachu, so the admin heal reports a party of one.
        assertTrue(h.run("Fonda act ADM_POKE_HEAL|Bob").contains("pokeheal: Bob's party healed (1 Pokemon)"));
        int from = h.player("Bob").received.size();
        h.run("Bob /pokeheal");
        assertTrue(h.chat("Bob", from).get(0).contains("1 Pokémon soigné(s)."), h.chat("Bob", from).toString());
    }

    @Test void desertBiomeGivesTheDesertPoolToLeginfoAndTheLegendarySpawn() {
        h.run("Bob biome minecraft:desert cobblemon:is_desert", "Bob /leginfo");
        JsonObject info = h.lastPayload("Bob", "leginfo");
        assertEquals("desert", info.get("cat").getAsString());
        Set<String> ids = new HashSet<>();
        info.getAsJsonArray("list").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
        assertEquals(DESERT, ids);
        // Setting nextAt to 1 makes the next legendary spawn already due, so the 20 ticks that
        // follow fire it.
        HostRun.write("legendary_spawn.json", "{\"nextAt\":1}");
        String spawn = h.run("tick 20").stream().filter(l -> l.startsWith("server command: pokespawn")).findFirst().orElse("");
        // The regex keeps the word after cobblemon: in the pokespawn command; if no such command
        // ran, the empty string is not in DESERT and the message shows it.
        assertTrue(DESERT.contains(spawn.replaceAll(".*cobblemon:(\\w+) .*", "$1")), spawn);
    }

    @Test void darkForestGivesTheSpookyPool() {
        h.run("Bob biome minecraft:dark_forest", "Bob /leginfo");
        assertEquals("spooky", h.lastPayload("Bob", "leginfo").get("cat").getAsString());
    }

    @Test void arenaCleanupGetsPastTheDropTable() {
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.err is captured only around the action and restored in finally, so a logged tuto
        // despawn error can be searched for afterwards.
        System.setErr(new PrintStream(seen, true));
        List<String> out;
        try {
            out = h.run("Olga act CINE|skip|intro");   // skipping the intro closes the arena
        } finally {
            System.setErr(err);
        }
        // The item kill command shows the cleanup got past the drop table step.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("server command: kill @e[type=item,")), "the cleanup ran: " + out);
        assertFalse(seen.toString().contains("tuto despawn"), seen.toString());
    }
}
