package fr.telsavel.menu;

import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

/**
 * Tutoriel guidé : ouverture automatique à la connexion, cinématiques 3D ({@link Cinematic})
 * quand le client a dit hello, sinon tutoriel 2D legacy. Enchaîne intro → starter → reveal →
 * spawn → kit → center, puis marque le joueur comme terminé.
 *
 * <p>Progression stockée dans {@code tutorial.json} via {@link JsonStore}.
 *
 * <p>Spawn : <b>{@code -8.5 143 225.4 -180}</b>.
 */
public final class Tutorial {

    private Tutorial() {}

    private static final String FILE = "tutorial.json";

    /** Joueurs en attente de l'auto-open, clé → ticks restants. */
    private static final Map<UUID, Integer> pending = new ConcurrentHashMap<>();

    /** Joueurs dont le client a "dit hello" (mod client présent → cinématique 3D possible). */
    private static final Map<UUID, String> cineReady = new ConcurrentHashMap<>();

    /** Joueurs ayant déjà eu le délai de grâce — évite les boucles. */
    private static final Set<UUID> helloWaited = ConcurrentHashMap.newKeySet();

    /** Délai avant l'auto-open à la connexion (ticks, 100 = 5 s). */
    private static final int OPEN_DELAY_TICKS = 100;

    /** Délai de grâce supplémentaire quand aucun {@code hello} du client n'a encore été reçu. */
    private static final int HELLO_GRACE_TICKS = 300; // 15 s

    /** Monde où les cinématiques du tutoriel sont jouées. */
    private static final String CINE_WORLD = "spawn";

    // ─────────────────────────────────────────────────── commandes
    /** Enregistre /tuto(,guide,tutorial,cinetuto) [ouvrir] + /cine <séquence> [jouer une cinématique]. */
    public static void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        // All four aliases share one executor, so they behave identically.
        dispatcher.register(net.minecraft.class_2170.method_9247("tuto").executes(c -> cmdOpen(c)));
        dispatcher.register(net.minecraft.class_2170.method_9247("guide").executes(c -> cmdOpen(c)));
        dispatcher.register(net.minecraft.class_2170.method_9247("tutorial").executes(c -> cmdOpen(c)));
        // Alias "/cinetuto" : même ouverture que /tuto.
        dispatcher.register(net.minecraft.class_2170.method_9247("cinetuto").executes(c -> cmdOpen(c)));
        // /cine : réservé au staff. Lance directement une séquence de cinématique au joueur.
        // Séquences connues : intro / reveal / spawn / kit / center.
        dispatcher.register(net.minecraft.class_2170.method_9247("cine")
                .then(net.minecraft.class_2170.method_9244("sequence",
                                com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(Tutorial::cmdCine)));
    }

