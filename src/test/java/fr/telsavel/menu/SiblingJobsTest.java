/*
 * Checks jobs that go through the points, Pokedollar and Pokemon mods: shop buys, the auction
 * house for items and Pokemon, quest and pass progress, quest claims and key crates. Fourteen
 * players join once. Tests mostly use their own players, since money, parties and listings carry
 * over from test to test. Quest state is set by rewriting menu/quests.json for one player and read
 * back by quest id.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Jobs that run through the sibling mods (points, Pokedollars, Cobblemon), through the stand-in host. */
class SiblingJobsTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        for (String n : List.of("Alice", "Bob", "Carl", "Dana", "Eve", "Fay", "Hal", "Ian", "Jay", "Kim", "Leo", "Mia", "Nina", "Quinn"))
            h.run("join " + n);
    }

    private static String uuid(String name) { return h.player(name).method_5667().toString(); }
    private static long dollars(String name) { return Economy.dollars(h.player(name)).longValue(); }

    private static JsonObject json(String rel) { return JsonParser.parseString(HostRun.read(rel)).getAsJsonObject(); }

    private static long passXp(String name) {
        return json("tf/battlepass.json").getAsJsonObject("players").getAsJsonObject(uuid(name)).get("xp").getAsLong();
    }

    /** The id of the seller's last listing. */
    private static String listing(String seller) {
        // Loops over every listing, so the last match wins. Returns null when the seller has none.
        String id = null;
        for (JsonElement e : Auction.root().getAsJsonArray("listings"))
            if (uuid(seller).equals(e.getAsJsonObject().get("seller").getAsString())) id = e.getAsJsonObject().get("id").getAsString();
        return id;
    }

    /** The uuid of a party Pokemon of that species, or null. */
    private static String inParty(String name, String species) {
        for (JsonElement e : Auction.partyForUi(h.player(name)))
            if (e.getAsJsonObject().get("species").getAsString().equals("cobblemon:" + species)) return e.getAsJsonObject().get("uuid").getAsString();
        return null;
    }

    /** Today's quests of a player, each {@code id:source:target}, none started. */
    private static void quests(String name, String... quests) {
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Paris"));
        JsonArray list = new JsonArray();
        for (String q : quests) {
            // For "d_fish:fish:3" the fields are id d_fish, source fish and target 3.
            String[] f = q.split(":");
            list.add(JsonParser.parseString("{\"id\":\"" + f[0] + "\",\"source\":\"" + f[1] + "\",\"target\":" + f[2]
                    + ",\"prog\":0,\"claimed\":false,\"pd\":500,\"xp\":40,\"coins\":3,\"passXp\":80}"));
        }
        // Overwrites the whole file with this one player's entry. Day is today's epoch day and
        // week is the epoch day of the Monday on or before today, both in the Paris zone, and the
        // weekly list is empty.
        HostRun.write("menu/quests.json", "{\"" + uuid(name) + "\":{\"day\":" + today.toEpochDay() + ",\"week\":"
                + today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay() + ",\"daily\":" + list + ",\"weekly\":[]}}");
    }

    private static int prog(String name, String id) {
        for (JsonElement e : json("menu/quests.json").getAsJsonObject(uuid(name)).getAsJsonArray("daily"))
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject().get("prog").getAsInt();
        // Returns -1 when the player has no daily quest with that id.
        return -1;
    }

    @Test void shopOfferIsBoughtWithCoins() {
        h.run("Alice points coins 1200", "Alice act SHOP_BUY|key_nature");
        // The nature key costs 500 coins, so 1200 - 500 = 700 are left.
        assertEquals(700, json("telsavel-points.json").getAsJsonObject("players").getAsJsonObject(uuid("Alice")).get("coins").getAsLong());
        assertEquals(1, Shop.keys(h.player("Alice").method_5667()).get("nature").getAsInt());
    }

    @Test void shopRefusesAnOfferTheCoinsDoNotCover() {
        int from = h.player("Ian").received.size();
        h.run("Ian points coins 100", "Ian act SHOP_BUY|key_nature");
        // A balance of 100 is under the 500 price. The message shows have/need, and neither coins
        // nor keys change.
        assertTrue(h.chat("Ian", from).stream().anyMatch(l -> l.contains("Coins insuffisants (100/500)")));
        assertEquals(100, Economy.coins(h.player("Ian").method_5667()));
        assertFalse(Shop.keys(h.player("Ian").method_5667()).has("nature"));
    }

    @Test void auctionSaleIsPaidInPokedollarsAtTheSellersNextJoin() {
        h.run("Bob hold minecraft:diamond 3", "Bob act AUC_SELL|200|24");
        String id = listing("Bob");
        // The seller is offline when the sale happens, and the buyer is left with 250 - 200 = 50.
        h.run("quit Bob", "Carl dollars 250");
        List<String> out = h.run("Carl act AUC_BUY|" + id);
        assertTrue(out.contains("server command: give @s minecraft:diamond 3"), out.toString());
        assertEquals(50, dollars("Carl"));
        // Payment arrives at the rejoin: 200 less 5 % is 190.
        h.run("join Bob");
        assertEquals(190, dollars("Bob"), "the price less the 5 % tax");
        // An item with custom data comes back from a cancel with that data kept, as the give
        // command shows.
        h.run("Bob hold minecraft:diamond_sword 1 owner=Bob", "Bob act AUC_SELL|200|24");
        out = h.run("Bob act AUC_CANCEL|" + listing("Bob"));
        assertTrue(out.contains("server command: give @s minecraft:diamond_sword[minecraft:custom_data={owner:\"Bob\"}] 1"), out.toString());
    }

    @Test void auctionRefusesABuyerShortOfPokedollarsAndTheSellerThemself() {
        h.run("Jay hold minecraft:emerald 1", "Jay act AUC_SELL|200|24", "Kim dollars 150");
        String id = listing("Jay");
        int from = h.player("Kim").received.size(), fromJay = h.player("Jay").received.size();
        // The buyer holds 150 of the 200 price, and the seller may not buy their own listing.
        // Afterwards both the balance and the listing are unchanged.
        h.run("Kim act AUC_BUY|" + id, "Jay act AUC_BUY|" + id);
        assertTrue(h.chat("Kim", from).stream().anyMatch(l -> l.contains("Pokédollars insuffisants")));
        assertTrue(h.chat("Jay", fromJay).stream().anyMatch(l -> l.contains("ta propre annonce")));
        assertEquals(150, dollars("Kim"));
        assertEquals(id, listing("Jay"));
    }

    @Test void gtsPokemonIsListedAndBought() {
        // Captures two Pokemon, so selling one still leaves one in the party.
        h.run("Dana capture pikachu 12", "Dana capture eevee 3");
        String pika = inParty("Dana", "pikachu");
        h.run("Dana act AUC_SELL_POKE|" + pika + "|300", "Eve dollars 300");
        assertNull(inParty("Dana", "pikachu"));
        h.run("Eve act AUC_BUY|" + listing("Dana"));
        assertEquals(pika, inParty("Eve", "pikachu"));
        // Entry 0 of the buyer's party is expected to be the bought Pokemon, still at level 12.
        assertEquals(12, Auction.partyForUi(h.player("Eve")).get(0).getAsJsonObject().get("level").getAsInt());
        assertEquals(0, dollars("Eve"));
    }

    @Test void gtsKeepsTheLastPartyPokemonAndACancelledOneGoesToThePcWhenThePartyIsFull() {
        h.run("Leo capture mew 5");
        int from = h.player("Leo").received.size();
        // With mew as the only party member, the sale is refused.
        h.run("Leo act AUC_SELL_POKE|" + inParty("Leo", "mew") + "|100");
        assertTrue(h.chat("Leo", from).stream().anyMatch(l -> l.contains("garder au moins 1 Pokémon")));
        // Five more captures fill the party to six.
        h.run("Leo capture abra", "Leo capture abra", "Leo capture abra", "Leo capture abra", "Leo capture abra");
        String mew = inParty("Leo", "mew");
        // Selling mew leaves five, and the zubat capture fills the party again, so the cancelled
        // mew cannot rejoin it.
        h.run("Leo act AUC_SELL_POKE|" + mew + "|100", "Leo capture zubat");
        h.run("Leo act AUC_CANCEL|" + listing("Leo"));
        assertNull(inParty("Leo", "mew"));
        assertEquals(mew, Auction.pcForUi(h.player("Leo")).get(0).getAsJsonObject().get("uuid").getAsString());
    }

    @Test void captureAdvancesTheCaptureQuestAndTheBattlePass() {
        quests("Fay", "d_capture:capture:5");
        h.run("Fay capture bulbasaur 5");
        assertEquals(1, prog("Fay", "d_capture"));
        // One capture gives 15 pass xp.
        assertEquals(15, passXp("Fay"));
    }

    @Test void battlesHatchingAndFishingFeedTheirQuestsAndThePass() {
        quests("Mia", "d_wild:wild:8", "w_trainer:trainer:10", "w_pvp:pvp:5", "w_hatch:hatch:5", "d_fish:fish:3");
        h.run("Mia battle wild", "Mia battle trainer", "Mia battle pvp Nina", "Mia hatch", "Mia fish");
        for (String q : List.of("d_wild", "w_trainer", "w_pvp", "w_hatch", "d_fish")) assertEquals(1, prog("Mia", q), q);
        // Each event advances its quest by 1. Pass xp adds 10 wild, 20 trainer, 25 pvp, 30 hatch
        // and 12 fish, 97 in all.
        assertEquals(10 + 20 + 25 + 30 + 12, passXp("Mia"));
    }

    @Test void claimedQuestPaysPokedollarsTrainerXpCoinsAndPassXpOnce() {
        quests("Quinn", "d_fish:fish:1");
        // Claiming twice pays once: 500 Pokedollars, 40 trainer xp, 3 coins and 80 pass xp, the
        // values the quests helper writes.
        h.run("Quinn fish", "Quinn act QCLAIM|d_fish", "Quinn act QCLAIM|d_fish");
        assertEquals(500, dollars("Quinn"));
        assertEquals(40, Economy.xp(h.player("Quinn").method_5667()));
        assertEquals(3, Economy.coins(h.player("Quinn").method_5667()));
        // The total is 12 pass xp from the catch plus the 80 from the claim.
        assertEquals(12 + 80, passXp("Quinn"));
    }

    @Test void crateOpensFromAHeldKeyItem() {
        // Puts one glace key straight into the key store.
        JsonStore.update("keys.json", k -> k.add(uuid("Hal"), JsonParser.parseString("{\"glace\":1}")));
        List<String> out = h.run("Hal hold minecraft:tripwire_hook 1 telsavel_cle=glace", "Hal use");
        assertTrue(out.contains("server command: give @s cobblemon:ultra_ball 16"), out.toString());
        // Opening spends the key, runs the reward give command and pays 5000 Pokedollars.
        assertEquals(5000, dollars("Hal"));
        assertEquals(0, Shop.keys(h.player("Hal").method_5667()).get("glace").getAsInt());
    }

    @Test void crateNeedsAKeyTagOnTheItemAndAKeyLeft() {
        int from = h.player("Nina").received.size();
        h.run("Nina hold minecraft:tripwire_hook 1", "Nina use");
        // A hook without the key tag is a plain item, so the crate says nothing.
        assertTrue(h.chat("Nina", from).isEmpty());
        h.run("Nina hold minecraft:tripwire_hook 1 telsavel_cle=glace", "Nina use");
        assertTrue(h.chat("Nina", from).stream().anyMatch(l -> l.contains("Pas de clé glace")));
        // The attempt without a key pays nothing.
        assertEquals(0, dollars("Nina"));
    }
}
