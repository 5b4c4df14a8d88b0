/*
 * Delivers web-shop purchases queued per player in web_pending.json, where each player UUID maps
 * to an array of reward objects. drain runs apply on every object and collects a readable message
 * for each success. It then removes the applied entries from the file through a re-read merge, and
 * afterwards notifies the player once per delivery. apply dispatches on the type field to coins,
 * currencies, grades, keys, item and command grants, battle passes, boosts and shop offers. An
 * exception keeps the entry for the next pass. drainOnline repeats drain for the players currently
 * online.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.class_3222;

/** Pont site -&gt; moteur : applique au joueur les recompenses achetees sur le site
 *  ({@code web_pending.json}). Une action est gardee tant qu'elle n'a pas reussi. */
public final class WebRewards {
    private static final String FILE = "web_pending.json";
    private WebRewards() {}

    public static void drain(class_3222 player) {
        String uuid = player.method_5667().toString();
        JsonObject root = JsonStore.read(FILE);
        if (!root.has(uuid) || !root.get(uuid).isJsonArray()) return;
        JsonArray arr = root.getAsJsonArray(uuid);
        if (arr.size() == 0) return;

        java.util.List<JsonElement> done = new java.util.ArrayList<>();
        java.util.List<String> msgs = new java.util.ArrayList<>();
        for (JsonElement el : arr) {
            // Non-object entries go into done, so they are purged and never retried.
            if (!el.isJsonObject()) { done.add(el); continue; }
            JsonObject o = el.getAsJsonObject();
            // There is no failure limit: a reward that keeps throwing stays queued and is tried
            // again on every drain.
            try {
                msgs.add(apply(player, o));            // applique + message lisible
                done.add(o);
            } catch (Throwable t) {
                // echec -> on garde
            }
        }
        // on ne purge que ce qui a ete applique (les actions gardees attendent le prochain passage)
        JsonStore.update(FILE, f -> {
            java.util.List<JsonElement> rest = new java.util.ArrayList<>();
            if (f.has(uuid) && f.get(uuid).isJsonArray()) for (JsonElement e : f.getAsJsonArray(uuid)) rest.add(e);
            // Each remove takes out one equal element, so entries the site added after the read
            // survive. Of two identical queued rewards, only the applied one is removed.
            for (JsonElement d : done) rest.remove(d);
            // An emptied list removes the player's key instead of leaving an empty array.
            if (rest.isEmpty()) f.remove(uuid);
            else { JsonArray n = new JsonArray(); for (JsonElement k : rest) n.add(k); f.add(uuid, n); }
        });
        // Messages go out only after the file is updated, so an error while notifying cannot make
        // the same rewards apply again.
        for (String m : msgs) NotifyBridge.send(player, "PURCHASE", "Livraison boutique", m);
    }

