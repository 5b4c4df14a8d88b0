/*
 * Keeps a capped history of chat messages by id, turns player reports into stored report records
 * and staff notices, and hands new notices to operators. remember fills the "lines" array that
 * report later searches by id, and report and submit both append to "reports" and "notices"
 * through JsonStore.update on the same file. deliver reads "notices" and uses the static seen
 * timestamp to forward only notices newer than the last delivery. adminJson reads "reports" for
 * the admin tab. Per-reporter cooldowns live in two in-memory maps guarded by synchronized blocks.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.server.MinecraftServer;

/** Rapports de chat + report par message : ring buffer persistant et notifications staff. */
public final class ChatReports {
    private static final String FILE = "chat-reports.json";
    private static final int MAX_LINES = 400;
    private static final int MAX_REPORTS = 200;
    /**
     * Time of the last accepted message report for each reporter name, in milliseconds; kept in
     * memory only.
     */
    private static final Map<String, Long> LAST = new HashMap<>();
    /**
     * Time of the last accepted form report for each reporter name, separate from LAST so the two
     * cooldowns do not interact.
     */
    private static final Map<String, Long> FORMS = new HashMap<>();
    /**
     * Timestamp of the newest notice already delivered; because it starts at load time, notices
     * stored before startup are never delivered.
     */
    private static long seen = System.currentTimeMillis();

    private ChatReports() { }

