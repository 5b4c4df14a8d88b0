/*
 * Records each in-game offer purchase as an already fulfilled order: logBuy builds one record from
 * the offer and player, with created, paid and fulfilled times equal, inserts it under its id in
 * the "orders" object of web_orders.json through JsonStore.update, and returns the id.
 */
package fr.telsavel.menu;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_3222;

/**
 * Traçabilité des achats in-game dans web_orders.json, écrite via JsonStore
 * (id : ord_ig_<base36 ms>…, commande marquée comme déjà honorée).
 */
public final class OrderLog {
    private static final String FILE = "web_orders.json";

    private OrderLog() {}

    /** Trace un achat d'offre et renvoie l'id de la commande. */
    public static String logBuy(class_3222 p, JsonObject offer, long price) {
        // The suffix is the random value 1000 to 9998 (upper bound exclusive) in base 36, e.g.
        // 1000 gives "rs" and 9998 gives "7pq", appended directly after the base-36 millisecond
        // time.
        String id = "ord_ig_" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(ThreadLocalRandom.current().nextInt(1000, 9999), 36);
        UUID uuid = p.method_5667();
        // Timestamps are stored in seconds, unlike the millisecond time used in the id.
        long now = System.currentTimeMillis() / 1000L;
        JsonObject rec = new JsonObject();
        rec.addProperty("id", id);
        rec.addProperty("status", "fulfilled");
        // Offer fields that are absent are stored as an empty string, or 0 for extra.
        rec.addProperty("offer_id", offer.has("id") ? offer.get("id").getAsString() : "");
        rec.addProperty("label", offer.has("label") ? offer.get("label").getAsString() : "");
        rec.addProperty("kind", "offer");
        rec.addProperty("type", offer.has("type") ? offer.get("type").getAsString() : "");
        rec.addProperty("data", offer.has("data") ? offer.get("data").getAsString() : "");
        rec.addProperty("extra", offer.has("extra") ? offer.get("extra").getAsInt() : 0);
        rec.addProperty("coins", price);
        rec.addProperty("eur_cents", price); // 1 pokécoin = 1 centime
        rec.addProperty("currency", "eur");
        rec.addProperty("player_uuid", uuid.toString());
        rec.addProperty("player_name", p.method_5820());
        rec.addProperty("uuid_source", "ingame");
        rec.addProperty("email", "");
        rec.addProperty("created_at", now);
        rec.addProperty("paid_at", now);
        rec.addProperty("fulfilled_at", now);
        // Gson stores a null string as JSON null, so the key is present with no value.
        rec.addProperty("stripe_session", (String) null);
        rec.addProperty("fulfilled_via", "ingame_menu");
        JsonStore.update(FILE, d -> {
            // An existing "orders" object is reused; if the key is missing or holds a non-object,
            // a fresh object replaces it. An entry with the same id would be overwritten.
            JsonObject orders = d.has("orders") && d.get("orders").isJsonObject()
                    ? d.getAsJsonObject("orders") : new JsonObject();
            orders.add(id, rec);
            d.add("orders", orders);
        });
        return id;
    }
}
