/*
 * Checks that the admin guild view lists each claim with its world and dimension under the keys
 * `w` and `d`. It also checks that sending those values back in `ADM_GUILD_UNCLAIM` removes the
 * claim. Setup writes a founder and guild 7, holding one claim at x 3, z -2, before Fon joins.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** The staff panel lists a guild's claims with the fields it unclaims them by. */
class AdminGuildClaimsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        HostRun.write("chatbadge/staff.json", "{\"founders\":[{\"uuid\":\"" + HostRun.uuid("Fon") + "\",\"name\":\"Fon\"}],\"developers\":[],\"modos\":[],\"guides\":[]}");
        HostRun.write("telsavel-guilds.json", "{\"guilds\":[{\"id\":7,\"name\":\"Bleus\",\"members\":[],"
                + "\"claims\":[{\"world\":\"spawn\",\"dim\":\"overworld\",\"x\":3,\"z\":-2}]}]}");
        h.run("join Fon");
    }

    @Test void claimsListShowsTheWorldThenUnclaimRemovesIt() {
        h.run("Fon act ADMIN|guild|7|claims");
        JsonObject claim = h.lastPayload("Fon", "admin").getAsJsonObject("detail").getAsJsonArray("claimsList").get(0).getAsJsonObject();
        assertEquals("spawn", claim.get("w").getAsString());
        assertEquals("overworld", claim.get("d").getAsString());
        // The unclaim reuses the listed `w` and `d` with the claim's coordinates. The view is then
        // reopened, so the newest admin payload shows the empty list.
        h.run("Fon act ADM_GUILD_UNCLAIM|7|" + claim.get("w").getAsString() + "|" + claim.get("d").getAsString() + "|3|-2",
                "Fon act ADMIN|guild|7|claims");
        assertEquals(0, h.lastPayload("Fon", "admin").getAsJsonObject("detail").getAsJsonArray("claimsList").size());
    }
}