    /** Mémorise un message : garde le ring buffer d'id → auteur/texte/monde. */
    public static void remember(String id, String author, String text, String world) {
        // Messages without an id, author or text are dropped; only world may be null, and it is
        // stored as an empty string.
        if (id == null || id.isEmpty() || author == null || author.isEmpty() || text == null || text.isEmpty()) {
            return;
        }
        String who = clip(author, 32);
        String body = clip(text, 256);
        String server = world == null ? "" : world;
        JsonStore.update(FILE, root -> {
            JsonArray lines = arr(root, "lines");
            // A known id keeps its original author and text and only has world and at refreshed,
            // so the same id never appears twice in the buffer.
            for (int i = 0; i < lines.size(); i++) {
                if (id.equals(str(lines.get(i).getAsJsonObject(), "id"))) {
                    JsonObject existing = lines.get(i).getAsJsonObject();
                    existing.addProperty("world", server);
                    existing.addProperty("at", System.currentTimeMillis());
                    return;
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("author", who);
            entry.addProperty("text", body);
            entry.addProperty("world", server);
            entry.addProperty("at", System.currentTimeMillis());
            lines.add(entry);
            // The oldest entries sit at index 0, so trimming from the front keeps the newest 400;
            // for example, 401 entries lose the first one.
            while (lines.size() > MAX_LINES) {
                lines.remove(0);
            }
        });
    }

    /** Un joueur signale un message par son id. Retourne le message à renvoyer au signaleur. */
    public static String report(String reporter, String messageId) {
        // The id must be exactly eight lowercase hex characters, so anything else is refused
        // before the cooldown is touched.
        if (reporter == null || reporter.isEmpty() || messageId == null || !messageId.matches("[0-9a-f]{8}")) {
            return "§cSignalement invalide.";
        }
        long nowMs = System.currentTimeMillis();
        // The 4-second cooldown is recorded as soon as the check passes, even if the message later
        // turns out to be missing or already reported.
        synchronized (LAST) {
            Long last = LAST.get(reporter);
            if (last != null && nowMs - last < 4000L) {
                return "§cPatiente un instant avant de signaler à nouveau.";
            }
            LAST.put(reporter, nowMs);
        }
        String who = clip(reporter, 32);
        // A one-slot array lets the lambda replace the reply; it keeps the "no longer in history"
        // text when the id is not found in lines.
        String[] reply = { "§cCe message n'est plus dans l'historique." };
        JsonStore.update(FILE, root -> {
            JsonArray lines = arr(root, "lines");
            JsonObject line = null;
            for (int i = 0; i < lines.size(); i++) {
                JsonObject entry = lines.get(i).getAsJsonObject();
                if (messageId.equals(str(entry, "id"))) {
                    line = entry;
                    break;
                }
            }
            if (line == null) {
                return;
            }
            JsonArray reports = arr(root, "reports");
            for (int i = 0; i < reports.size(); i++) {
                JsonObject existing = reports.get(i).getAsJsonObject();
                // Each reporter can flag a given message only once, with names compared
                // case-insensitively; other reporters can still flag the same message.
                if (messageId.equals(str(existing, "id")) && who.equalsIgnoreCase(str(existing, "reporter"))) {
                    reply[0] = "§7Tu as déjà signalé ce message.";
                    return;
                }
            }
            String world = str(line, "world");
            JsonObject report = new JsonObject();
            report.addProperty("id", messageId);
            report.addProperty("reporter", who);
            report.addProperty("author", str(line, "author"));
            report.addProperty("text", str(line, "text"));
            report.addProperty("world", world);
            // The label is computed once here and stored next to the raw world value.
            report.addProperty("server", GlobalChat.label(world));
            report.addProperty("at", nowMs);
            reports.add(report);
            while (reports.size() > MAX_REPORTS) {
                reports.remove(0);
            }
            // Notices form a separate queue capped at 40 that deliver consumes by timestamp,
            // independent of the 200-entry report list.
            JsonArray notices = arr(root, "notices");
            JsonObject notice = new JsonObject();
            notice.addProperty("at", nowMs);
            notice.addProperty("world", world);
            notice.addProperty("author", str(line, "author"));
            notice.addProperty("text", str(line, "text"));
            notice.addProperty("reporter", who);
            notices.add(notice);
            while (notices.size() > 40) {
                notices.remove(0);
            }
            reply[0] = "§eMessage signalé.";
        });
        return reply[0];
    }

    /** Formulaire de report : sujet obligatoire (bug/cheat/joueur/autre) + explication. */
    public static String submit(String reporter, String subject, String rawText, String world) {
        // The checks run in this order: subject, then text length, then reporter, so a bad subject
        // is reported before an empty text.
        if (subjectLabel(subject).isEmpty()) {
            return "§cChoisis un sujet : bug, cheat, joueur ou autre.";
        }
        String body = clip(rawText, 400);
        // Length is measured after flattening, trimming and the 400-character cut; for example, "
        // hello  " counts as 5 and is refused.
        if (body.length() < 8) {
            return "§cExplique le problème (au moins quelques mots).";
        }
        if (reporter == null || reporter.isEmpty()) {
            return "§cReport impossible.";
        }
        long nowMs = System.currentTimeMillis();
        synchronized (FORMS) {
            Long last = FORMS.get(reporter);
            // Forms have their own 15-second cooldown, separate from the one for message reports.
            if (last != null && nowMs - last < 15_000L) {
                return "§cPatiente un instant avant un autre report.";
            }
            FORMS.put(reporter, nowMs);
        }
        String who = clip(reporter, 32);
        String server = world == null ? "" : world;
        JsonStore.update(FILE, root -> {
            JsonArray reports = arr(root, "reports");
            JsonObject report = new JsonObject();
            // The fixed id "form" and empty author mark form reports; their subject field makes
            // noticeText choose the [Report] layout.
            report.addProperty("id", "form");
            report.addProperty("subject", subject);
            report.addProperty("reporter", who);
            report.addProperty("author", "");
            report.addProperty("text", body);
            report.addProperty("world", server);
            report.addProperty("server", GlobalChat.label(server));
            report.addProperty("at", nowMs);
            reports.add(report);
            while (reports.size() > MAX_REPORTS) {
                reports.remove(0);
            }
            JsonArray notices = arr(root, "notices");
            JsonObject notice = new JsonObject();
            notice.addProperty("at", nowMs);
            notice.addProperty("subject", subject);
            notice.addProperty("world", server);
            notice.addProperty("author", "");
            notice.addProperty("text", body);
            notice.addProperty("reporter", who);
            notices.add(notice);
            while (notices.size() > 40) {
                notices.remove(0);
            }
        });
        return "§aReport envoyé. Le staff va le lire.";
    }

    /** Tick staff : livre les nouveaux signalements aux OP en ligne via NotifyBridge. */
    public static void deliver(MinecraftServer server) {
        JsonObject root = JsonStore.read(FILE);
        if (!root.has("notices") || !root.get("notices").isJsonArray()) {
            return;
        }
        JsonArray notices = root.getAsJsonArray("notices");
        // Tracks the newest timestamp among fresh notices; with seen=1000 and notices at 900, 1200
        // and 1500, two lines are kept and seen becomes 1500.
        long max = seen;
        List<String> fresh = new ArrayList<>();
        for (int i = 0; i < notices.size(); i++) {
            JsonObject notice = notices.get(i).getAsJsonObject();
            // A notice without "at" counts as 0 and is therefore never fresh.
            long at = notice.has("at") ? notice.get("at").getAsLong() : 0L;
            if (at <= seen) {
                continue;
            }
            if (at > max) {
                max = at;
            }
            fresh.add(noticeText(notice));
        }
        if (fresh.isEmpty()) {
            return;
        }
        // seen advances before sending, so each line is offered once whether or not an operator is
        // online, and it is not retried later.
        seen = max;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!isOp(player)) {
                continue;
            }
            for (String line : fresh) {
                // Colour codes are stripped by removing each § together with the character after
                // it; for example, "§c[Report]" becomes "[Report]".
                NotifyBridge.send(player, "STAFF", "Report", line.replaceAll("§.", ""));
            }
        }
    }

