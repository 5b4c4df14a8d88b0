/*
 * Keeps support tickets as JSON objects keyed by ticket id inside the "tickets.json" store, each
 * holding owner uuid and name, subject, category, a status, timestamps and a message array. Writes
 * go through JsonStore.update callbacks that edit the supplied root, while reads take a
 * JsonStore.read snapshot. Status moves between "open", "player_replied", "staff_replied" and
 * "closed", and countOpen treats every status except "closed" as open. Notifications to the owner
 * or to staff are sent only after the update callback returns, using one-element arrays to carry
 * the error or ticket out of the lambda.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_3222;

public final class Tickets {
    private Tickets() {}

    private static final String FILE = "tickets.json";

    public static String open(class_3222 self, String subject, String category, String message) {
        if (self == null) return "Joueur invalide.";
        // The subject is capped at 80 characters and the message at 1500 after clipping, so a
        // message made only of spaces and carriage returns counts as empty.
        String s = clip(subject, 80), m = clip(message, 1500);
        if (s.isEmpty() || m.isEmpty()) return "Sujet et message requis.";
        // The id is "T", the current millis in upper-case base 36, then a random number from 100
        // to 998; for example, 1000 ms would give "TRS" followed by something like "457".
        String tid = "T" + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT) + Integer.toString(ThreadLocalRandom.current().nextInt(100, 999));
        JsonObject t = new JsonObject();
        t.addProperty("id", tid);
        t.addProperty("uuid", self.method_5667().toString());
        t.addProperty("name", self.method_5820());
        t.addProperty("subject", s);
        // A null or empty category is stored as "autre"; any other value is kept as given.
        t.addProperty("category", category == null || category.isEmpty() ? "autre" : category);
        t.addProperty("status", "open");
        t.addProperty("created", System.currentTimeMillis());
        t.addProperty("updated", System.currentTimeMillis());
        JsonArray msgArr = new JsonArray();
        JsonObject first = new JsonObject();
        first.addProperty("from", self.method_5820());
        first.addProperty("staff", false);
        first.addProperty("text", m);
        first.addProperty("at", System.currentTimeMillis());
        msgArr.add(first);
        t.add("messages", msgArr);
        // root.add replaces any existing entry with the same id.
        JsonStore.update(FILE, root -> root.add(tid, t));
        NotifyBridge.send(self, "TICKET", "Ticket ouvert", "#" + tid + " — " + s);
        notifyStaff("Nouveau ticket #" + tid, self.method_5820() + " : " + s);
        return "Ticket #" + tid + " ouvert.";
    }

    public static String reply(class_3222 self, String tid, String message, boolean fromStaff) {
        String m = clip(message, 1500);
        if (m.isEmpty()) return "Message vide.";
        // Lambdas cannot assign captured locals, so these one-element arrays carry the error text
        // and the updated ticket out of the update callback.
        final String[] err = {null};
        final JsonObject[] tk = {null};
        JsonStore.update(FILE, root -> {
            JsonObject t = root.has(tid) && root.get(tid).isJsonObject() ? root.getAsJsonObject(tid) : null;
            if (t == null) { err[0] = "Ticket introuvable."; return; }
            // A staff reply to a closed ticket reopens it as "staff_replied", while a player reply
            // to a closed ticket is refused before anything is appended.
            if ("closed".equals(str(t, "status")) && fromStaff) {
                t.addProperty("status", "staff_replied");
            } else if ("closed".equals(str(t, "status"))) {
                err[0] = "Ticket fermé.";
                return;
            }
            if (!fromStaff) {
                String ownerUuid = str(t, "uuid");
                // Only non-staff replies check ownership, by comparing the caller's uuid string
                // with the stored one.
                if (!self.method_5667().toString().equals(ownerUuid)) { err[0] = "Ce n'est pas ton ticket."; return; }
            }
            // A ticket without a messages array gets a new one, so its first reply becomes message
            // one.
            JsonArray a = t.has("messages") ? t.getAsJsonArray("messages") : new JsonArray();
            JsonObject o = new JsonObject();
            o.addProperty("from", self.method_5820());
            o.addProperty("staff", fromStaff);
            o.addProperty("text", m);
            o.addProperty("at", System.currentTimeMillis());
            a.add(o);
            t.add("messages", a);
            t.addProperty("status", fromStaff ? "staff_replied" : "player_replied");
            t.addProperty("updated", System.currentTimeMillis());
            root.add(tid, t);
            tk[0] = t;
        });
        if (err[0] != null) return err[0];
        if (tk[0] != null) {
            if (fromStaff) {
                // A missing or malformed owner uuid makes UUID.fromString throw, and that notice
                // is dropped without affecting the returned success text.
                try { NotifyBridge.send(UUID.fromString(str(tk[0], "uuid")), "TICKET", "Réponse ticket #" + tid, "Staff : " + clip(m, 80)); } catch (Exception ignored) {}
            } else {
                notifyStaff("Réponse ticket #" + tid, self.method_5820() + " a répondu");
            }
        }
        return "Message envoyé sur #" + tid + ".";
    }

    public static String close(class_3222 self, String tid) {
        final String[] err = {null};
        final JsonObject[] tk = {null};
        JsonStore.update(FILE, root -> {
            JsonObject t = root.has(tid) && root.get(tid).isJsonObject() ? root.getAsJsonObject(tid) : null;
            if (t == null) { err[0] = "Ticket introuvable."; return; }
            // Closing is allowed at GUIDE level or above, or to the ticket's owner, and the
            // closer's name is recorded in closedBy.
            boolean isStaff = StaffPerms.can(self, StaffPerms.Level.GUIDE);
            String ownerUuid = str(t, "uuid");
            if (!isStaff && !self.method_5667().toString().equals(ownerUuid)) { err[0] = "Pas autorisé."; return; }
            t.addProperty("status", "closed");
            t.addProperty("updated", System.currentTimeMillis());
            t.addProperty("closedBy", self.method_5820());
            root.add(tid, t);
            tk[0] = t;
        });
        if (err[0] != null) return err[0];
        if (tk[0] != null) {
            try { NotifyBridge.send(UUID.fromString(str(tk[0], "uuid")), "TICKET", "Ticket fermé", "#" + tid); } catch (Exception ignored) {}
        }
        return "Ticket #" + tid + " fermé.";
    }

    public static String reopen(class_3222 self, String tid) {
        // Reopening is staff-only, checked before the store is touched, and sends no notification.
        if (!StaffPerms.can(self, StaffPerms.Level.GUIDE)) return "Permission refusée.";
        final String[] err = {null};
        JsonStore.update(FILE, root -> {
            JsonObject t = root.has(tid) && root.get(tid).isJsonObject() ? root.getAsJsonObject(tid) : null;
            if (t == null) { err[0] = "Ticket introuvable."; return; }
            t.addProperty("status", "open");
            t.addProperty("updated", System.currentTimeMillis());
            root.add(tid, t);
        });
        return err[0] != null ? err[0] : "Ticket #" + tid + " réouvert.";
    }

    public static List<JsonObject> listAll() {
        JsonObject root = JsonStore.read(FILE);
        List<JsonObject> out = new ArrayList<>();
        for (String k : root.keySet()) {
            if (root.get(k).isJsonObject()) out.add(root.getAsJsonObject(k));
        }
        // Newest activity comes first; a ticket without "updated" sorts as 0 and lands at the end.
        out.sort(Comparator.comparingLong((JsonObject t) -> t.has("updated") ? t.get("updated").getAsLong() : 0L).reversed());
        return out;
    }

    public static List<JsonObject> listFor(UUID playerUuid) {
        List<JsonObject> out = new ArrayList<>();
        String u = playerUuid.toString();
        // Filtering the sorted listAll result keeps the same newest-first order for one player.
        for (JsonObject t : listAll()) {
            if (u.equals(str(t, "uuid"))) out.add(t);
        }
        return out;
    }

    public static JsonObject get(String tid) {
        JsonObject root = JsonStore.read(FILE);
        return root.has(tid) && root.get(tid).isJsonObject() ? root.getAsJsonObject(tid) : null;
    }

    public static int countOpen() {
        // Tickets with no status count as open, because only the exact value "closed" is excluded.
        return (int) listAll().stream().filter(t -> !"closed".equals(str(t, "status"))).count();
    }

    /**
     * Founders, then modos, then guides are notified in turn; a uuid listed under more than one
     * role gets one notice per listing, and any exception stops the remaining notices silently.
     */
    private static void notifyStaff(String title, String body) {
        try {
            for (JsonObject s : StaffPerms.listRole("founders")) {
                if (s.has("uuid")) NotifyBridge.send(UUID.fromString(s.get("uuid").getAsString()), "STAFF", title, body);
            }
            for (JsonObject s : StaffPerms.listRole("modos")) {
                if (s.has("uuid")) NotifyBridge.send(UUID.fromString(s.get("uuid").getAsString()), "STAFF", title, body);
            }
            for (JsonObject s : StaffPerms.listRole("guides")) {
                if (s.has("uuid")) NotifyBridge.send(UUID.fromString(s.get("uuid").getAsString()), "STAFF", title, body);
            }
        } catch (Exception ignored) {}
    }

    private static String str(JsonObject o, String k) {
        // Missing keys and JSON nulls both read as "", so status and uuid comparisons never see
        // null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String clip(String s, int n) {
        if (s == null) return "";
        // Carriage returns become spaces before trimming, so " hi\r\n" turns into "hi"; the cut to
        // n happens after the trim.
        String t = s.replace('\r', ' ').trim();
        return t.length() > n ? t.substring(0, n) : t;
    }
}
