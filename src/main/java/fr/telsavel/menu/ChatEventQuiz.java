package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Quiz live dans le chat public.
 *
 * <p>Toutes les 30 min (s'il y a au moins un joueur), une question est demandée au service IA
 * local (5010) puis postée dans le chat pour TOUT le monde. Le premier joueur qui écrit la
 * bonne réponse dans le chat la gagne, via {@link #tryAnswerFromChat}. La commande /event est
 * désactivée ; seul /event stop (staff) annule le quiz en cours.</p>
 *
 * <h3>Architecture (pas de lag)</h3>
 * L'appel HTTP au service IA est fait sur un thread worker ; la publication est ensuite
 * renvoyée sur le thread serveur. Chaque tick lit le numéro d'annonce dans l'état partagé et
 * diffuse la dernière ligne si elle est nouvelle. Les écritures de l'état passent par
 * {@link SharedJson#update}.
 *
 * <h3>Banque de questions</h3>
 * Si le service IA est indisponible (ou ne répond pas à temps), on pioche une question
 * EXISTANTE dans la banque {@code chat-event-questions.json} de la difficulté demandée (hors
 * questions posées récemment si possible).
 */
public final class ChatEventQuiz {

    private static final String STATE_FILE = "chat-event-state.json";
    private static final String QUESTIONS_FILE = "chat-event-questions.json";
    private static final String AI_URL = "http://127.0.0.1:5010/event-question";
    private static final int AI_TIMEOUT_MS = 10000; // n'attend que 10 s max : sinon on pioche dans la banque
    private static final int RECENT_LIMIT = 20;
    // Quiz AUTOMATIQUE dès qu'il y a au moins 1 joueur, toutes les 30 min (plus de /event).
    private static final long AUTO_INTERVAL_MS = 30L * 60L * 1000L;
    /** Difficultés FR canoniques + noms EN tolérés (traduits via normalizeDifficulty). */
    private static final String[] DIFFICULTIES = {"facile", "moyen", "difficile", "expert"};
    private static final String[] DIFFICULTY_ALIASES_EN = {"easy", "medium", "hard"};

    private static final String DISABLED_MSG =
        "§7[Event] §fLe quiz est automatique (toutes les 30 min). La commande /event est désactivée.";

    /** Dernier numéro d'annonce déjà diffusé (compté en mémoire côté serveur). */
    private static long seenAnnounceGen = 0L;
    /** Verrou : une seule génération IA à la fois. */
    private static final AtomicBoolean generating = new AtomicBoolean(false);

    private ChatEventQuiz() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /event neutralisée : le quiz part automatiquement toutes les 30 min.
        // La commande reste enregistrée mais renvoie juste un message (sauf /event stop).
        LiteralArgumentBuilder<class_2168> eventCmd;
        eventCmd = class_2170.method_9247("event").executes(ChatEventQuiz::disabledMsg);
        // sous-commandes : difficulté FR + équivalents EN (easy/medium/hard) — toutes neutralisées.
        for (String d : DIFFICULTIES) {
            eventCmd = eventCmd.then(class_2170.method_9247(d).executes(ChatEventQuiz::disabledMsg));
        }
        for (String d : DIFFICULTY_ALIASES_EN) {
            eventCmd = eventCmd.then(class_2170.method_9247(d).executes(ChatEventQuiz::disabledMsg));
        }
        eventCmd = eventCmd.then(class_2170.method_9247("stop").executes(ChatEventQuiz::stop));
        dispatcher.register(eventCmd);
    }

    /** Message unique pour /event et ses sous-commandes de difficulté (FR et EN). */
    private static int disabledMsg(CommandContext<class_2168> ctx) {
        try {
            ctx.getSource().method_9207().method_7353(
                class_2561.method_43470(DISABLED_MSG), false);
        } catch (Exception ignored) {}
        return 0;
    }

    /** Staff (palier ≥ GUIDE via StaffPerms, ou OP vanilla niveau 2). */
    static boolean staffAllowed(class_3222 player, class_2168 src) {
        try {
            if (StaffPerms.can(player, StaffPerms.Level.GUIDE) || StaffPerms.of(player).atLeast(StaffPerms.Level.GUIDE)) return true;
        } catch (Throwable ignored) {}
        try {
            return src.method_9259(2) || player.method_5687(2);
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Lancement automatique (depuis le thread serveur, ≥1 joueur, toutes les 30 min) ------

    /** Déclenche l'appel IA + la génération sur un worker avec une difficulté (aléatoire si null). */
    private static void beginAutoStart(String diff) {
        // Only one generation may run at a time. The flag is cleared in finishStart's finally
        // block, or right here in the worker when no server is available to hand the result back
        // to.
        if (!generating.compareAndSet(false, true)) return;
        // A random difficulty is drawn only from the French names, so the bank lookup and the
        // reward always receive a canonical value.
        final String want = diff != null ? diff
            : DIFFICULTIES[ThreadLocalRandom.current().nextInt(DIFFICULTIES.length)];
        // The recent list is read on the server thread before the worker starts, so the worker
        // only uses this copy.
        final List<String> avoid = recentTexts();
        Thread t = new Thread(() -> {
            try {
                // The HTTP call can block for up to about 12 s (2 s connect plus 10 s read), which
                // is why it runs off the server thread.
                JsonObject aiQ = tryGenerateAi(want, avoid); // hors du thread serveur
                MinecraftServer s = MenuMod.SERVER;
                // Without a server nothing can publish; the flag must be released here or no quiz
                // would ever start again.
                if (s == null) { generating.set(false); return; }
                // Publication and state writes go back to the server thread. A null aiQ makes
                // finishStart fall back to the bank.
                s.execute(() -> finishStart(null, want, aiQ, avoid));
            } catch (Throwable t2) {
                MinecraftServer s = MenuMod.SERVER;
                if (s != null) s.execute(() -> finishStart(null, want, null, avoid));
                else generating.set(false);
            }
        }, "telsavel-event-ai");
        // Daemon, so a pending HTTP call does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /** Vérifie l'intervalle auto ; lance un quiz si possible (≥1 joueur, intervalle écoulé, aucun ouvert). */
    private static void maybeAutoStart(MinecraftServer server) {
        if (server == null) return;
        // Cheap early exit while a generation is in flight.
        if (generating.get()) return;
        try {
            if (server.method_3760().method_14571().isEmpty()) return; // pas de joueur = pas de lancement
        } catch (Throwable ignored) { return; }
        long now = System.currentTimeMillis();
        // Premier contrôle par simple lecture ; la décision définitive est reprise dans
        // SharedJson.update plus bas.
        JsonObject peek = SharedJson.read(STATE_FILE);
        long lastAuto = peek.has("lastAutoAt") ? peek.get("lastAutoAt").getAsLong() : 0L;
        // A missing or zero lastAutoAt means never run. Example: now - lastAuto = 1_799_999 ms is
        // below 1_800_000, so nothing starts.
        if (lastAuto > 0L && now - lastAuto < AUTO_INTERVAL_MS) return;
        if (isOpen(activeOf(peek))) return;
        // Anti double-lancement : on réserve (lastAutoAt=now) dans la mise à jour de l'état.
        final boolean[] reserved = {false};
        // The read above may be stale, so the same checks are repeated inside the update. Only
        // this update can set reserved.
        SharedJson.update(STATE_FILE, st -> {
            long la = st.has("lastAutoAt") ? st.get("lastAutoAt").getAsLong() : 0L;
            if (la > 0L && now - la < AUTO_INTERVAL_MS) return;     // entre-temps déjà réservé/lancé
            if (isOpen(activeOf(st))) return;                       // entre-temps ouvert
            // The slot is reserved before generation. If no question is found, the next attempt
            // still waits a full interval.
            st.addProperty("lastAutoAt", now);                      // réservation
            reserved[0] = true;
        });
        if (!reserved[0]) return;
        beginAutoStart(null); // génération sur worker (difficulté aléatoire)
    }

    /** Publication finale (thread serveur). Met l'état à jour ; résultat signalé via NotifyBridge. */
    private static void finishStart(UUID playerUuid, String want, JsonObject aiQ, List<String> avoid) {
        try {
            final int[] code = {0}; // 0 ok, 1 déjà question, 2 aucune question
            final boolean[] usedBank = {false};
            SharedJson.update(STATE_FILE, st -> {
                JsonObject active = activeOf(st);
                // Another quiz may have opened while the worker was waiting. The AI question is
                // then dropped, and for auto starts (playerUuid null) nobody is notified.
                if (isOpen(active)) { code[0] = 1; return; }
                JsonObject q = aiQ;
                // The bank fallback uses the same difficulty and avoid list that were sent to the
                // AI.
                if (q == null) { q = pickFromBank(want, avoid); usedBank[0] = true; }
                if (q == null) { code[0] = 2; return; }
                // AI questions without an id get a time-based base-36 id, for example 35 ms gives
                // "ai-z".
                String id = q.has("id") && q.get("id").isJsonPrimitive()
                    ? q.get("id").getAsString() : ("ai-" + Long.toString(System.currentTimeMillis(), 36));
                String text = q.has("text") ? q.get("text").getAsString() : "?";
                String diff = q.has("difficulty") ? q.get("difficulty").getAsString() : want;
                // active is either the stored object or a fresh default; st.add("active", active)
                // below attaches it to the state in both cases.
                active.addProperty("open", true);
                active.addProperty("solved", false);
                active.addProperty("id", id);
                active.addProperty("difficulty", diff);
                active.addProperty("text", text);
                active.addProperty("displayAnswer", displayAnswer(q)); // bonne réponse, affichée à la victoire
                active.addProperty("source", usedBank[0] ? "bank" : "ai");
                // Winner fields from the previous round are cleared so they cannot leak into this
                // one.
                active.remove("winnerUuid");
                active.remove("winnerName");
                active.remove("solvedAt");
                // The answers are copied into the state so that AI questions, which are not in the
                // bank file, can still be checked in the chat.
                JsonArray answers = new JsonArray();
                if (q.has("answers") && q.get("answers").isJsonArray()) {
                    for (JsonElement e : q.getAsJsonArray("answers"))
                        if (e.isJsonPrimitive()) answers.add(e.getAsString());
                }
                active.add("answers", answers);
                st.add("active", active);
                st.addProperty("lastQuestionId", id);
                pushRecent(st, text); // évite les répétitions (banque + IA)

                queueAnnounce(st, "§d§l[Event] §r§7" + labelDifficulty(diff) + " §8— §f" + text);
            });
            // Auto starts pass a null UUID, so target is null and every notification below is
            // skipped.
            class_3222 target = findPlayer(playerUuid);
            switch (code[0]) {
                case 1 -> { if (target != null) NotifyBridge.send(target, "WARN", "Event", "Une question est déjà en cours."); }
                case 2 -> { if (target != null) NotifyBridge.send(target, "DANGER", "Event", "Aucune question disponible."); }
                default -> { if (target != null) NotifyBridge.send(target, usedBank[0] ? "INFO" : "SUCCESS", "Event", usedBank[0] ? "Question lancée (banque)" : "Question lancée (tchat global)."); }
            }
        } finally {
            // Runs even if the update throws, so a failed publication cannot block future quizzes.
            generating.set(false);
        }
    }

    private static class_3222 findPlayer(UUID uuid) {
        MinecraftServer server = MenuMod.SERVER;
        if (server == null || uuid == null) return null;
        try { return server.method_3760().method_14602(uuid); } catch (Throwable t) { return null; }
    }

    // ---- Sous-commande : stop --------------------------------------------

    private static int stop(CommandContext<class_2168> ctx) {
        class_3222 p;
        // If the source's player cannot be obtained, the command does nothing and returns 0.
        try { p = ctx.getSource().method_9207(); } catch (Exception e) { return 0; }
        if (!staffAllowed(p, ctx.getSource())) {
            p.method_7353(class_2561.method_43470("§cRéservé au staff."), false);
            return 0;
        }
        final int[] code = {0}; // 0 ok, 1 aucun quiz
        SharedJson.update(STATE_FILE, st -> {
            JsonObject active = activeOf(st);
            if (!isOpen(active)) { code[0] = 1; return; }
            // Clearing the id also makes isOpen false. The winner fields are left untouched.
            active.addProperty("open", false);
            active.addProperty("solved", false);
            active.addProperty("id", "");
            st.add("active", active);
            queueAnnounce(st, "§7[Event] §fLe quiz a été annulé par le staff.");
        });
        if (code[0] == 1) NotifyBridge.send(p, "INFO", "Event", "Aucun quiz en cours.");
        else NotifyBridge.send(p, "SUCCESS", "Event", "Quiz annulé.");
        return 1;
    }

    // ---- Validation d'un message de chat -------

    /**
     * Au premier joueur qui dit la bonne réponse dans le chat : annonce la victoire dans le
     * chat pour tout le monde + récompense le gagnant.
     *
     * @return {@code true} si ce message a gagné le quiz.
     */
    public static boolean tryAnswerFromChat(class_3222 player, String raw) {
        // Blank messages can never win.
        if (player == null || raw == null || raw.isBlank()) return false;
        final String text = raw.trim();
        final String playerName = player.method_5820();
        final String playerUuid = player.method_5667().toString();
        final boolean solved[] = {false};

        // The check and the award happen inside one update, so when two players answer together
        // only the first one sees an unsolved quiz.
        SharedJson.update(STATE_FILE, st -> {
            JsonObject active = activeOf(st);
            if (!isOpen(active)) return;
            if (active.has("solved") && active.get("solved").getAsBoolean()) return;
            JsonObject q = questionFromActiveOrBank(active);
            if (q == null || !matchesAnswer(q, text)) return;
            // Bonne réponse : on récompense selon la difficulté et on garde le gagnant.
            String diff = active.has("difficulty") ? active.get("difficulty").getAsString() : "";
            // Falls back to the question's own difficulty when the state has none stored.
            if (diff.isBlank() && q.has("difficulty")) diff = q.get("difficulty").getAsString();
            long reward = rewardForDifficulty(diff);
            active.addProperty("solved", true);
            active.addProperty("open", false);
            active.addProperty("winnerUuid", playerUuid);
            active.addProperty("winnerName", playerName);
            active.addProperty("solvedAt", System.currentTimeMillis());
            active.addProperty("reward", reward);
            st.add("active", active);
            queueAnnounce(st, "§a[Event] §f" + playerName + " §aa trouvé la bonne réponse : §e" + displayAnswer(q)
                + (reward > 0 ? " §8— §6+" + reward + " ₽" : ""));
            // Récompense versée au gagnant.
            if (reward > 0) {
                // If the payout fails, the quiz still counts as solved and the announcement is
                // still queued.
                try { Economy.giveDollars(player, reward); } catch (Throwable ignored) {}
            }
            solved[0] = true;
        });
        return solved[0];
    }

    /** Normalise une difficulté FR ou EN vers le stockage canonique FR (facile/moyen/difficile/expert). */
    static String normalizeDifficulty(String d) {
        if (d == null) return "";
        return switch (d.toLowerCase(Locale.ROOT).trim()) {
            case "easy"   -> "facile";
            case "medium" -> "moyen";
            case "hard"   -> "difficile";
            // Unknown names pass through lowercased and trimmed, e.g. "Expert " becomes "expert";
            // anything else leads to a zero reward.
            default       -> d.toLowerCase(Locale.ROOT).trim(); // déjà facile/moyen/difficile/expert
        };
    }

    /**
     * Récompense en $ selon la difficulté (FR ou EN)
     * (facile 10k · moyen 15k · difficile 20k · expert 25k). Difficulté inconnue → 0.
     */
    static long rewardForDifficulty(String d) {
        return switch (normalizeDifficulty(d)) {
            case "facile"    -> 10_000L;
            case "moyen"     -> 15_000L;
            case "difficile" -> 20_000L;
            case "expert"    -> 25_000L;
            default          -> 0L;
        };
    }

    // ---- Tick : déclenche le lancement auto + diffuse les annonces en attente ----

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // Lancement automatique du quiz (≥1 joueur, toutes les 30 min). Génération sur worker.
        try { maybeAutoStart(server); } catch (Throwable ignored) {}
        JsonObject st = SharedJson.read(STATE_FILE);
        long gen = st.has("announceGen") ? st.get("announceGen").getAsLong() : 0L;
        // Only the newest line is broadcast; if several announcements are queued between two
        // ticks, the earlier ones are never shown. seenAnnounceGen starts at 0 in memory, so after
        // a restart the last stored line is broadcast once more.
        if (gen <= seenAnnounceGen) return;

        String line = "";
        if (st.has("lastAnnounce") && st.get("lastAnnounce").isJsonObject()) {
            JsonObject a = st.getAsJsonObject("lastAnnounce");
            if (a.has("line")) line = a.get("line").getAsString();
        }
        if (!line.isEmpty()) {
            class_5250 msg = class_2561.method_43470(line);
            for (class_3222 player : server.method_3760().method_14571()) {
                player.method_7353(msg, false);
            }
        }
        // The generation is marked as seen even when the line is empty, so it is never retried.
        seenAnnounceGen = gen;
    }

    /** À appeler sous verrou. Incrémente le numéro d'annonce et mémorise la ligne à diffuser. */
    private static void queueAnnounce(JsonObject st, String line) {
        st.addProperty("announceGen", (st.has("announceGen") ? st.get("announceGen").getAsLong() : 0L) + 1L);
        JsonObject a = new JsonObject();
        a.addProperty("line", line);
        a.addProperty("at", System.currentTimeMillis());
        st.add("lastAnnounce", a);
    }

    // ---- Génération IA (appelée depuis le thread worker) ----

    private static JsonObject tryGenerateAi(String diff, List<String> avoid) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("difficulty", diff);
            JsonArray arr = new JsonArray();
            for (String s : avoid) arr.add(s);
            body.add("avoid", arr); // questions récentes à ne pas reposer

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) URI.create(AI_URL).toURL().openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(AI_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            int code = conn.getResponseCode();
            // On an error status the body is still read, then discarded.
            InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) { conn.disconnect(); return null; }
            String text;
            try (is) { text = new String(is.readAllBytes(), StandardCharsets.UTF_8); } finally { conn.disconnect(); }
            if (code < 200 || code >= 300) return null;
            JsonObject parsed = JsonParser.parseString(text).getAsJsonObject();
            if (!parsed.has("text") || !parsed.has("answers") || !parsed.get("answers").isJsonArray()) return null;
            // A missing difficulty defaults to the requested one, so the reward and label stay
            // defined.
            if (!parsed.has("difficulty")) parsed.addProperty("difficulty", diff);
            return parsed;
        } catch (Throwable t) {
            return null; // on pioche alors dans la banque
        }
    }

    // ---- Banque + mémoire des questions récentes --------------------------

    private static List<String> recentTexts() {
        List<String> out = new ArrayList<>();
        JsonObject st = SharedJson.read(STATE_FILE);
        if (st.has("recentTexts") && st.get("recentTexts").isJsonArray()) {
            for (JsonElement e : st.getAsJsonArray("recentTexts")) {
                if (e.isJsonPrimitive()) out.add(e.getAsString());
            }
        }
        return out;
    }

    /** À appeler sous verrou. Ajoute le texte en tête de la liste récente (borné à RECENT_LIMIT). */
    private static void pushRecent(JsonObject st, String text) {
        JsonArray fresh = new JsonArray();
        fresh.add(text);
        if (st.has("recentTexts") && st.get("recentTexts").isJsonArray()) {
            int kept = 0;
            for (JsonElement e : st.getAsJsonArray("recentTexts")) {
                if (!e.isJsonPrimitive()) continue;
                String s = e.getAsString();
                if (s.equals(text)) continue;
                fresh.add(s);
                // The result holds at most RECENT_LIMIT entries: with 20, that is the new text
                // plus 19 older ones. An older copy of the same text is skipped, so a repeat moves
                // to the front.
                if (++kept >= RECENT_LIMIT - 1) break; // -1 car on a déjà ajouté le nouveau
            }
        }
        st.add("recentTexts", fresh);
    }

    /** Question tirée de la banque pour la difficulté demandée, hors questions récentes si possible. */
    private static JsonObject pickFromBank(String diff, List<String> avoid) {
        JsonObject store = SharedJson.read(QUESTIONS_FILE);
        if (!store.has("questions") || !store.get("questions").isJsonArray()) return null;

        List<String> normAvoid = new ArrayList<>();
        // Both sides are normalized, so differences in case or accents still count as a repeat.
        for (String a : avoid) normAvoid.add(normalize(a));

        List<JsonObject> fresh = new ArrayList<>();
        List<JsonObject> any = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray("questions")) {
            if (!e.isJsonObject()) continue;
            JsonObject q = e.getAsJsonObject();
            if (!q.has("id") || !q.has("text")) continue;
            String qd = q.has("difficulty") ? q.get("difficulty").getAsString() : "";
            // Bank entries must use the same French difficulty name; English aliases are not
            // mapped here.
            if (!diff.equalsIgnoreCase(qd)) continue;
            any.add(q);
            if (!normAvoid.contains(normalize(q.get("text").getAsString()))) fresh.add(q);
        }
        // When every matching question is recent, repeats are allowed rather than returning
        // nothing.
        List<JsonObject> pool = fresh.isEmpty() ? any : fresh;
        if (pool.isEmpty()) return null;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    // ---- Helpers état / normalisation -----------------------------------

    /** Question du quiz en cours : on préfère l'entrée active (IA ou banque), sinon la banque. */
    static JsonObject questionFromActiveOrBank(JsonObject active) {
        // The stored answers take priority. An empty list falls back to the bank lookup by id.
        if (active != null && active.has("answers") && active.get("answers").isJsonArray()
            && active.getAsJsonArray("answers").size() > 0) {
            JsonObject q = new JsonObject();
            if (active.has("id")) q.addProperty("id", active.get("id").getAsString());
            if (active.has("text")) q.addProperty("text", active.get("text").getAsString());
            if (active.has("displayAnswer")) q.addProperty("displayAnswer", active.get("displayAnswer").getAsString());
            q.add("answers", active.get("answers"));
            return q;
        }
        if (active != null && active.has("id")) return questionById(active.get("id").getAsString());
        return null;
    }

    static JsonObject activeOf(JsonObject st) {
        // The default object is not attached to st; callers must st.add it for changes to persist.
        if (st != null && st.has("active") && st.get("active").isJsonObject()) return st.getAsJsonObject("active");
        JsonObject a = new JsonObject();
        a.addProperty("open", false);
        a.addProperty("solved", false);
        a.addProperty("id", "");
        return a;
    }

    static boolean isOpen(JsonObject active) {
        // Open requires open=true, a non-blank id and solved not true; a missing key counts as
        // closed.
        return active != null
            && active.has("open") && active.get("open").getAsBoolean()
            && active.has("id") && !active.get("id").getAsString().isBlank()
            && !(active.has("solved") && active.get("solved").getAsBoolean());
    }

    static JsonObject questionById(String id) {
        if (id == null || id.isBlank()) return null;
        JsonObject store = SharedJson.read(QUESTIONS_FILE);
        if (!store.has("questions") || !store.get("questions").isJsonArray()) return null;
        for (JsonElement e : store.getAsJsonArray("questions")) {
            if (!e.isJsonObject()) continue;
            JsonObject q = e.getAsJsonObject();
            if (q.has("id") && id.equals(q.get("id").getAsString())) return q;
        }
        return null;
    }

    /** Vrai si {@code answer} correspond à l'une des bonnes réponses (normalisé). */
    static boolean matchesAnswer(JsonObject question, String answer) {
        if (!question.has("answers") || !question.get("answers").isJsonArray()) return false;
        String want = normalize(answer);
        // An answer that normalizes to empty, e.g. "!!!", never matches, even an empty stored
        // answer.
        if (want.isEmpty()) return false;
        for (JsonElement e : question.getAsJsonArray("answers")) {
            if (!e.isJsonPrimitive()) continue;
            if (normalize(e.getAsString()).equals(want)) return true;
        }
        return false;
    }

    /** Bonne réponse affichée quand un joueur la trouve. */
    static String displayAnswer(JsonObject question) {
        if (question.has("displayAnswer") && question.get("displayAnswer").isJsonPrimitive())
            return question.get("displayAnswer").getAsString();
        if (question.has("answers") && question.get("answers").isJsonArray()
                && !question.getAsJsonArray("answers").isEmpty())
            return question.getAsJsonArray("answers").get(0).getAsString();
        return "?";
    }

    static String normalize(String s) {
        if (s == null) return "";
        String r = s.trim().toLowerCase(Locale.ROOT);
        // NFD then dropping combining marks strips accents: "Évoli" becomes "evoli".
        r = Normalizer.normalize(r, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Slashes and hyphens become spaces before the filter, so "Ho-Oh" and "ho oh" match.
        r = r.replace('/', ' ').replace('-', ' ');
        // Every remaining character outside a-z, 0-9 and whitespace is dropped, e.g. "M. Mime"
        // becomes "m mime".
        r = r.replaceAll("[^a-z0-9\\s]", "");
        r = r.replaceAll("\\s+", " ").trim();
        return r;
    }

    /** Difficulté en français lisible : normalise les difficultés EN tolérées (easy/medium/hard). */
    static String labelDifficulty(String diff) {
        if (diff == null) return "?";
        return switch (normalizeDifficulty(diff)) {
            case "facile"    -> "Facile";
            case "moyen"     -> "Moyen";
            case "difficile" -> "Difficile";
            case "expert"    -> "Expert";
            default          -> diff;
        };
    }

    public static void ensureState() {
        SharedJson.update(STATE_FILE, st -> {
            // Only missing keys are filled in; existing values are left unchanged.
            if (!st.has("announceGen")) st.addProperty("announceGen", 0L);
            if (!st.has("lastQuestionId")) st.addProperty("lastQuestionId", "");
            if (!st.has("recentTexts")) st.add("recentTexts", new JsonArray());
            if (!st.has("active")) {
                JsonObject a = new JsonObject();
                a.addProperty("open", false);
                a.addProperty("solved", false);
                a.addProperty("id", "");
                st.add("active", a);
            }
            // lastAutoAt absent → timer initialisé à « maintenant » : le PREMIER quiz auto ne part
            // qu'après AUTO_INTERVAL (pas au premier tick).
            if (!st.has("lastAutoAt")) st.addProperty("lastAutoAt", System.currentTimeMillis());
        });
    }
}
