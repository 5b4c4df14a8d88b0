/*
 * Runs the in-game shop: it keeps an offer catalogue in shop.json, checks whether an offer may be
 * bought, charges coins and delivers purchases and gifts, and opens key crates. Every public entry
 * point goes through catalog(), which rereads the file, creates it from defaults when it has no
 * "offers" key, and realigns grade offers with Grades before returning. A sale is checked with
 * buyBlockReason, paid for through Economy, and handed to deliver, which dispatches on the offer's
 * "type" field. A delivery message starting with "Tu as déjà" is the shared signal that tells buy
 * and giftOffer to refund the price. Key counts live in keys.json, shared by deliver, openCrate
 * and keys.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

public final class Shop {
    private Shop() {}

    /**
     * Catalogue file name handed to JsonStore for both reads and writes.
     */
    private static final String FILE = "shop.json";
    public static final String SITE_URL = "https://shop-site.example/boutique";

    /* ========================= Catalogue ========================= */

    public static JsonObject catalog() {
        // The file is reread on every call, so manual edits to shop.json show up without a
        // restart.
        JsonObject obj = JsonStore.read(FILE);
        // An object without an "offers" array is replaced as a whole by the default catalogue and
        // saved at once, so anything else stored in it is lost.
        if (!obj.has("offers")) {
            obj = defaultCatalog();
            JsonStore.write(FILE, obj);
        } else if (syncGradeOffers(obj)) {
            // Writes back only when the sync reports a change, so a catalogue already in line with
            // Grades is never rewritten.
            JsonStore.write(FILE, obj);
        }
        return obj;
    }

    /**
     * Une seule source de vérité pour les grades : {@link Grades}.
     *  - Les offres « type:grade » sont ré-alignées sur Grades (prix, desc, perks,
     *    maisons).
     *  - Les grades qui n'ont pas d'offre sont ajoutés.
     *  - Les grades inconnus sont retirés.
     */
    private static boolean syncGradeOffers(JsonObject obj) {
        // Returns true when anything was changed, dropped or added, which tells catalog() to save
        // the file.
        boolean changed = false;
        Set<String> haveGrades = new HashSet<>();
        Set<String> known = new HashSet<>();
        for (Grades.Def d : Grades.all()) known.add(d.id);

        // Builds a new array of the offers to keep instead of deleting from the array while it is
        // being iterated.
        JsonArray offers = obj.getAsJsonArray("offers");
        JsonArray kept = new JsonArray();
        for (JsonElement e : offers) {
            JsonObject o = e.getAsJsonObject();
            // Only offers whose type is "grade" are inspected; every other offer is copied into
            // kept unchanged.
            if (o.has("type") && "grade".equals(o.get("type").getAsString())) {
                // A missing id becomes the empty string, so lookup falls back to the data field
                // below.
                String oid = o.has("id") ? o.get("id").getAsString() : "";
                Grades.Def d = Grades.byId(oid);
                // The grade is looked up by offer id first, then by the offer's data field, so an
                // offer with a custom id still matches its grade.
                if (d == null && o.has("data")) d = Grades.fromOfferData(o.get("data").getAsString());
                // Grade offers that cannot be resolved, or whose grade is not listed in
                // Grades.all(), are left out of kept, which removes them from the catalogue.
                if (d == null || !known.contains(d.id)) { changed = true; continue; }
                haveGrades.add(d.id);
                // Price, description and perks are overwritten from the grade definition whenever
                // they are missing or differ, so edits to these fields in the file do not last.
                if (!o.has("price") || o.get("price").getAsLong() != d.priceCoins) {
                    o.addProperty("price", d.priceCoins); changed = true;
                }
                // The description is the blurb plus the price with French-style thousands
                // grouping, e.g. a price of 15000 gives "<blurb> — 15 000 P".
                String desc = d.blurb + " — " + String.format(Locale.FRANCE, "%,d", d.priceCoins) + " P";
                if (!o.has("desc") || !desc.equals(o.get("desc").getAsString())) {
                    o.addProperty("desc", desc); changed = true;
                }
                JsonArray pk = new JsonArray();
                for (String s : d.perkLines) pk.add(s);
                // Compared as JSON arrays, so a change in the order of the perk lines also counts
                // as a difference.
                if (!o.has("perks") || !o.get("perks").equals(pk)) {
                    o.add("perks", pk); changed = true;
                }
                // The homes count is corrected only when an "extra" field already exists; it is
                // never added here.
                if (o.has("extra") && o.get("extra").getAsInt() != d.homes) {
                    o.addProperty("extra", d.homes); changed = true;
                }
            }
            kept.add(o);
        }
        // The rebuilt array is installed when something changed or offers were dropped; offers
        // then points at it so that missing grades are appended to the stored array.
        if (changed || kept.size() != offers.size()) {
            obj.add("offers", kept);
            changed = true;
            offers = kept;
        }
        // Each grade with no surviving offer gets a fresh offer in the "grades" category, built
        // the same way as in defaultCatalog.
        for (Grades.Def d : Grades.all()) {
            if (haveGrades.contains(d.id)) continue;
            String desc = d.blurb + " — " + String.format(Locale.FRANCE, "%,d", d.priceCoins) + " P";
            JsonObject o = offer(d.id, d.name, "grades", d.priceCoins, desc, "grade", d.name, d.homes);
            JsonArray pk = new JsonArray();
            for (String s : d.perkLines) pk.add(s);
            o.add("perks", pk);
            offers.add(o);
            changed = true;
        }
        return changed;
    }

    private static JsonObject defaultCatalog() {
        JsonObject o = new JsonObject();
        JsonArray offers = new JsonArray();
        // Expiry time of the flash sales: now plus 7 × 86,400,000 ms, which is 604,800,000 ms, one
        // week after the file is first created.
        long weekEnds = System.currentTimeMillis() + 7L * 86_400_000L;

        // Ventes flash (une semaine)
        offers.add(flash("flash_giratina", "Baby Giratina", "tout", 1500, "poke", "cobblemon:giratina level=5", weekEnds));
        offers.add(flash("flash_kyogre",   "Baby Kyogre",   "tout", 1500, "poke", "cobblemon:kyogre level=5", weekEnds));
        offers.add(flash("flash_palkia",   "Baby Palkia",   "tout", 1500, "poke", "cobblemon:palkia level=5", weekEnds));
        offers.add(flash("flash_rayquaza", "Baby Rayquaza", "tout", 1500, "poke", "cobblemon:rayquaza level=5", weekEnds));

        // Grades — source unique Grades.java
        for (Grades.Def d : Grades.all()) {
            // Grade offers use the grade's name as their data, which deliver resolves back through
            // Grades.fromOfferData.
            String desc = d.blurb + " — " + String.format(Locale.FRANCE, "%,d", d.priceCoins) + " P";
            JsonObject go = offer(d.id, d.name, "grades", d.priceCoins, desc, "grade", d.name, d.homes);
            JsonArray pk = new JsonArray();
            for (String s : d.perkLines) pk.add(s);
            go.add("perks", pk);
            offers.add(go);
        }

        // Clés de caisse mystère
        offers.add(offer("key_nature",      "Clé Nature",  "cles", 500,  "Ouvre la Caisse Nature — 5 €",   "key", "nature", 0));
        offers.add(offer("key_glace",       "Clé Glace",   "cles", 1000, "Ouvre la Caisse Glace — 10 €",   "key", "glace", 0));
        offers.add(offer("key_telsavel", "Clé Horizon", "cles", 1500, "Ouvre la Caisse Horizon — 15 €", "key", "telsavel", 0));

        // Pokémons + Kit + BP
        offers.add(offer("poke_starter", "Starter shiny-lock", "pokemons", 800, "Starter shiny-lock", "poke", "cobblemon:bulbasaur level=5", 0));
        // The data of a "kitcmd" offer is a command run as-is for the player at delivery.
        offers.add(offer("kit_premium",  "Kit Premium", "kits", 200, "Kit Premium", "kitcmd", "give @s cobblemon:ultra_ball 16", 0));
        // For pass offers the extra value is passed on as the number of levels granted; 0 means
        // premium only, and bp_plus20 adds 20.
        offers.add(offer("bp_premium",   "Battle Pass Premium", "pass", 1000, "Battle Pass Premium — équivalent 10 €", "pass", "tf_premium", 0));
        offers.add(offer("bp_plus20",    "Premium + 20 niveaux", "pass", 2000, "Premium + 20 niveaux — équivalent 20 €", "pass", "tf_premium20", 20));

        o.add("offers", offers);
        return o;
    }

    /**
     * Flash offers reuse the label as their description and carry an "ends" timestamp in epoch
     * milliseconds, after which they are filtered out and refused.
     */
    private static JsonObject flash(String id, String label, String cat, long price, String type, String data, long endsAt) {
        JsonObject o = offer(id, label, cat, price, label, type, data, 0);
        o.addProperty("ends", endsAt);
        return o;
    }

    /**
     * Builds the offer shape that the rest of the class reads: id, label, cat, price, desc, type,
     * data and extra are always present.
     */
    private static JsonObject offer(String id, String label, String cat, long price, String desc, String type, String data, int extra) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id); o.addProperty("label", label); o.addProperty("cat", cat);
        o.addProperty("price", price); o.addProperty("desc", desc);
        o.addProperty("type", type); o.addProperty("data", data); o.addProperty("extra", extra);
        return o;
    }

    /** Offres actives filtrées par catégorie. */
    public static JsonArray filtered(String cat) {
        JsonArray out = new JsonArray();
        // Time is read once, so every offer in one call is judged against the same instant.
        long now = System.currentTimeMillis();
        for (JsonElement e : catalog().getAsJsonArray("offers")) {
            JsonObject o = e.getAsJsonObject();
            // Expired offers are skipped in every category view.
            if (o.has("ends") && o.get("ends").getAsLong() < now) continue;
            String oc = o.get("cat").getAsString();
            // A null, empty or "tout" category returns all active offers; otherwise the match
            // ignores case. The flash offers, whose own category is "tout", therefore appear only
            // in the all-offers view.
            if (cat == null || cat.isEmpty() || "tout".equalsIgnoreCase(cat) || cat.equalsIgnoreCase(oc))
                out.add(o);
        }
        return out;
    }

    /** Retrouve une offre par id. */
    public static JsonObject findOffer(String id) {
        // Linear scan that returns the first offer with a matching id, or null; because it goes
        // through catalog(), each lookup also rereads and may resave the file.
        for (JsonElement e : catalog().getAsJsonArray("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (id.equals(o.get("id").getAsString())) return o;
        }
        return null;
    }

    /** Livre une offre (par id) à un joueur connecté. */
    public static String deliverOffer(class_3222 player, String id) {
        // Skips buyBlockReason and payment entirely, so it delivers whatever the offer is.
        JsonObject o = findOffer(id);
        if (o == null) return "Offre introuvable.";
        return deliver(player, o);
    }

    /* ========================= Achat + livraison ========================= */

    public static String deliver(class_3222 player, JsonObject o) {
        // The UUID keys every per-player store touched below.
        UUID uuid = player.method_5667();
        String type  = o.get("type").getAsString();
        String data  = o.get("data").getAsString();
        String label = o.get("label").getAsString();

        // Grade delivery returns early, so it never reaches the generic "Livré" message at the
        // end.
        if ("grade".equals(type)) {
            Grades.Def d = Grades.fromOfferData(data);
            // When no definition matches, the data string itself is stored as the grade and
            // unlocked as a tag, with extra as the second argument to setGrade.
            if (d == null) { // grade absent de Grades : tag brut
                Profiles.setGrade(uuid, data, o.get("extra").getAsInt());
                Profiles.unlockTag(uuid, data);
                GradeTeams.apply(player);
                return "Grade « " + label + " »";
            }
            // Team membership is refreshed after the grade change in both branches so that it
            // reflects the new grade.
            String res = Grades.apply(uuid, d);
            GradeTeams.apply(player);
            return res;
        }
        if ("key".equals(type)) {
            // Increments the counter named by the colour inside the player's object, creating the
            // object or the counter at 0 if needed; e.g. a stored 2 becomes 3.
            JsonStore.update("keys.json", keys -> {
                JsonObject ko = keys.has(uuid.toString()) ? keys.getAsJsonObject(uuid.toString()) : new JsonObject();
                ko.addProperty(data, (ko.has(data) ? ko.get(data).getAsInt() : 0) + 1);
                keys.add(uuid.toString(), ko);
            });
            // Donne aussi l'objet clé via la fonction du datapack.
            String mcfn = switch (data) {
                case "nature"      -> "telsavel:give_cle_nature";
                case "glace"       -> "telsavel:give_cle_glace";
                case "telsavel" -> "telsavel:give_cle_archipel";
                case "vote"        -> "telsavel:give_cle_vote";
                default            -> null;
            };
            // Colours without a datapack function only raise the counter, with no key item given.
            if (mcfn != null) PendingTp.runCmd(player, "function " + mcfn);
        } else if ("kitcmd".equals(type)) {
            PendingTp.runCmd(player, data);
        } else if ("poke".equals(type)) {
            // The offer data is appended to pokegive, so it must hold a species and its arguments,
            // e.g. "cobblemon:kyogre level=5".
            PendingTp.runCmd(player, "pokegive @s " + data);
        } else if ("pass".equals(type)) {
            String tfMsg = TfBridge.grantBattlePass(uuid, o.has("extra") ? o.get("extra").getAsInt() : 0);
            // The message is returned without the label suffix so that it still starts with "Tu as
            // déjà", the prefix that buy and giftOffer check before refunding.
            if (tfMsg.startsWith("Tu as déjà")) return tfMsg; // déjà possédé : l'appelant rembourse
            return tfMsg + " (" + label + ")";
        } else if ("boost".equals(type)) {
            String tfMsg = TfBridge.activateBoost(data);
            return tfMsg + " (" + label + ")";
        } else if ("currency".equals(type) && "jeton".equalsIgnoreCase(data)) {
            // The count comes from extra and is raised to at least 1, so an extra of 0 or less
            // still gives one token.
            int n = o.has("extra") ? o.get("extra").getAsInt() : 1;
            if (n < 1) n = 1;
            return " +" + n + " Jeton(s) → solde " + TfBridge.addJetons(uuid, n) + " (" + label + ")";
        } else if ("coins".equals(type)) {
            // Achat de pièces : montant = data (numérique) sinon extra.
            long coins;
            // A numeric data string sets the amount; any other data, such as text, falls back to
            // extra, and then to 0.
            try { coins = Long.parseLong(data); }
            catch (Exception e) { coins = o.has("extra") ? o.get("extra").getAsLong() : 0; }
            // A zero or negative amount credits nothing, yet the method still reports the
            // delivery.
            if (coins > 0) {
                // Multiplicateur de pièces actif (> 1.0). Lecture défensive.
                try { double cm = AdminEvents.coinsMult(); if (cm > 1.0) coins = Math.round(coins * cm); }
                catch (Throwable ignored) {}
                // With a multiplier of 1.5, 1000 coins become Math.round(1500.0) = 1500; a
                // multiplier of 1.0 or less, or any failure while reading it, leaves the amount as
                // it is.
                Economy.addCoins(uuid, coins);
            }
        }
        // Reached by key, kitcmd, poke and coins offers, and also by an unrecognised type, for
        // which nothing is done.
        return "Livré : " + label;
    }

    /** Raison du refus d'achat ; null = achetable. */
    public static String buyBlockReason(UUID uuid, JsonObject o) {
        // Checks run in a fixed order and the first reason found is returned; null means the
        // purchase may go ahead.
        if (o == null) return "Offre introuvable.";
        if (o.has("ends") && o.get("ends").getAsLong() < System.currentTimeMillis())
            return "Offre expirée.";
        // Missing fields become empty strings, so a sparse offer fails none of the string checks
        // below.
        String type = o.has("type") ? o.get("type").getAsString() : "";
        String data = o.has("data") ? o.get("data").getAsString() : "";
        String cat  = o.has("cat")  ? o.get("cat").getAsString() : "";
        // Pokémons : plus en vente à la boutique.
        if ("poke".equals(type))
            return "Les Pokémon ne sont plus en vente à la boutique.";
        // Kits : plus en vente à la boutique.
        if ("kitcmd".equals(type) || "kits".equals(cat))
            return "Les kits ne sont plus en vente à la boutique.";
        // Jetons : plus en vente à la boutique.
        if ("jetons".equals(cat) || ("currency".equals(type) && "jeton".equalsIgnoreCase(data)))
            return "Les packs Jetons ne sont plus en vente.";
        // Pass : déjà premium ou niveau maximum → refus
        if ("pass".equals(type)) {
            // A pass offer with no level bonus is refused to premium holders; one that adds levels
            // is refused from tier 100 up, whether or not the player is premium.
            int extra = o.has("extra") ? o.get("extra").getAsInt() : 0;
            JsonObject v = TfBridge.battlePassView(uuid);
            boolean prem = v.has("premium") && v.get("premium").getAsBoolean();
            int tier = v.has("tier") ? v.get("tier").getAsInt() : 0;
            if (extra <= 0 && prem) return "Tu as déjà le Battle Pass Premium.";
            if (extra > 0 && tier >= 100) return "Tu as déjà le niveau maximum du Battle Pass.";
        }
        // Grades : refus si le grade est déjà atteint ou inclus dans le grade actuel.
        if ("grade".equals(type)) {
            // The grade is resolved from data first and then from id, the reverse of the order
            // used in syncGradeOffers; an unresolvable grade is not refused here.
            Grades.Def def = Grades.fromOfferData(o.get("data").getAsString());
            if (def == null && o.has("id")) def = Grades.byId(o.get("id").getAsString());
            if (def != null && !Grades.canPurchase(uuid, def)) {
                int rank = Grades.rankOf(uuid);
                // The reason is chosen from the player's current rank: 12 or more reports the
                // maximum grade, a rank equal to the offer's rank reports it as already held, and
                // anything else is treated as included.
                if (rank >= 12) return "Tu as déjà le grade maximum — aucun grade n'est achetable.";
                if (rank == def.rank) return "Tu as déjà le grade « " + def.name + " ».";
                return "Inclus dans ton grade actuel — choisis un grade supérieur.";
            }
        }
        return null;
    }

    /** Achat pour soi-même. Retourne un message (succès ou raison d'échec). */
    public static String buy(class_3222 player, String id) {
        // Order: find the offer, check refusals, check the balance, debit, log, deliver, then
        // refund if delivery reports something already owned.
        JsonObject o = findOffer(id);
        if (o == null) return "Offre introuvable.";
        UUID uuid = player.method_5667();
        String blocked = buyBlockReason(uuid, o);
        if (blocked != null) return blocked;

        long price = o.get("price").getAsLong();
        long bal = Economy.coins(uuid);
        // The message shows balance and price, e.g. "Coins insuffisants (700/1000)."
        if (bal < price) return "Coins insuffisants (" + bal + "/" + price + ").";
        // Coins are taken before delivery, so delivery code can rely on payment having been made.
        Economy.addCoins(uuid, -price);
        // The order is logged before delivery; a null reference simply leaves the bracketed part
        // out of the final message.
        String orderRef = OrderLog.logBuy(player, o, price);
        String msg = deliver(player, o);
        // Only the "Tu as déjà" prefix triggers a refund; any other delivery text counts as
        // success.
        if (msg != null && msg.startsWith("Tu as déjà")) {
            Economy.addCoins(uuid, price); // remboursement
            return msg;
        }
        // The notification is sent only after a delivery that was not refunded.
        NotifyBridge.send(player, "PURCHASE", "Achat confirmé",
                o.get("label").getAsString() + " (−" + price + " coins)");
        return "Achat : " + o.get("label").getAsString() + " (−" + price + " coins)."
                + (orderRef == null ? "" : " [" + orderRef + "]")
                + (msg == null ? "" : " " + msg);
    }

    /* ========================= Cadeaux (coins + offres) ========================= */

    private static final class GiftTarget {
        /**
         * online stays null when the recipient is not connected, which giftOffer uses to choose
         * between delivering now and queueing.
         */
        final UUID uuid; final String name; final class_3222 online;
        GiftTarget(UUID u, String n, class_3222 o) { this.uuid = u; this.name = n; this.online = o; }
    }

    /** Résout une cible (pseudo online, pseudo connu, ou UUID). null si introuvable. */
    private static GiftTarget resolveGiftTarget(class_3222 player, String target) {
        // Blank or null input cannot match anyone and returns null at once.
        if (target == null || target.trim().isEmpty()) return null;
        String needle = target.trim();
        try {
            // First pass: a connected player whose name equals the text, ignoring case; any error
            // while listing players just moves on to the next pass.
            for (class_3222 op : player.field_13995.method_3760().method_14571()) {
                if (op.method_5820().equalsIgnoreCase(needle)) {
                    return new GiftTarget(op.method_5667(), op.method_5820(), op);
                }
            }
        } catch (Throwable ignored) {}
        try {
            // Second pass: if the text parses as a UUID it is accepted even when the player is
            // unknown, with the name taken from the online player, then from known_players.json,
            // and otherwise the text itself.
            UUID u = UUID.fromString(needle);
            class_3222 online = findOnlineUuid(player, u);
            String nm = online != null ? online.method_5820() : needle;
            // A known_players.json entry overrides the online name when its uuid matches.
            try {
                JsonObject kp = JsonStore.read("known_players.json");
                if (kp.has("players") && kp.get("players").isJsonArray()) {
                    for (JsonElement e : kp.getAsJsonArray("players")) {
                        if (!e.isJsonObject()) continue;
                        JsonObject o = e.getAsJsonObject();
                        String ku = o.has("uuid") ? o.get("uuid").getAsString() : "";
                        if (u.toString().equalsIgnoreCase(ku)) {
                            nm = o.has("name") ? o.get("name").getAsString() : nm;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            return new GiftTarget(u, nm, online);
        } catch (Exception ignored) {}
        // Third pass, reached only when the text is not a UUID: looks for a stored player name,
        // ignoring case, that has a non-empty uuid.
        try {
            JsonObject kp = JsonStore.read("known_players.json");
            if (kp.has("players") && kp.get("players").isJsonArray()) {
                for (JsonElement e : kp.getAsJsonArray("players")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    String name = o.has("name") ? o.get("name").getAsString() : "";
                    String ku = o.has("uuid") ? o.get("uuid").getAsString() : "";
                    if (name.equalsIgnoreCase(needle) && !ku.isEmpty()) {
                        UUID u = UUID.fromString(ku);
                        return new GiftTarget(u, name, findOnlineUuid(player, u));
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static class_3222 findOnlineUuid(class_3222 player, UUID u) {
        // Returns null for a missing player, UUID or server instead of throwing.
        if (player == null || u == null || player.field_13995 == null) return null;
        try {
            for (class_3222 op : player.field_13995.method_3760().method_14571())
                if (u.equals(op.method_5667())) return op;
        } catch (Throwable ignored) {}
        return null;
    }

    private static void notifyGift(class_3222 player, GiftTarget target, String what, boolean immediate) {
        // Each notification is wrapped separately, so a failing notice neither blocks the other
        // one nor undoes the gift.
        try { NotifyBridge.send(player, "SUCCESS", "Cadeau envoyé",
                what + " → " + target.name); } catch (Throwable ignored) {}
        // The recipient is told only when connected; the sender is always told.
        if (target.online != null) {
            try { NotifyBridge.send(target.online, "PURCHASE", "Cadeau reçu",
                    player.method_5820() + " t'offre : " + what); } catch (Throwable ignored) {}
        }
    }

    /** Cadeau de pièces : débite l'expéditeur, crédite la cible. */
    public static String giftCoins(class_3222 player, String target, long amount) {
        // Bounds are inclusive: 1 and 1,000,000 are accepted, 0 and 1,000,001 are refused.
        if (amount < 1 || amount > 1_000_000) return "Montant invalide (1 – 1 000 000).";
        UUID from = player.method_5667();
        // The sender's balance is checked before the recipient is resolved, so a poor sender gets
        // the coin error even for an unknown name.
        if (Economy.coins(from) < amount) return "Coins insuffisants.";
        GiftTarget t = resolveGiftTarget(player, target);
        if (t == null) return "Joueur introuvable.";
        // Compares UUIDs, so sending coins to yourself by name or by UUID is refused either way.
        if (t.uuid.equals(from)) return "Tu ne peux pas t'offrir des coins.";

        // Debit comes before credit, and the same amount is used for both, so coins are moved
        // without any multiplier.
        Economy.addCoins(from, -amount);
        Economy.addCoins(t.uuid, amount);
        notifyGift(player, t, amount + " coins", true);
        return "Offert " + amount + " coins à " + t.name + ".";
    }

    /** Cadeau d'une offre : livrée tout de suite si la cible est connectée, sinon mise en file. */
    public static String giftOffer(class_3222 player, String target, String offerId) {
        JsonObject o = findOffer(offerId);
        if (o == null) return "Offre introuvable.";
        // Expiry is checked before the recipient is resolved, so an expired offer is refused
        // whatever the target.
        if (o.has("ends") && o.get("ends").getAsLong() < System.currentTimeMillis()) return "Offre expirée.";

        GiftTarget t = resolveGiftTarget(player, target);
        if (t == null) return "Joueur introuvable.";
        UUID from = player.method_5667();
        if (t.uuid.equals(from)) return "Utilise Acheter pour toi-même.";
        // Le destinataire doit pouvoir acheter l'offre lui-même.
        String blocked = buyBlockReason(t.uuid, o);
        if (blocked != null) return t.name + " : " + blocked;
        // The price is charged to the sender, who never passes through buyBlockReason.
        long price = o.get("price").getAsLong();
        if (Economy.coins(from) < price) return "Coins insuffisants (" + Economy.coins(from) + "/" + price + ").";
        Economy.addCoins(from, -price);

        String label = o.get("label").getAsString();
        if (t.online != null) {
            // A connected recipient goes through the same deliver path as a direct purchase,
            // including the refund on "Tu as déjà".
            String msg = deliver(t.online, o);
            if (msg != null && msg.startsWith("Tu as déjà")) {
                Economy.addCoins(from, price); // remboursement
                return t.name + " : " + msg;
            }
            notifyGift(player, t, label, true);
            return "Offert « " + label + " » (−" + price + " coins) à " + t.name + ".";
        } else {
            // hors-ligne → web_pending (livraison à la connexion)
        String tUuidStr = t.uuid.toString();
        // Appends to the recipient's list in web_pending.json, creating the list when it is
        // missing or not an array.
        JsonStore.update("web_pending.json", root -> {
            JsonArray arr = root.has(tUuidStr) && root.get(tUuidStr).isJsonArray()
                    ? root.getAsJsonArray(tUuidStr) : new JsonArray();
            JsonObject e = new JsonObject();
            // The order id is "gift_" plus the current time in milliseconds; data repeats the
            // offer id so the entry points back to the catalogue offer.
            e.addProperty("orderId", "gift_" + System.currentTimeMillis());
            e.addProperty("offerId", offerId); e.addProperty("label", label + " (cadeau de " + player.method_5820() + ")");
            e.addProperty("type", "offer"); e.addProperty("data", offerId);
            e.addProperty("extra", 0); e.addProperty("at", System.currentTimeMillis());
            e.addProperty("from", player.method_5820());
            arr.add(e); root.add(tUuidStr, arr);
        });
        notifyGift(player, t, label + " (en file)", false);
        return "Offert « " + label + " » (−" + price + " coins) à " + t.name + " (livraison à la connexion).";
        }
    }

    /* ========================= Caisses à clés ========================= */

    /** Ouvre une caisse mystère : consomme 1 clé, donne un lot. */
    public static String openCrate(class_3222 player, String color) {
        UUID uuid = player.method_5667();
        // One-element array so that the update lambda can report success, since a captured local
        // variable cannot be reassigned.
        boolean[] ok = {false};
        // The key count is read, checked and decremented within a single JsonStore.update call;
        // with 0 or no counter the lambda returns without writing, and ok stays false.
        JsonStore.update("keys.json", root -> {
            JsonObject ko = root.has(uuid.toString()) ? root.getAsJsonObject(uuid.toString()) : new JsonObject();
            int n = ko.has(color) ? ko.get(color).getAsInt() : 0;
            if (n <= 0) return;
            ko.addProperty(color, n - 1);
            root.add(uuid.toString(), ko);
            ok[0] = true;
        });
        // Any colour with no key left, including one never bought, stops here before anything is
        // given.
        if (!ok[0]) return "Pas de clé " + color + ".";

        // Retire un objet clé (custom_model_data de la caisse) de l'inventaire
        Integer base = switch (color) {
            // Each known colour maps to a custom_model_data number; the clear command removes one
            // matching tripwire hook, and other colours remove no item.
            case "vote"        -> 2101;
            case "nature"      -> 2102;
            case "glace"       -> 2103;
            case "telsavel" -> 2104;
            default            -> null;
        };
        if (base != null) {
            PendingTp.runCmd(player, "clear @s minecraft:tripwire_hook[minecraft:custom_model_data=" + base + "] 1");
        }

        // Rewards are chosen by exact colour, and each branch gives its items through commands
        // plus a ₽ amount through Economy.giveDollars.
        if ("telsavel".equals(color)) {
            PendingTp.runCmd(player, "give @s cobblemon:ultra_ball 32");
            PendingTp.runCmd(player, "give @s cobblemon:exp_candy_l 8");
            Economy.giveDollars(player, 10_000);
            return "Caisse Horizon (Clé Horizon) : Ultra Balls + Exp. Candies + 10000 ₽ !";
        }
        if ("glace".equals(color)) {
            PendingTp.runCmd(player, "give @s cobblemon:ultra_ball 16");
            PendingTp.runCmd(player, "give @s cobblemon:exp_candy_m 6");
            Economy.giveDollars(player, 5000);
            return "Caisse Glace : Ultra Balls + Exp. Candies + 5000 ₽ !";
        }
        if ("nature".equals(color)) {
            PendingTp.runCmd(player, "give @s cobblemon:great_ball 16");
            PendingTp.runCmd(player, "give @s cobblemon:exp_candy_s 8");
            Economy.giveDollars(player, 2000);
            return "Caisse Nature : Great Balls + Exp. Candies + 2000 ₽ !";
        }
        if ("vote".equals(color)) {
            PendingTp.runCmd(player, "give @s cobblemon:poke_ball 24");
            PendingTp.runCmd(player, "give @s cobblemon:exp_candy_xs 6");
            Economy.giveDollars(player, 1000);
            return "Caisse Vote : Poke Balls + Exp. Candies + 1000 ₽ !";
        }

        // The "rare" colour has no key item to clear, but still needs a counter above 0 in
        // keys.json to reach this point.
        if ("rare".equals(color)) {
            PendingTp.runCmd(player, "give @s cobblemon:ultra_ball 8");
            Economy.giveDollars(player, 2000);
            return "Caisse rare : Ultra Balls + 2000 ₽ !";
        }
        // Any other colour with a key left gets the common reward.
        PendingTp.runCmd(player, "give @s cobblemon:great_ball 8");
        Economy.giveDollars(player, 500);
        return "Caisse commune : Great Balls + 500 ₽ !";
    }

    public static JsonObject keys(UUID uuid) {
        // Reads the player's key counters without writing; a player with no entry gets a new empty
        // object, which is not saved.
        JsonObject root = JsonStore.read("keys.json");
        return root.has(uuid.toString()) ? root.getAsJsonObject(uuid.toString()) : new JsonObject();
    }
}
