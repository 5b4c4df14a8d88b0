package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Starter pick: 9 starters, delivered server-side by a dispatched Cobblemon command (`pokegiveother`).
 *  The id is checked against a closed whitelist before being put into the command. FR/EN labels. */
public final class Starters {
    private Starters() {}
    /**
     * Level passed as `level=` to every starter given; the same for all nine entries.
     */
    private static final int LEVEL = 5;
    /**
     * One whitelist entry: French label, English label, element type and generation (1 to 3 here).
     */
    private static final class E { final String fr, en, type; final int gen; E(String f,String e,String t,int g){fr=f;en=e;type=t;gen=g;} }
    /** id (official EN name) → FR + EN label, type and generation. Whitelist = source of truth. */
    private static final Map<String, E> LIST = new LinkedHashMap<>();
    static {
        // Insertion order is kept by the LinkedHashMap and is the order sent to the client:
        // generation by generation, grass, fire, water.
        LIST.put("bulbasaur", new E("Bulbizarre", "Bulbasaur", "grass", 1));
        LIST.put("charmander", new E("Salamèche", "Charmander", "fire", 1));
        LIST.put("squirtle", new E("Carapuce", "Squirtle", "water", 1));
        LIST.put("chikorita", new E("Germignon", "Chikorita", "grass", 2));
        LIST.put("cyndaquil", new E("Héricendre", "Cyndaquil", "fire", 2));
        LIST.put("totodile", new E("Kaiminus", "Totodile", "water", 2));
        LIST.put("treecko", new E("Arcko", "Treecko", "grass", 3));
        LIST.put("torchic", new E("Poussifeu", "Torchic", "fire", 3));
        LIST.put("mudkip", new E("Gobou", "Mudkip", "water", 3));
    }

    /** Whitelisted id, or "" if unknown → we refuse to deliver. */
    public static String normalize(String id) {
        if (id == null) return "";
        // Locale.ROOT keeps the lowercasing independent of the server locale, so " Bulbasaur " and
        // "BULBASAUR" both match "bulbasaur".
        String k = id.trim().toLowerCase(Locale.ROOT);
        // Only a map key can come back, so the text placed into the command is always one of nine
        // fixed lowercase words, never caller input.
        return LIST.containsKey(k) ? k : "";
    }

    /** French label for a given id (fallback = id if unknown). */
    public static String label(String id) { E e = LIST.get(normalize(id)); return e == null ? id : e.fr; }

    /** Payload of the client screen (kind=starterpick): list + language. */
    static String payload(class_3222 self) {
        // The language only sets the "lang" field; both labels are always sent.
        boolean isEn = SrvLang.isEn(self);
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, E> en : LIST.entrySet()) {
            JsonObject o = new JsonObject(); o.addProperty("id", en.getKey());
            o.addProperty("fr", en.getValue().fr); o.addProperty("en", en.getValue().en);
            o.addProperty("type", en.getValue().type); o.addProperty("gen", en.getValue().gen); arr.add(o);
        }
        JsonObject d = new JsonObject(); d.addProperty("kind", "starterpick");
        d.addProperty("lang", isEn ? "en" : "fr"); d.add("list", arr); return d.toString();
    }

    /** Gives the starter: player null or id unknown → nothing dispatched.
     *  Dispatches `pokegiveother <player> <id> level=...` silently as the server, not the player.
     *  Logs and notifies the player if the dispatch fails. */
    static void give(class_3222 self, String id) {
        String pid = normalize(id);
        // An unknown id normalizes to "", so nothing is dispatched and the player gets no message.
        if (self == null || pid.isEmpty()) return;
        try {
            // No server means no delivery and no notice.
            MinecraftServer srv = self.method_5682(); if (srv == null) return;
            String cmd = "pokegiveother " + self.method_5820() + " " + pid + " level=" + LEVEL;
            srv.method_3734().method_44252(srv.method_3739().method_9217(), cmd);
        } catch (Throwable f) {
            System.err.println("[telsavel-menu] starter " + pid + " non livré: " + f);
            NotifyBridge.send(self, "WARN", SrvLang.t(self, "Starter", "Starter"),
                    SrvLang.t(self, "Livraison impossible, prévient le staff.", "Delivery failed, please tell the staff."));
        }
    }
}