    /** Exécuteur de {@code /cine <séquence>} — observation staff. */
    private static int cmdCine(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> ctx) {
        net.minecraft.class_3222 p;
        // method_9207 throws when the source is not a player, for example the console. The command
        // then returns 0.
        try { p = ctx.getSource().method_9207(); }
        catch (Exception e) { return 0; }
        // Réservé au staff (niveau MODO).
        if (!StaffPerms.can(p, StaffPerms.Level.MODO)) {
            NotifyBridge.send(p, "WARN", "Cinématique", "Réservé au staff.");
            return 0;
        }
        String seq = com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "sequence");
        if (!cineCapable(p)) {
            NotifyBridge.send(p, "WARN", "Cinématique",
                "Ton client n'a pas encore le pack à jour.");
            return 0;
        }
        // Anchoring happens before the send. An unknown name is not teleported and ends with the
        // warning below.
        anchor(p, seq); // replace le joueur au point d'ancrage de la séquence
        if ("intro".equals(seq)) {
            // L'intro a besoin de l'arène temporaire, comme à la première ouverture.
            TutorialArenaShow.start(p);
        }
        boolean ok = Cinematic.send(p, seq);
        if (!ok) {
            NotifyBridge.send(p, "WARN", "Cinématique",
                "Séquence inconnue : intro, reveal, spawn, kit, center.");
            return 0;
        }
        return 1;
    }

    private static int cmdOpen(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> ctx) {
        // A manual open passes auto=false, which the 2D payload forwards to the client.
        try { net.minecraft.class_3222 p = ctx.getSource().method_9207(); open(p, false);
              System.err.println("[telsavel-menu] /tuto → " + p.method_5820()); return 1; }
        catch (Exception e) {
            System.err.println("[telsavel-menu] /tuto échoué (joueur requis): " + e);
            return 0;
        }
    }

    // ─────────────────────────────────────────────────── ouverture
    /** À la connexion d'un joueur : programme l'auto-open si premier passage (== non terminé). */
    public static void onJoin(net.minecraft.class_3222 p) {
        if (p == null) return;
        UUID u = p.method_5667();
        // À chaque connexion, on oublie le hello de la session précédente : le client doit le renvoyer.
        cineReady.remove(u);
        helloWaited.remove(u);
        // Finished players are never queued, so no auto-open reaches them. Only /tuto can restart
        // the tutorial.
        if (isDone(u)) return;                 // rejoueur : pas de tuto auto (relançable via /tuto)
        pending.put(u, OPEN_DELAY_TICKS);
        System.err.println("[telsavel-menu] tuto auto programmé pour " + p.method_5820());
    }

    /** Au départ d'un joueur : nettoie ses entrées transitoires (pending / cineReady / helloWaited). */
    public static void onQuit(UUID uuid) {
        if (uuid == null) return;
        pending.remove(uuid);
        cineReady.remove(uuid);
        helloWaited.remove(uuid);
    }

    /** Le mod client a acquitté {@code kind:hello}.
     *  Marque le joueur comme "cinématique prête" pour cette session et, s'il n'a pas fini le
     *  tutoriel et qu'aucune arène ne tourne, programme un auto-open rapide (10 ticks).
     */
    public static void markCineReady(net.minecraft.class_3222 p, String version) {
        if (p == null) return;
        UUID u = p.method_5667();
        // La version du mod client n'est retenue que pour le diagnostic.
        cineReady.put(u, version == null ? "?" : version);
        System.err.println("[telsavel-menu] cine hello " + p.method_5820()
                + " v=" + cineReady.get(u));
        if (isDone(u)) return;
        // Auto-open from a hello is only scheduled on the spawn world.
        boolean onSpawn = "spawn".equals(MenuMod.WORLD);
        if (!onSpawn) return;
        // L'arène tuto tourne déjà : le joueur est déjà dans le tuto 3D, pas de second open.
        if (TutorialArenaShow.isRunning()) return;
        // An existing countdown, including a 300-tick grace, is kept rather than shortened to 10.
        // A hello that arrives after the entry was consumed schedules a new open, even if the 2D
        // tutorial was already sent.
        if (!pending.containsKey(u)) {
            pending.put(u, 10);
        }
    }

    /** Appelé chaque tick : auto-open des joueurs en attente quand leur délai est écoulé. */
    public static void tick(MinecraftServer server) {
        if (server == null || pending.isEmpty()) return;
        Iterator<Map.Entry<UUID, Integer>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            // Every pending entry loses one tick per call. An entry that reaches zero is removed
            // before the player is opened, so it fires only once. Example: a join sets 100, so the
            // open runs on the 100th call (5 s at 20 ticks/s).
            Map.Entry<UUID, Integer> e = it.next();
            int t = e.getValue() - 1;
            if (t > 0) { e.setValue(t); continue; }
            it.remove();
            net.minecraft.class_3222 p = server.method_3760().method_14602(e.getKey());
            if (p == null || isDone(e.getKey())) continue; // a quitté / terminé entre-temps
            // Sur le spawn sans hello client reçu : un seul délai de grâce par joueur
            // (set helloWaited), puis ouverture forcée (tuto 2D si toujours pas de hello).
            if ("spawn".equals(MenuMod.WORLD)
                    && !cineReady.containsKey(e.getKey())
                    && helloWaited.add(e.getKey())) {
                // The entry is put back while iterating. The ConcurrentHashMap iterator tolerates
                // this without ConcurrentModificationException.
                pending.put(e.getKey(), HELLO_GRACE_TICKS);
                System.err.println("[telsavel-menu] tuto : grace hello 15s pour " + p.method_5820());
                continue;
            }
            open(p, true);
        }
    }

    /** Démarre le tutoriel : message et titres, arène, puis cinématique cliente (ou 2D en repli). */
    public static void open(net.minecraft.class_3222 p, boolean auto) {
        if (p == null) return;
        UUID u = p.method_5667();

        // Bifurcation selon l'état de l'intro côté TF.
        String state = TfBridge.introState(u);
        // INTRO_SKIPPED is tested before the hello check, so a skipped player never falls back to
        // the 2D tutorial. If the starter exists or the world is not spawn, nothing happens.
        if ("INTRO_SKIPPED".equals(state)) {
            // Intro passée : seul le choix du starter reste proposé s'il manque encore.
            if (starterOf(u).isEmpty() && "spawn".equals(MenuMod.WORLD)) { openStarterPicker(p); return; }
            return;
        }
        // This comes before the NEVER_SEEN prompt, so players without the client mod never see the
        // Discover / Skip choice.
        if (!cineCapable(p)) {                // pas de hello → tuto 2D, rien d'autre
            openLegacy(p, auto);
            System.err.println("[telsavel-menu] tuto 2D (pas de hello) → " + p.method_5820());
            return;
        }
        if ("INTRO_NEVER_SEEN".equals(state)) { // 1re fois → on propose le choix Découvrir / Passer
            promptIntroChoice(p);
            return;
        }

        setStep(p, "intro");
        anchor(p, "intro");
        p.method_7353(class_2561.method_43470(
            "Trainer Frontier — métiers, Safari, donjons, tours, Warzone, Ligue, villes."),
            false);
        try {
            net.minecraft.server.MinecraftServer srv = p.field_13995;
            if (srv != null) {
                // Double quotes are stripped because the name is spliced into command text that
                // the server parses.
                String nm = p.method_5820().replace("\"", "");
                srv.method_3734().method_44252(srv.method_3739().method_9217(),
                    "title " + nm + " title {\"text\":\"Trainer Frontier\",\"color\":\"gold\"}");
                srv.method_3734().method_44252(srv.method_3739().method_9217(),
                    "title " + nm + " subtitle {\"text\":\"La ligue t'attend\",\"color\":\"yellow\"}");
            }
        } catch (Throwable t) {
            // titres facultatifs
        }
        TutorialArenaShow.start(p);
        // If the intro cannot be sent, the arena started just above is cleaned before the 2D
        // fallback. Otherwise isRunning would keep blocking later hello-triggered opens.
        if (!Cinematic.send(p, "intro")) { TutorialArenaShow.cleanup(p.field_13995); openLegacy(p, auto); } // envoi échoué → arène fermée, tuto 2D
        else System.err.println("[telsavel-menu] tuto intro 3D → " + p.method_5820());
    }

    /** Premier passage (NEVER_SEEN) : propose en chat le choix Découvrir / Passer via liens cliquables. */
    private static void promptIntroChoice(net.minecraft.class_3222 p) {
        String nm = p.method_5820().replace("\"", "");
        String json = "[{\"text\":\"Trainer Frontier — \",\"color\":\"gold\",\"bold\":true},"
            + "{\"text\":\"Découvrir\",\"color\":\"yellow\",\"underlined\":true,"
            + "\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/tf intro DECOUVRIR\"},"
            + "\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"Lancer la cinématique\"}},"
            + "{\"text\":\"   \",\"color\":\"white\"},"
            + "{\"text\":\"Passer\",\"color\":\"gray\",\"underlined\":true,"
            + "\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/tf intro PASSER\"},"
            + "\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"Aller au starter\"}}]";
        try {
            net.minecraft.server.MinecraftServer srv = p.field_13995;
            if (srv != null) {
                srv.method_3734().method_44252(srv.method_3739().method_9217(), "tellraw " + nm + " " + json);
            }
        } catch (Throwable t) {
            p.method_7353(class_2561.method_43470(
                "Choisis : /tf intro DECOUVRIR  ou  /tf intro PASSER"), false);
        }
        System.err.println("[telsavel-menu] intro choix → " + nm);
    }

    /** Ouvre le tutoriel 2D legacy (JSON envoyé via {@link Net}). */
    private static void openLegacy(net.minecraft.class_3222 p, boolean auto) {
        boolean en = SrvLang.isEn(p);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "tuto"); o.addProperty("lang", en ? "en" : "fr");
        o.addProperty("auto", auto); o.addProperty("step", 0);
        Net.send(p, o.toString());
    }

    // ─────────────────────────────────────────────────── enchaînement des séquences
    /**
     * Appelé quand une séquence de cinématique est terminée côté client. Déclenche l'étape suivante :
     * <pre>
     *   intro  → ferme l'arène ; si pas de starter, ouvre le sélecteur ; sinon joue spawn.
     *   reveal → joue spawn.
     *   spawn  → joue kit.
     *   kit    → donne le kit, joue center.
     *   center → finish(p) (TP spawn + stop + markDone).
     * </pre>
     */
    public static void onSequenceDone(net.minecraft.class_3222 p, String seq) {
        if (p == null || seq == null) return;
        if ("intro".equals(seq)) {
            // The arena is closed before the picker or the spawn sequence is shown.
            TutorialArenaShow.cleanup(p.field_13995);
            if (starterOf(p.method_5667()).isEmpty()) {
                openStarterPicker(p);
            } else {
                play(p, "spawn");
            }
            return;
        }
        if ("reveal".equals(seq)) {
            play(p, "spawn");
            return;
        }
        if ("spawn".equals(seq))      { play(p, "kit"); return; }
        if ("kit".equals(seq))        { grantKit(p); play(p, "center"); return; }
        // Unknown sequence names are ignored and leave the player where they are.
        if ("center".equals(seq))     { finish(p); return; }
    }

    /** Le joueur a passé la cinématique : intro marquée comme passée, puis starter ou kit + fin. */
    public static void onSkip(net.minecraft.class_3222 p, String seq) {
        if (p == null) return;
        TutorialArenaShow.cleanup(p.field_13995);
        // A failure to store the skip state is ignored, so the arena is still closed and the
        // player still moves on.
        try { TfBridge.setIntroState(p.method_5667(), "INTRO_SKIPPED"); } catch (Throwable ig) {}
        // Without a starter, kit and finish are deferred. The picker leads through reveal, spawn,
        // kit and center to finish.
        if (starterOf(p.method_5667()).isEmpty()) { openStarterPicker(p); return; }
        grantKit(p);
        finish(p);
    }

    /** Le joueur a choisi son starter dans le sélecteur. */
    public static void onStarterPicked(net.minecraft.class_3222 p, String starter) {
        if (p == null) return;
        String starterId = Starters.normalize(starter);
        // normalize returns an empty string for an unknown choice, and the picker is sent again.
        if (starterId.isEmpty()) { openStarterPicker(p); return; }     // choix inconnu → on rouvre le sélecteur
        // Idempotent : starter déjà enregistré → on ne le redonne pas, on reprend la suite.
        if (!starterOf(p.method_5667()).isEmpty()) { play(p, "spawn"); return; }
        // The starter is recorded before it is given, so a repeated pick finds it and takes the
        // branch above.
        setRow(p, "starter", starterId);
        Starters.give(p, starterId);
        NotifyBridge.send(p, "INFO", SrvLang.t(p, "Starter", "Starter"),
            SrvLang.t(p, Starters.label(starterId) + " rejoint ton équipe !",
                          Starters.label(starterId) + " joined your team!"));
        play(p, "reveal");
    }

    /** Le joueur reporte le choix du starter : kit donné et tutoriel terminé. */
    public static void onStarterLater(net.minecraft.class_3222 p) {
        if (p == null) return;
        NotifyBridge.send(p, "INFO", SrvLang.t(p, "Starter", "Starter"),
            SrvLang.t(p, "Tape /tuto quand tu veux choisir ton premier Pokémon.",
                          "Type /tuto whenever you want to pick your first Pokemon."));
        grantKit(p);
        finish(p);
    }

    private static void openStarterPicker(net.minecraft.class_3222 p) {
        setStep(p, "starter");
        Cinematic.stop(p);
        Net.send(p, Starters.payload(p));
    }

    /** Joue une séquence depuis son point d'ancrage ; si elle est inconnue du client, termine le tuto. */
    private static void play(net.minecraft.class_3222 p, String seq) {
        setStep(p, seq);
        anchor(p, seq);
        // A sequence the client rejects ends the tutorial, so the player is not left at an anchor.
        if (!Cinematic.send(p, seq)) finish(p);
    }

    /** Point de départ de chaque séquence. */
    private static void anchor(net.minecraft.class_3222 p, String seq) {
        if ("intro".equals(seq))  { tp(p, 4000.0, 79.0, 4038.0, 180.0F); return; }
        if ("reveal".equals(seq)) { tp(p, 3981.0, 64.0, 4000.0, -90.0F); return; }
        if ("center".equals(seq)) { tp(p, 4000.0, 64.0, 3908.0, 180.0F); return; }
        // Spawn and kit share the spawn point also used by finish. An unknown sequence does not
        // teleport.
        if ("spawn".equals(seq) || "kit".equals(seq)) tp(p, -8.5, 143.0, 225.4, -180.0F);
    }

    private static void tp(net.minecraft.class_3222 p, double x, double y, double z, float yaw) {
        // Pitch is always 0. Failures are only logged, so the caller's chain continues.
        try { p.method_14251(p.method_51469(), x, y, z, yaw, 0.0F); }
        catch (Throwable t) { System.err.println("[telsavel-menu] tuto: tp échoué: " + t); }
    }

    private static void grantKit(net.minecraft.class_3222 p) {
        try {
            String msg = Kits.claim(p, "starter");
            // Le kit n'est compté que s'il a réellement été reçu.
            if (msg != null && msg.contains("reçu")) {
                Quests.progress(p.method_5667(), "kit", 1);
                NotifyBridge.send(p, "INFO", SrvLang.t(p, "Kit", "Kit"), SrvLang.auto(p, msg));
            }
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] tuto: kit échoué: " + t);
        }
    }

    private static void finish(net.minecraft.class_3222 p) {
        // With a null player, the arena cleanup falls back to MenuMod.SERVER.
        TutorialArenaShow.cleanup(p == null ? MenuMod.SERVER : p.field_13995);
        tp(p, -8.5, 143.0, 225.4, -180.0F);
        Cinematic.stop(p);
        markDone(p);
    }

    /** Cinématique 3D possible : monde spawn et hello reçu du client pour cette session. */
    private static boolean cineCapable(net.minecraft.class_3222 p) {
        // Off the spawn world this is always false, so only the 2D tutorial can open there.
        if (p == null || !CINE_WORLD.equals(MenuMod.WORLD)) return false;
        return cineReady.containsKey(p.method_5667());
    }

    /** Marque le tutoriel comme terminé pour ce joueur. */
    public static void markDone(net.minecraft.class_3222 p) {
        if (p == null) return;
        UUID u = p.method_5667();
        // Removing the pending entry stops a queued auto-open from firing after completion.
        pending.remove(u);
        // The timestamp is taken once, so doneAt and updated_at are equal.
        long now = System.currentTimeMillis();
        JsonStore.update(FILE, root -> {
            JsonObject row = rowIn(root, u);
            row.addProperty("done", true);
            row.addProperty("doneAt", now);
            row.addProperty("step", "done");
            try { row.addProperty("name", p.method_5820()); } catch (Throwable ig) {}
            root.addProperty("updated_at", now);
        });
    }

    /** Ligne du joueur dans tutorial.json, créée à la demande. */
    private static JsonObject rowIn(JsonObject root, UUID u) {
        // A "players" value that is not an object is replaced by an empty one, and its content is
        // dropped.
        if (!root.has("players") || !root.get("players").isJsonObject())
            root.add("players", new JsonObject());
        JsonObject players = root.getAsJsonObject("players");
        String k = u.toString();
        JsonObject row = players.has(k) && players.get(k).isJsonObject()
            ? players.getAsJsonObject(k) : new JsonObject();
        // Re-adding registers a newly created row. For an existing row it is the same object.
        players.add(k, row); // (ré)inscrit la ligne
        return row;
    }

    private static void setStep(net.minecraft.class_3222 p, String step) { setRow(p, "step", step); }

    private static void setRow(net.minecraft.class_3222 p, String key, String val) {
        if (p == null) return;
        UUID u = p.method_5667(); long now = System.currentTimeMillis();
        // rowIn is called twice in the same update. The second call finds the row the first
        // registered.
        JsonStore.update(FILE, root -> { rowIn(root, u).addProperty(key, val); try { rowIn(root, u).addProperty("name", p.method_5820()); } catch (Throwable ig) {} root.addProperty("updated_at", now); });
    }

    /** Le starter déjà choisi, ou vide. */
    static String starterOf(UUID u) { return readField(u, "starter"); }

    private static String readField(UUID u, String key) {
        if (u == null) return "";
        // Any missing file, non-object row or read error yields "", which callers treat as no
        // starter yet.
        try { JsonObject root = JsonStore.read(FILE); if (root == null || !root.has("players") || !root.get("players").isJsonObject()) return ""; JsonObject players = root.getAsJsonObject("players"); String k = u.toString(); if (!players.has(k) || !players.get(k).isJsonObject()) return ""; JsonObject row = players.getAsJsonObject(k); return row.has(key) ? row.get(key).getAsString() : ""; } catch (Throwable ig) { return ""; }
    }

    static boolean isDone(UUID u) {
        if (u == null) return false;
        // Any read error yields false, so the player counts as not done and is queued again at the
        // next join.
        try { JsonObject root = JsonStore.read(FILE); if (root == null || !root.has("players") || !root.get("players").isJsonObject()) return false; JsonObject players = root.getAsJsonObject("players"); String k = u.toString(); if (!players.has(k) || !players.get(k).isJsonObject()) return false; JsonObject row = players.getAsJsonObject(k); return row.has("done") && row.get("done").getAsBoolean(); } catch (Throwable ig) { return false; }
    }
}