    /**
     * The layout depends on the subject: a known subject gives the form layout, while message
     * reports carry no subject, so str yields an empty string and the signalement layout with
     * author and reporter is used.
     */
    private static String noticeText(JsonObject notice) {
        String world = GlobalChat.label(str(notice, "world"));
        String subject = subjectLabel(str(notice, "subject"));
        if (!subject.isEmpty()) {
            return "§c[Report] §e[" + subject + "] §d[" + world + "] §f" + str(notice, "reporter")
                    + " §7: §f" + str(notice, "text");
        }
        return "§c[Signalement] §d[" + world + "] §f" + str(notice, "author")
                + " §7» §f" + str(notice, "text")
                + " §8· §7signalé par §f" + str(notice, "reporter");
    }

    /**
     * Only the four exact lowercase keys map to a label; anything else, including null or "Bug",
     * gives an empty string, which submit rejects.
     */
    private static String subjectLabel(String subject) {
        if (subject == null) {
            return "";
        }
        return switch (subject) {
            case "bug" -> "Bug";
            case "cheat" -> "Cheat";
            case "joueur" -> "Joueur";
            case "autre" -> "Autre";
            default -> "";
        };
    }

    /** Snapshot JSON pour l'onglet « Report » du menu admin. */
    public static String adminJson() {
        JsonObject root = JsonStore.read(FILE);
        JsonArray reports = arr(root, "reports");
        JsonArray out = new JsonArray();
        // Returns at most the 80 newest reports, newest first; with 200 stored, i runs from 199
        // down to 120.
        int from = Math.max(0, reports.size() - 80);
        for (int i = reports.size() - 1; i >= from; i--) {
            out.add(reports.get(i));
        }
        JsonObject json = new JsonObject();
        json.addProperty("kind", "admin");
        json.addProperty("tab", "report");
        json.add("reports", out);
        return json.toString();
    }

    /**
     * A missing or non-array key is replaced by a new empty array attached to root, so whatever
     * callers add ends up inside root.
     */
    private static JsonArray arr(JsonObject root, String key) {
        if (root.has(key) && root.get(key).isJsonArray()) {
            return root.getAsJsonArray(key);
        }
        JsonArray fresh = new JsonArray();
        root.add(key, fresh);
        return fresh;
    }

    /**
     * Missing keys and JSON null both read as an empty string, so callers compare and concatenate
     * without null checks.
     */
    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }

    /**
     * Resolved by reflection through method_7334 and method_14569; any exception counts as not op,
     * so that player simply receives no notices.
     */
    private static boolean isOp(class_3222 player) {
        try {
            Object profile = player.getClass().getMethod("method_7334").invoke(player);
            class_3324 manager = player.field_13995.method_3760();
            Object result = manager.getClass().getMethod("method_14569", profile.getClass()).invoke(manager, profile);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Flattens line breaks to spaces and trims before cutting; for example, clip(" a\nb ", 32)
     * gives "a b".
     */
    private static String clip(String text, int max) {
        String flat = text.replace('\n', ' ').replace('\r', ' ').trim();
        return flat.length() > max ? flat.substring(0, max) : flat;
    }
}