    /** Applique une action donnee confirmee par le site et renvoie un intitule lisible. */
    public static String apply(class_3222 player, JsonObject o) {
        String type = o.has("type") ? o.get("type").getAsString() : "";
        String data = o.has("data") ? o.get("data").getAsString() : "";
        String label = o.has("label") ? o.get("label").getAsString() : "récompense";
        int extra = o.has("extra") ? o.get("extra").getAsInt() : 0;
        UUID uuid = player.method_5667();

        if ("coins".equals(type)) {
            // Example: data "abc" with extra 50 gives 50 coins. A non-positive amount adds
            // nothing, but the message is still returned and the entry is purged.
            long amt = 0; try { amt = Long.parseLong(data); } catch (Exception e) { amt = o.has("extra") ? o.get("extra").getAsLong() : 0; }
            if (amt > 0) Economy.addCoins(uuid, amt);
            return " +" + amt + " coins (" + label + ")";

        } else if ("currency".equals(type) && "jeton".equalsIgnoreCase(data)) {
            int n = extra > 0 ? extra : 1;
            return "+" + n + " Jeton(s) → " + TfBridge.addJetons(uuid, n);

        } else if ("currency".equals(type) || "bal".equals(type)) {
            String track = o.has("kind") ? o.get("kind").getAsString() : "dollars";
            String op = o.has("mode") ? o.get("mode").getAsString() : "add";
            long amt = 0; try { amt = Long.parseLong(data); } catch (Exception e) { amt = o.has("extra") ? o.get("extra").getAsLong() : 0; }
            String t = track == null ? "dollars" : track.toLowerCase(java.util.Locale.ROOT);
            String m = op == null ? "add" : op.toLowerCase(java.util.Locale.ROOT);
            // Example: mode "take" with data "200" becomes add with -200; Math.abs makes "-200"
            // with take subtract as well.
            if ("sub".equals(m) || "remove".equals(m) || "take".equals(m)) { m = "add"; amt = -Math.abs(amt); }
            net.minecraft.server.MinecraftServer srv = player.field_13995;
            if ("dollars".equals(t) || "pokedollars".equals(t) || "pd".equals(t)) {
                BigInteger r = Economy.adjustDollars(uuid, srv, player, m, amt);
                // A null result throws, so the entry stays queued for a later pass.
                if (r == null) throw new IllegalStateException("dollars_adjust_failed");
                return "Pokédollars → " + r + " (" + label + ")";
            }
            if ("moon".equals(t) || "afk".equals(t) || "lune".equals(t)) {
                // Any mode other than "set" adds, here and for skill and coins.
                long r = "set".equals(m) ? Economy.setMoon(uuid, amt) : Economy.addMoon(uuid, amt);
                return "Points lune → " + r + " (" + label + ")";
            }
            if ("skill".equals(t) || "competence".equals(t)) {
                long r = "set".equals(m) ? Economy.setSkill(uuid, amt) : Economy.addSkill(uuid, amt);
                return "Compétence → " + r + " (" + label + ")";
            }
            // Kinds not listed above fall back to coins.
            long r = "set".equals(m) ? Economy.setCoins(uuid, amt) : Economy.addCoins(uuid, amt);
            return "Coins → " + r + " (" + label + ")";
        }
        else if ("grade".equals(type)) {
            Grades.Def g = Grades.fromOfferData(data);
            if (g == null) {
                // When data names no known grade definition, it is stored as a raw grade with
                // extra, or 5 when extra is not positive, and a tag with the same name is
                // unlocked.
                Profiles.setGrade(uuid, data, extra > 0 ? extra : 5);
                Profiles.unlockTag(uuid, data);
                GradeTeams.apply(player);
                return "Grade " + data + " activé";
            }
            String a = Grades.apply(uuid, g);
            GradeTeams.apply(player);
            return a;

        } else if ("key".equals(type)) {
            // Counts keys in keys.json under the player's UUID and the key name. Example: a first
            // "vote" purchase stores 1, then runs telsavel:give_cle_vote. Names outside the four
            // mapped ones are only counted.
            JsonStore.update("keys.json", root -> {
                JsonObject me = root.has(uuid.toString()) ? root.getAsJsonObject(uuid.toString()) : new JsonObject();
                me.addProperty(data, (me.has(data) ? me.get(data).getAsInt() : 0) + 1);
                root.add(uuid.toString(), me);
            });
            String key = data;
            String fn = "nature".equals(key) ? "telsavel:give_cle_nature"
                    : "glace".equals(key) ? "telsavel:give_cle_glace"
                    : "telsavel".equals(key) ? "telsavel:give_cle_archipel"
                    : "vote".equals(key) ? "telsavel:give_cle_vote" : null;
            if (fn != null) PendingTp.runCmd(player, "function " + fn);
            return "Clé " + key + " +1";

        } else if ("item".equals(type)) {                       // kit/item -> give brut
            int qty = extra > 0 ? extra : 1;
            // Empty data returns a message without giving anything, and the entry is still purged
            // as delivered.
            if (data == null || data.isEmpty()) return "Item manquant";
            PendingTp.runCmd(player, "give @s " + data + " " + qty);
            return label.isEmpty() ? (data + " ×" + qty) : label;

        } else if ("kitcmd".equals(type)) {                     // commande libre
            PendingTp.runCmd(player, data);                     // executee pour ce joueur
            return label;

        } else if ("poke".equals(type)) {
            PendingTp.runCmd(player, "pokegive @s " + data);
            return "Pokémon livré : " + label;

        } else if ("pass".equals(type)) {
            return TfBridge.grantBattlePass(uuid, extra);

        } else if ("boost".equals(type)) {
            return TfBridge.activateBoost(data);

        } else if ("offer".equals(type) || o.has("offerId")) {
            // prefere l'id exact (offerId) ; repli sur data si absent
            String offerId = o.has("offerId") ? o.get("offerId").getAsString() : data;
            // A failed lookup leaves def null, which skips the block check while delivery is still
            // attempted.
            JsonObject def = null; try { def = Shop.findOffer(offerId); } catch (Throwable t) { /* */ }
            String blocked = def != null ? Shop.buyBlockReason(uuid, def) : null;
            // A blocked offer returns a message without any debit, and the entry is purged.
            if (blocked != null) return "Ignoré : " + blocked;
            long debited = 0;
            if (o.has("coinCost")) {
                long c = o.get("coinCost").getAsLong();
                if (c > 0) {
                    // Too few coins throws and keeps the entry queued. The debit happens before
                    // delivery; if delivery throws, the debit is refunded and the error rethrown,
                    // so the entry is retried.
                    if (Economy.coins(uuid) < c) throw new IllegalStateException("insufficient_coins");
                    Economy.addCoins(uuid, -c);          // debit confirme avant la livraison
                    debited = c;
                }
            }
            String deliveredBy;
            try {
                deliveredBy = Shop.deliverOffer(player, offerId);   // delivre l'offre
            } catch (Throwable t) {
                if (debited > 0) Economy.addCoins(uuid, debited);
                throw t;
            }
            // deja possede -> on rembourse le debit
            if (deliveredBy != null && deliveredBy.startsWith("Tu as déjà") && o.has("coinCost")) {
                long c = o.get("coinCost").getAsLong();
                if (c > 0) Economy.addCoins(uuid, c);
            }
            return deliveredBy;

        } else {
            // An unrecognised type has no effect, returns the label and is purged.
            return "Livré : " + label;
        }
    }

    /** Parcourt TOUS les joueurs en ligne et applique leurs commandes en attente. A appeler
     *  periodiquement, pas seulement au join : un cadeau envoye a un joueur DEJA connecte
     *  serait sinon invisible jusqu'au prochain login. */
    public static void drainOnline(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        // The catch sits outside the loop, so an error escaping one player's drain ends this pass
        // for the players after them.
        try {
            for (class_3222 p : server.method_3760().method_14571()) drain(p);
        } catch (Throwable ignored) { /* non bloquant */ }
    }
}
