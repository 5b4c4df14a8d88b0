/*
 * Runs a scripted tutorial battle around x=4000, z=4000, driven entirely by the server tick. start
 * first runs cleanup and resets state. Each tick then advances a spawn sequence by one step: chunk
 * forceload, two NPC trainers and their names, skins and scale, then two Pokémon that get tagged
 * and frozen. Meanwhile the show ticks count down and a 40-tick beat plays each side's move
 * animation, damage label and heart bar. All state lives in static fields shared by start, tick
 * and cleanup, so only one show can run at a time. Almost every world change is a command string
 * sent through cmd, and Cobblemon internals are reached by reflection, while a JSON protection
 * file of tagged entity UUIDs and an expiry is rewritten every 40 ticks and cleared by cleanup.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Combat de tuto sur le fond de map dédié (x=4000, z=4000).
 * Trainers ne frappent jamais ; Pokémon animés + damage au milieu.
 */
public final class TutorialArenaShow {
    /**
     * Common tag for every entity the show creates or adopts; cleanup kills by it and
     * refreshProtectFromWorld lists the UUIDs of entities carrying it.
     */
    static final String TAG = "telsavel_tuto_show";

    /**
     * File rewritten by writeProtect as JSON with until (epoch millis), uuids and arena:true.
     */
    private static final Path PROTECT = Path.of("/home/cobblemon/shared/menu/tuto_show_protect.json");
    /**
     * Arena center; positions, selectors and search boxes are all built as offsets from CX and CZ.
     */
    private static final int CX = 4000;
    private static final int CZ = 4000;
    /**
     * Show length in ticks; start loads it into left and tick counts it down, calling cleanup when
     * it reaches 0.
     */
    private static final int SHOW_TICKS = 1300;

    // Ectoplasma = Gengar (species id cobblemon:gengar). Échelle des deux Pokémon du combat.
    private static final float SHOW_SCALE = 1.8f;
    // Échelle des NPC dresseurs (attribut generic.scale).
    private static final String TRAINER_SCALE = "1.4";
    /**
     * Local skin images that applyNpcSkin tries before any remote fallback: the first for NPCs at
     * x <= CX, the second, with the slim model, for x > CX.
     */
    private static final Path SKIN_SACHA = Path.of("/home/cobblemon/shared/menu/skins/sacha.png");
    private static final Path SKIN_ONDINE = Path.of("/home/cobblemon/shared/menu/skins/ondine.png");
    /**
     * Remote fallbacks, used by applyNpcSkin only when neither local step applied a skin.
     */
    private static final String SKIN_SACHA_URL = "https://skins.example/downloads/skins/sacha.png?v=267";
    private static final String SKIN_ONDINE_URL = "https://skins.example/downloads/skins/ondine.png?v=267";
    /**
     * Separate tags for damage labels, projectile displays and each heart bar, so each kind can be
     * killed on its own.
     */
    private static final String DMG_TAG = "telsavel_tuto_dmg";
    private static final String PROJ_TAG = "telsavel_tuto_proj";
    private static final String HP_NIDO = "telsavel_tuto_hp_nido";
    private static final String HP_GENGAR = "telsavel_tuto_hp_gengar";
    /**
     * Heart-bar range in hit points: 20 fills ten glyphs of 2 each, and MIN_HP is the floor
     * clampHp enforces, so neither fighter is ever shown empty.
     */
    private static final int MAX_HP = 20;
    private static final int MIN_HP = 2;
    /**
     * Vertical offsets, as command text appended after ~, placing the heart bar and the damage
     * label above each Pokémon.
     */
    private static final String HP_Y = "2.6";
    private static final String DMG_Y = "3.4";
    /**
     * Move rotations, one entry per attack cycle; the names must equal the string constants below,
     * because moveColor, playMove and cobbleEffectOf dispatch by String equality.
     */
    private static final String[] NIDO_MOVES = {"Direct Toxik", "Tunnelier", "Coup Bas", "Aiguisage"};
    private static final String[] GENGAR_MOVES = {"Ball Ombre", "Bomb-Beurk", "Exploforce", "Tour Magie"};

    /**
     * Ticks left in the show; 0 means the countdown is stopped.
     */
    private static int left;
    /**
     * Beat clock, incremented once per running tick; fightBeat, hpFromTime, hpShake and hpBarJson
     * all read it.
     */
    private static int fxTick;
    /**
     * -1 when idle, otherwise the last spawn step executed; runSpawnPhases advances it once per
     * tick.
     */
    private static int spawnPhase = -1;
    /**
     * Number of hits shown so far; mixed into rollDmg so the roll alternates.
     */
    private static int hitIndex;
    /**
     * Move indices, taken modulo the array length, so each side loops through its four moves.
     */
    private static int nidoMoveI;
    private static int gengarMoveI;
    /**
     * Move chosen at windup for each side, kept so the travel, impact and recover beats replay the
     * same move.
     */
    private static String curNidoMove = "";
    private static String curGengarMove = "";
    /**
     * fxTick at which the damage label is killed; -1 when none is pending.
     */
    private static int dmgClearAt = -1;
    /**
     * Displayed hit points of each fighter, kept within MIN_HP..MAX_HP.
     */
    private static int hpNido;
    private static int hpGengar;
    /**
     * Failed attempts to find and tag the two Pokémon in spawn step 6.
     */
    private static int lockTries;
    /**
     * Server that started the show; tick only advances spawn steps when it is called with this
     * same instance.
     */
    private static MinecraftServer pendingSrv;

    private TutorialArenaShow() {
    }

    /**
     * True while spawn steps remain or show ticks are left.
     */
    public static boolean isRunning() {
        return left > 0 || spawnPhase >= 0;
    }

    /**
     * Starts a show on the player's server. cleanup removes any earlier show, the counters are
     * reset, and spawnPhase 0 lets the next tick begin the spawn sequence.
     */
    public static void start(class_3222 player) {
        if (player == null) {
            return;
        }
        MinecraftServer server = player.field_13995;
        if (server == null) {
            return;
        }
        cleanup(server);
        pendingSrv = server;
        spawnPhase = 0;
        left = SHOW_TICKS;
        fxTick = 0;
        hitIndex = 0;
        nidoMoveI = 0;
        gengarMoveI = 0;
        curNidoMove = "";
        curGengarMove = "";
        dmgClearAt = -1;
        hpNido = MAX_HP;
        hpGengar = MAX_HP;
        lockTries = 0;
        // Expiry is the current time in millis plus 70 000; the UUID list stays empty until
        // refreshProtectFromWorld runs.
        writeProtect(System.currentTimeMillis() + 70_000L, new JsonArray());
    }

    /**
     * Stops the show and removes its entities. State is reset and the file is written with until 0
     * before the null-server check, so even without a server the show stops and the file is
     * cleared.
     */
    public static void cleanup(MinecraftServer server) {
        left = 0;
        spawnPhase = -1;
        pendingSrv = null;
        hitIndex = 0;
        nidoMoveI = 0;
        gengarMoveI = 0;
        curNidoMove = "";
        curGengarMove = "";
        dmgClearAt = -1;
        hpNido = MAX_HP;
        hpGengar = MAX_HP;
        lockTries = 0;
        writeProtect(0L, new JsonArray());
        if (server == null) {
            return;
        }
        cmd(server, "kill @e[tag=" + TAG + "]");
        cmd(server, "kill @e[tag=" + DMG_TAG + "]");
        cmd(server, "kill @e[tag=" + PROJ_TAG + "]");
        cmd(server, "kill @e[tag=" + HP_NIDO + "]");
        cmd(server, "kill @e[tag=" + HP_GENGAR + "]");
        // Also kills every text display within 48 blocks of two heights above the center, tagged
        // or not.
        cmd(server, "kill @e[type=minecraft:text_display,x=" + CX + ",y=64,z=" + CZ + ",distance=..48]");
        cmd(server, "kill @e[type=minecraft:text_display,x=" + CX + ",y=72,z=" + CZ + ",distance=..48]");
        // Removes every Pokémon in the 40-block square, tagged or not, without drops.
        despawnPokemonQuiet(server, 40, false);
        cmd(server, "kill @e[type=minecraft:armor_stand,x=" + CX + ",y=64,z=" + CZ + ",distance=..28,tag=" + TAG + "]");
        cmd(server, "kill @e[type=cobblemon:npc,x=" + CX + ",y=64,z=" + CZ + ",distance=..28,tag=" + TAG + "]");
    }

    /**
     * Per-tick driver in which spawn steps and the countdown run side by side. The beat starts on
     * the first tick, but its commands select tagged Pokémon, so they match nothing until step 6
     * has tagged them. Example: when left goes from 1 to 0, cleanup runs, so the last beat is
     * played as left goes from 2 to 1.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // The identity check keeps a different server instance from advancing the spawn sequence.
        if (spawnPhase >= 0 && server == pendingSrv) {
            runSpawnPhases(server);
        }
        if (left <= 0) {
            return;
        }
        left--;
        if (left <= 0) {
            cleanup(server);
            return;
        }
        // Every 40 ticks the file is rewritten with the current UUIDs and a fresh 70-second
        // expiry.
        if (left % 40 == 0) {
            refreshProtectFromWorld(server);
        }
        // Once spawning has finished, every 20 ticks stray Pokémon near the arena are removed
        // (tagged actors spared) and the show scale is reapplied.
        if (spawnPhase < 0 && left % 20 == 0) {
            despawnPokemonQuiet(server, 36, true);
            reinforceShowScale(server);
        }
        fxTick++;
        fightBeat(server);
    }

    /**
     * One beat of a 40-tick cycle. The west Pokémon winds up at 4, travels at 5-7, hits at 8 and
     * recovers at 12; the east one does the same at 20-24 and 28. Each impact shows a hit on the
     * other side and advances the attacker's move index, so the next cycle uses the next move.
     * Example: fxTick 48 gives phase 8, so the west attack lands.
     */
    private static void fightBeat(MinecraftServer server) {
        int t = fxTick;
        // Damage label timeout, set by showHit 24 beats after each hit.
        if (dmgClearAt >= 0 && t >= dmgClearAt) {
            cmd(server, "kill @e[tag=" + DMG_TAG + "]");
            dmgClearAt = -1;
        }
        // HP drains toward the time curve and the bars follow their Pokémon on every beat; the bar
        // text is only rewritten on beats divisible by 4.
        drainHpTowardEnd();
        stickHpBars(server);
        // Rafraîchit le texte des barres de vie tous les 4 ticks
        if (t % 4 == 0) {
            refreshHpBar(server, "nidorino");
            refreshHpBar(server, "gengar");
        }

        // Trainers are turned through entity rotation every beat, while Pokémon facing is
        // reapplied every 10 beats.
        pointTrainers(server);
        if (t % 10 == 0) {
            faceEachOther(server);
        }

        int phase = t % 40;
        if (phase == 4) {
            curNidoMove = NIDO_MOVES[nidoMoveI % NIDO_MOVES.length];
            playMove(server, "nidorino", curNidoMove, "windup");
        }
        if (phase == 5) playMove(server, "nidorino", curNidoMove, "travel1");
        if (phase == 6) playMove(server, "nidorino", curNidoMove, "travel2");
        if (phase == 7) playMove(server, "nidorino", curNidoMove, "travel3");
        if (phase == 8) {
            playMove(server, "nidorino", curNidoMove, "impact");
            showHit(server, "gengar", curNidoMove, moveColor(curNidoMove), rollDmg(t));
            nidoMoveI++;
        }
        if (phase == 12) playMove(server, "nidorino", curNidoMove, "recover");

        if (phase == 20) {
            curGengarMove = GENGAR_MOVES[gengarMoveI % GENGAR_MOVES.length];
            playMove(server, "gengar", curGengarMove, "windup");
        }
        if (phase == 21) playMove(server, "gengar", curGengarMove, "travel1");
        if (phase == 22) playMove(server, "gengar", curGengarMove, "travel2");
        if (phase == 23) playMove(server, "gengar", curGengarMove, "travel3");
        if (phase == 24) {
            playMove(server, "gengar", curGengarMove, "impact");
            // The +7 shifts the parity fed to rollDmg. Example: t=64 and hitIndex=3 would roll
            // 1+floorMod(67,2)=2 unshifted, but roll 1+floorMod(74,2)=1 here.
            showHit(server, "nidorino", curGengarMove, moveColor(curGengarMove), rollDmg(t + 7));
            gengarMoveI++;
        }
        if (phase == 28) playMove(server, "gengar", curGengarMove, "recover");
    }

    /**
     * Returns a fixed hex color string per move name for the damage label; the two poison moves
     * share one value, and unknown names get the default.
     */
    private static String moveColor(String name) {
        if (DIRECT_TOXIK.equals(name) || BOMB_BEURK.equals(name)) {
            return "#A040A0";
        }
        if (TUNNELIER.equals(name)) {
            return "#E0C068";
        }
        if (COUP_BAS.equals(name)) {
            return "#705848";
        }
        if (AIGUISAGE.equals(name)) {
            return "#F8D030";
        }
        if (BALL_OMBRE.equals(name)) {
            return "#705898";
        }
        if (EXPLOFORCE.equals(name)) {
            return "#C03028";
        }
        if (TOUR_MAGIE.equals(name)) {
            return "#F85888";
        }
        return "#FFFFFF";
    }

    /**
     * Move names used for dispatch; they must match NIDO_MOVES and GENGAR_MOVES character for
     * character.
     */
    private static final String DIRECT_TOXIK = "Direct Toxik";
    private static final String TUNNELIER = "Tunnelier";
    private static final String COUP_BAS = "Coup Bas";
    private static final String AIGUISAGE = "Aiguisage";
    private static final String BALL_OMBRE = "Ball Ombre";
    private static final String BOMB_BEURK = "Bomb-Beurk";
    private static final String EXPLOFORCE = "Exploforce";
    private static final String TOUR_MAGIE = "Tour Magie";

    /**
     * Plays one beat of a move. At windup it also starts the Cobblemon action effect from attacker
     * to foe, then it hands the beat to the move's scripted teleport routine. An empty move,
     * before a side's first windup, does nothing, and an unknown name only gets the effect.
     */
    private static void playMove(MinecraftServer server, String attacker, String move, String phase) {
        if (move == null || move.isEmpty()) {
            return;
        }
        // Anim Cobblemon officielle au début de chaque coup.
        if ("windup".equals(phase)) {
            playCobbleAction(server, attacker, foeOf(attacker), cobbleEffectOf(move));
        }
        // Déplacement scripté propre à chaque attaque
        if (DIRECT_TOXIK.equals(move)) {
            animPoisonJab(server, phase);
        } else if (TUNNELIER.equals(move)) {
            animDrillRun(server, phase);
        } else if (COUP_BAS.equals(move)) {
            animSuckerPunch(server, phase);
        } else if (AIGUISAGE.equals(move)) {
            animHoneClaws(server, phase);
        } else if (BALL_OMBRE.equals(move)) {
            animShadowBall(server, phase);
        } else if (BOMB_BEURK.equals(move)) {
            animSludgeBomb(server, phase);
        } else if (EXPLOFORCE.equals(move)) {
            animFocusBlast(server, phase);
        } else if (TOUR_MAGIE.equals(move)) {
            animTrick(server, phase);
        }
    }

    /**
     * Anything other than nidorino maps to nidorino, so only the two species strings used here
     * give meaningful pairs.
     */
    private static String foeOf(String attacker) {
        return "nidorino".equals(attacker) ? "gengar" : "nidorino";
    }

    /**
     * Maps each move to the relative path of a Cobblemon action effect, which resolveTimeline
     * turns into lookup keys; unknown names get a generic physical effect path.
     */
    private static String cobbleEffectOf(String move) {
        if (DIRECT_TOXIK.equals(move)) return "moves/poisonfang";
        if (TUNNELIER.equals(move)) return "moves/horndrill";
        if (COUP_BAS.equals(move)) return "moves/suckerpunch";
        if (AIGUISAGE.equals(move)) return "moves/swordsdance";
        if (BALL_OMBRE.equals(move)) return "moves/shadowball";
        if (BOMB_BEURK.equals(move)) return "moves/sludgebomb";
        if (EXPLOFORCE.equals(move)) return "moves/closecombat";
        if (TOUR_MAGIE.equals(move)) return "moves/psychic";
        return "moves/generic/physical_normal";
    }

    /**
     * Déclenche une anim Cobblemon officielle entre 2 Pokémon de la scène. Passe entièrement par la
     * réflexion. Retrouve les Pokémon par leur tag. En cas d'échec, log puis repli sur cobbleFallback.
     */
    private static void playCobbleAction(MinecraftServer server, String attackerSpecies,
                                         String targetSpecies, String effectRel) {
        // Both actors are found by their tuto tags. Without a user nothing is played, while a
        // missing target still runs the effect with an empty target list.
        class_1297 user = findPoke(server, attackerSpecies);
        class_1297 target = findPoke(server, targetSpecies);
        if (user == null) {
            System.err.println("[telsavel-menu] cobble fx: user introuvable " + attackerSpecies);
            return;
        }
        try {
            // ActionEffects.INSTANCE.getActionEffects() yields the map of loaded effect timelines
            // that resolveTimeline searches.
            Class<?> actionEffectsClazz = Class.forName("com.cobblemon.mod.common.api.moves.animations.ActionEffects");
            Object actionEffectsInstance = actionEffectsClazz.getField("INSTANCE").get(null);
            Map<?, ?> actionEffects = (Map<?, ?>) actionEffectsClazz
                    .getMethod("getActionEffects").invoke(actionEffectsInstance);

            Class<?> identifierClazz = Class.forName("net.minecraft.class_2960");
            Object timeline = resolveTimeline(actionEffects, identifierClazz, effectRel);
            // With no matching timeline, the fallback animation and particle are used instead.
            if (timeline == null) {
                System.err.println("[telsavel-menu] cobble fx inconnu: " + effectRel
                        + " (map=" + actionEffects.size() + ")");
                cobbleFallback(server, user, target, effectRel);
                return;
            }

            Class<?> usersProviderClazz = Class.forName("com.cobblemon.mod.common.api.moves.animations.UsersProvider");
            Class<?> targetsProviderClazz = Class.forName("com.cobblemon.mod.common.api.moves.animations.TargetsProvider");
            // The provider constructors take an entity array; casting the array to Object makes
            // newInstance pass it as one argument rather than spread it as the varargs list.
            Object usersProvider = usersProviderClazz
                    .getConstructor(class_1297[].class)
                    .newInstance((Object) new class_1297[]{user});
            Object targetsProvider = target != null
                    ? targetsProviderClazz.getConstructor(class_1297[].class)
                            .newInstance((Object) new class_1297[]{target})
                    // Pas de cible : TargetsProvider vide plutôt que null.
                    : targetsProviderClazz.getConstructor(class_1297[].class)
                            .newInstance((Object) new class_1297[]{});

            Class<?> actionEffectTimelineClazz = Class.forName("com.cobblemon.mod.common.api.moves.animations.ActionEffectTimeline");
            Class<?> actionEffectContextClazz = Class.forName("com.cobblemon.mod.common.api.moves.animations.ActionEffectContext");
            Class<?> moLangRuntimeClazz = Class.forName("com.bedrockk.molang.runtime.MoLangRuntime");
            // Construis un runtime et y installe les fonctions MoLang de Cobblemon si disponibles.
            Object moLangRuntime = moLangRuntimeClazz.getConstructor().newInstance();
            try {
                Class<?> moLangFunctionsClazz = Class.forName("com.cobblemon.mod.common.api.molang.MoLangFunctions");
                Object instance = moLangFunctionsClazz.getField("INSTANCE").get(null);
                moLangRuntime = moLangFunctionsClazz.getMethod("setup", moLangRuntimeClazz).invoke(instance, moLangRuntime);
            } catch (Throwable ignored) {}
            // Ajoute query.missed = DoubleValue(0) au runtime MoLang.
            addMissedFalse(moLangRuntime);
            Class<?> worldClazz = Class.forName("net.minecraft.class_1937");
            java.util.List<Object> providers = new java.util.ArrayList<>();
            providers.add(usersProvider);
            providers.add(targetsProvider);
            // The context's world argument is the attacker's world, fetched reflectively with
            // method_37908.
            Object originWorld = user.getClass().getMethod("method_37908").invoke(user);
            // The context constructor gets, in order: the timeline, an empty set, the user and
            // target providers, the runtime, two false flags, an empty list and the world. The
            // signature must match exactly or the catch falls back.
            Object context = actionEffectContextClazz
                    .getConstructor(actionEffectTimelineClazz, Set.class, java.util.List.class,
                                    moLangRuntimeClazz, boolean.class, boolean.class,
                                    java.util.List.class, worldClazz)
                    .newInstance(timeline, new HashSet<>(), providers, moLangRuntime, false, false,
                                 new java.util.ArrayList<>(), originWorld);

            actionEffectTimelineClazz.getMethod("run", actionEffectContextClazz).invoke(timeline, context);
            System.err.println("[telsavel-menu] cobble fx " + effectRel + " " + attackerSpecies + "→" + targetSpecies);
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] cobble fx fail " + effectRel + ": " + t);
            cobbleFallback(server, user, target, effectRel);
        }
    }

    /** Cherche le timeline dans la map : d'abord par identifiants exacts, sinon par clé contenant le nom. */
    private static Object resolveTimeline(Map<?, ?> map, Class<?> identifierClazz, String effectRel) throws Exception {
        // Essaie "cobblemon:<chemin>", "cobblemon:<nom>" puis "cobblemon:moves/<nom>".
        String lookupKey = effectRel.substring(effectRel.lastIndexOf('/') + 1);
        // Example: "moves/poisonfang" gives lookupKey "poisonfang" and tries
        // cobblemon:moves/poisonfang, cobblemon:poisonfang, then cobblemon:moves/poisonfang again.
        // A path with no slash makes lookupKey the whole path.
        for (String prefix : new String[]{"cobblemon:" + effectRel, "cobblemon:" + lookupKey, "cobblemon:moves/" + lookupKey}) {
            // The key is built by a static call with a null receiver on identifierClazz, and the
            // map is probed with it, so a hit relies on that object's equality.
            Object id = identifierClazz.getMethod("method_60654", String.class).invoke(null, prefix);
            Object tl = map.get(id);
            if (tl != null) return tl;
        }
        // Sinon, première clé dont le texte contient lookupKey
        for (Map.Entry<?, ?> m : map.entrySet()) {
            String key = String.valueOf(m.getKey());
            if (key.contains(lookupKey)) return m.getValue();
        }
        return null;
    }

    /** Ajoute query.missed = 0 dans runtime.environment.query si possible. */
    private static void addMissedFalse(Object moLangRuntime) {
        try {
            // Reaches runtime.getEnvironment().query reflectively and registers a function named
            // missed that returns the same DoubleValue 0 for any argument. Any failure is ignored
            // and the effect runs without it.
            Object env = moLangRuntime.getClass().getMethod("getEnvironment").invoke(moLangRuntime);
            Object queryStruct = env.getClass().getField("query").get(env);
            Class<?> dvClazz = Class.forName("com.bedrockk.molang.runtime.value.DoubleValue");
            Object dv = dvClazz.getConstructor(double.class).newInstance(0.0);
            java.util.function.Function<Object, Object> fn = (Object o) -> dv;
            queryStruct.getClass().getMethod("addFunction", String.class, java.util.function.Function.class)
                       .invoke(queryStruct, "missed", fn);
        } catch (Throwable ignored) {}
    }

    /** Fallback : joue l'anim via playAnimation puis une particule bedrock sur l'attaquant. */
    private static void cobbleFallback(MinecraftServer server, class_1297 user, class_1297 target, String effectRel) {
        // The user plays the animation named after the last path segment and the target plays
        // recoil; entities without playAnimation are skipped silently.
        try {
            // Nom d'anim : dernière composante du chemin
            String animName = effectRel.substring(effectRel.lastIndexOf('/') + 1);
            user.getClass().getMethod("playAnimation", String.class, java.util.List.class)
                    .invoke(user, animName, java.util.List.of());
            if (target != null) {
                target.getClass().getMethod("playAnimation", String.class, java.util.List.class)
                        .invoke(target, "recoil", java.util.List.of());
            }
        } catch (Throwable ignored) {}
        // Particule bedrock de l'effet sur l'attaquant
        String tag = userTagOf(user);
        // The particle only runs for the two tuto actors. Its name is the last path segment plus
        // _actor, so moves/shadowball gives cobblemon:shadowball_actor.
        if (tag != null) {
            cmd(server, "execute as @e[type=cobblemon:pokemon,tag=" + tag + ",limit=1] at @s run bedrockparticle cobblemon:"
                    + effectRel.substring(effectRel.lastIndexOf('/') + 1) + "_actor @s");
        }
    }

    /**
     * Returns the actor tag the entity carries, with nido checked first, or null for any other
     * entity or a failure reading tags.
     */
    private static String userTagOf(class_1297 p) {
        try {
            if (p.method_5752().contains("telsavel_tuto_nido")) return "telsavel_tuto_nido";
            if (p.method_5752().contains("telsavel_tuto_gengar")) return "telsavel_tuto_gengar";
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Linear scan of every entity in every world. The entity's type id text must contain pokemon
     * and it must carry the species tag; the first match wins, and errors give null.
     */
    private static class_1297 findPoke(MinecraftServer server, String species) {
        String tag = pokeTag(species);
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    if (!String.valueOf(e.method_5864()).contains("pokemon")) continue;
                    try {
                        if (e.method_5752().contains(tag)) return e;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Poison Jab for the west Pokémon steps from CX-2.0 through CX-1.4, CX-0.6 and CX+1.2 to
     * CX+1.6 at impact, where the foe is pushed from its rest x of CX+3.5 to CX+4.2. Recover puts
     * both back.
     */
    private static void animPoisonJab(MinecraftServer server, String phase) {
        if ("windup".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 2.5, 64, CZ);
        } else if ("travel1".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 1.9, 64, CZ);
        } else if ("travel2".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 1.1, 64, CZ);
        } else if ("travel3".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 + 0.7, 64, CZ);
        } else if ("impact".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 + 1.1, 64, CZ);
            tpPokeFacing(server, "gengar", CX + 0.5 + 3.7, 64, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * Drill run sinks the attacker to y 61.6-61.8 during travel, below the 64 rest height, and
     * surfaces it at CX+2.8. At impact the foe is raised to 64.55 and pushed to CX+4.4.
     */
    private static void animDrillRun(MinecraftServer server, String phase) {
        if ("windup".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 3.5, 63.15, CZ);
        } else if ("travel1".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 2.3, 61.8, CZ);
        } else if ("travel2".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 0.3, 61.6, CZ);
        } else if ("travel3".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 + 1.9, 61.7, CZ);
        } else if ("impact".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 + 2.3, 64, CZ);
            tpPokeFacing(server, "gengar", CX + 0.5 + 3.9, 64.55, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * Sucker Punch starts behind the rest line at CX-4.4 and crosses to CX+2.6 at impact, pushing
     * the foe to CX+4.3.
     */
    private static void animSuckerPunch(MinecraftServer server, String phase) {
        if ("windup".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 4.9, 64, CZ);
        } else if ("travel1".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 2.7, 64, CZ);
        } else if ("travel2".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 0.3, 64, CZ);
        } else if ("travel3".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 + 1.7, 64, CZ);
        } else if ("impact".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 + 2.1, 64, CZ);
            tpPokeFacing(server, "gengar", CX + 0.5 + 3.8, 64, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * Hone Claws holds the attacker at CX-3.0 for every beat up to impact and moves no one else.
     */
    private static void animHoneClaws(MinecraftServer server, String phase) {
        if ("windup".equals(phase) || "impact".equals(phase)
                || "travel1".equals(phase) || "travel2".equals(phase) || "travel3".equals(phase)) {
            tpPokeFacing(server, "nidorino", CX + 0.5 - 3.5, 64, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * The east Pokémon's ranged moves keep it on its own side. Here it sits at CX+2.4, steps to
     * CX+2.0 at impact and knocks the west Pokémon back to CX-4.5.
     */
    private static void animShadowBall(MinecraftServer server, String phase) {
        if ("windup".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 1.9, 64, CZ);
        } else if ("travel1".equals(phase) || "travel2".equals(phase) || "travel3".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 1.9, 64, CZ);
        } else if ("impact".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 1.5, 64, CZ);
            tpPokeFacing(server, "nidorino", CX + 0.5 - 5.0, 64, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * Same pattern as Shadow Ball: the attacker stands at CX+2.6, steps to CX+2.4 at impact and
     * pushes the foe to CX-4.4.
     */
    private static void animSludgeBomb(MinecraftServer server, String phase) {
        if ("windup".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 2.1, 64, CZ);
        } else if ("travel1".equals(phase) || "travel2".equals(phase) || "travel3".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 2.1, 64, CZ);
        } else if ("impact".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 1.9, 64, CZ);
            tpPokeFacing(server, "nidorino", CX + 0.5 - 4.9, 64, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * The attacker stands at CX+2.5, steps to CX+2.2 at impact and pushes the foe to CX-4.8.
     */
    private static void animFocusBlast(MinecraftServer server, String phase) {
        if ("windup".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 2.0, 64, CZ);
        } else if ("travel1".equals(phase) || "travel2".equals(phase) || "travel3".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 2.0, 64, CZ);
        } else if ("impact".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 1.7, 64, CZ);
            tpPokeFacing(server, "nidorino", CX + 0.5 - 5.3, 64, CZ);
        } else {
            resetFighters(server);
        }
    }

    /**
     * Trick holds the attacker at its rest x of CX+3.5 and moves no one at impact.
     */
    private static void animTrick(MinecraftServer server, String phase) {
        if ("windup".equals(phase) || "travel1".equals(phase)
                || "travel2".equals(phase) || "travel3".equals(phase)) {
            tpPokeFacing(server, "gengar", CX + 0.5 + 3.0, 64, CZ);
        } else if ("impact".equals(phase)) {
            // Pas de déplacement à l'impact.
        } else {
            resetFighters(server);
        }
    }

    /**
     * Rest positions: west at CX-3.5 and east at CX+3.5, the same x values as the spawn points in
     * step 5; every recover beat lands here.
     */
    private static void resetFighters(MinecraftServer server) {
        tpPokeFacing(server, "nidorino", CX + 0.5 - 4.0, 64, CZ);
        tpPokeFacing(server, "gengar", CX + 0.5 + 3.0, 64, CZ);
    }

    private static void snd(MinecraftServer server, String id, double x, double y, double z, String vol, String pitch) {
        cmd(server, "playsound " + id + " record @a[x=" + CX + ",y=64,z=" + CZ + ",distance=..100] "
                + x + " " + y + " " + z + " " + vol + " " + pitch);
    }

    private static void dust(MinecraftServer server, String rgb, String scale, String x, String y, int count) {
        cmd(server, "particle minecraft:dust{color:[" + rgb + "],scale:" + scale + "} "
                + x + " " + y + " 0 " + count + " force");
    }

    private static void spawnProj(MinecraftServer server, String item, double x, double y, double z, String scale) {
        clearProj(server);
        cmd(server, "summon item_display " + x + " " + y + " " + z
                + " {Tags:[\"" + TAG + "\",\"" + PROJ_TAG + "\"],item:{id:\"" + item
                + "\",count:1},billboard:\"center\"," + hpXform(Float.parseFloat(scale)) + "}");
    }

    private static void tpProj(MinecraftServer server, double x, double y, double z) {
        cmd(server, "tp @e[tag=" + PROJ_TAG + ",limit=1] " + x + " " + y + " " + z);
    }

    private static void clearProj(MinecraftServer server) {
        cmd(server, "kill @e[tag=" + PROJ_TAG + "]");
    }

    /**
     * Returns 1 or 2 from the parity of t + hitIndex, so t=8 gives 1 with hitIndex 0 and 2 with
     * hitIndex 1. showHit only uses it to tell zero from non-zero.
     */
    private static int rollDmg(int t) {
        return 1 + Math.floorMod(t + hitIndex, 2);
    }

    /**
     * Lowers each HP by at most one point per beat toward the time baseline and never raises it;
     * the east target is one lower, floored at MIN_HP. Example: at baseline 11 with both at 13,
     * they become 12 and 12.
     */
    private static void drainHpTowardEnd() {
        int baseline = hpFromTime();
        if (hpNido > baseline) hpNido--;
        if (hpGengar > Math.max(MIN_HP, baseline - 1)) hpGengar--;
        hpNido = clampHp(hpNido);
        hpGengar = clampHp(hpGengar);
    }

    /**
     * Linear curve over 1240 beats: progress = fxTick/1240 clamped to 0..1, and HP = 20 - round(18
     * × progress). Example: fxTick 620 gives 0.5 and 20 - 9 = 11, while fxTick 1240 or later gives
     * 2.
     */
    private static int hpFromTime() {
        int total = Math.max(1, 1240);
        float progress = Math.min(1f, Math.max(0f, (float) fxTick / total));
        return clampHp(MAX_HP - Math.round((MAX_HP - MIN_HP) * progress));
    }

    private static int clampHp(int hp) {
        return Math.max(MIN_HP, Math.min(MAX_HP, hp));
    }

    /**
     * Sets the target's HP to the time baseline (one lower for the east Pokémon), never raising
     * it; status moves leave HP unchanged. The label shows the move name plus the actual drop, so
     * once the per-beat drain has reached the baseline only the name shows. Example: hpGengar 12
     * at baseline 11 gives 10, labelled "Direct Toxik  -2".
     */
    private static void showHit(MinecraftServer server, String targetSpecies, String name, String color, int dmg) {
        boolean nido = "nidorino".equals(targetSpecies);
        int before = nido ? hpNido : hpGengar;
        if (AIGUISAGE.equals(name) || TOUR_MAGIE.equals(name)) {
            dmg = 0;
        }
        int baseline = hpFromTime();
        if (!nido) {
            baseline = Math.max(MIN_HP, baseline - 1);
        }
        if (dmg <= 0) {
            baseline = before;
        }
        int after = clampHp(Math.min(before, baseline));
        int visualDmg = before - after;
        if (nido) hpNido = after;
        else hpGengar = after;
        // hitIndex advances on every hit, zero-damage ones included, which flips the parity of the
        // next roll.
        hitIndex++;
        refreshHpBar(server, targetSpecies);
        // Only one damage label exists at a time: the previous one is killed before the new one is
        // summoned above the target.
        cmd(server, "kill @e[tag=" + DMG_TAG + "]");
        String tag = pokeTag(targetSpecies);
        // The JSON quotes are written as backslash-escaped quotes because the whole JSON sits
        // inside a double-quoted text value of the command.
        String json = "{\\\"text\\\":\\\"" + (visualDmg > 0 ? name + "  -" + visualDmg : name) + "\\\",\\\"color\\\":\\\"" + color
                + "\\\",\\\"bold\\\":true}";
        cmd(server, "execute at @e[type=cobblemon:pokemon,tag=" + tag + ",limit=1] run summon text_display ~ ~" + DMG_Y + " ~ {Tags:[\""
                + TAG + "\",\"" + DMG_TAG + "\"],billboard:\"center\",see_through:1b,shadow:1b,background:0,alignment:\"center\","
                + hpXform(1.6f) + "text:\"" + json + "\"}");
        // fightBeat kills the label 24 beats later unless a newer hit replaces it first.
        dmgClearAt = fxTick + 24;
    }

    /**
     * Builds identity rotations, zero translation and a uniform scale; the trailing comma lets
     * callers append the next field.
     */
    private static String hpXform(float scale) {
        return "transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],scale:["
                + scale + "f," + scale + "f," + scale + "f]},";
    }

    /**
     * Existing bars are killed first, so each Pokémon has at most one bar after the summons.
     */
    private static void spawnHpBars(MinecraftServer server) {
        cmd(server, "kill @e[tag=" + HP_NIDO + "]");
        cmd(server, "kill @e[tag=" + HP_GENGAR + "]");
        summonHpBar(server, "nidorino");
        summonHpBar(server, "gengar");
    }

    /**
     * Every beat, each bar is teleported HP_Y above its Pokémon; at low HP, hpShake adds a small x
     * offset, and otherwise ~ stays relative zero.
     */
    private static void stickHpBars(MinecraftServer server) {
        cmd(server, "execute as @e[type=minecraft:text_display,tag=" + HP_NIDO + ",limit=1] at @e[type=cobblemon:pokemon,tag=telsavel_tuto_nido,limit=1] run tp @s ~" + hpShake(hpNido) + " ~" + HP_Y + " ~");
        cmd(server, "execute as @e[type=minecraft:text_display,tag=" + HP_GENGAR + ",limit=1] at @e[type=cobblemon:pokemon,tag=telsavel_tuto_gengar,limit=1] run tp @s ~" + hpShake(hpGengar) + " ~" + HP_Y + " ~");
    }

    /**
     * Jitter for low HP. Above 4 it returns no offset; otherwise it cycles 0.07, -0.06, 0.04,
     * -0.05, changing every 2 beats, so fxTick 5 gives (5/2)%4 = 2 and an offset of 0.04.
     */
    private static String hpShake(int hp) {
        if (hp > 4) return "";
        int wave = (fxTick / 2) % 4;
        if (wave == 0) return "0.07";
        if (wave == 1) return "-0.06";
        if (wave == 2) return "0.04";
        return "-0.05";
    }

    /**
     * Recreates the bar with the current text if its display is gone, then writes the text; the
     * JSON goes in single quotes because it contains double quotes.
     */
    private static void refreshHpBar(MinecraftServer server, String species) {
        String hpTag = "nidorino".equals(species) ? HP_NIDO : HP_GENGAR;
        String json = hpBarJson(species);
        // (re)crée la barre si absente, puis synchronise le texte
        cmd(server, "execute unless entity @e[type=minecraft:text_display,tag=" + hpTag + "] run " + hpSummonCmd(species, json));
        cmd(server, "data merge entity @e[type=minecraft:text_display,tag=" + hpTag + ",limit=1] {text:'" + json + "'}");
    }

    private static void summonHpBar(MinecraftServer server, String species) {
        cmd(server, hpSummonCmd(species, hpBarJson(species)));
    }

    /**
     * Summons a text display HP_Y above the tagged Pokémon with TAG and the side's bar tag;
     * nothing is summoned if that Pokémon is absent.
     */
    private static String hpSummonCmd(String species, String json) {
        return "execute at @e[type=cobblemon:pokemon,tag=" + pokeTag(species) + ",limit=1] run summon text_display ~ ~"
                + HP_Y + " ~ {Tags:[\"" + TAG + "\",\"" + ("nidorino".equals(species) ? HP_NIDO : HP_GENGAR)
                + "\"],billboard:\"center\",see_through:0b,shadow:0b,background:0,alignment:\"center\",view_range:3.0f,"
                + hpXform(2.05f) + "text:'" + json + "'}";
    }

    /**
     * Ten glyphs of 2 HP each: full when the slot has at least 2 left, half when it has 1, empty
     * otherwise. At 4 HP or less, the full and half glyphs switch to other letters every 4 beats.
     * Example: hp 7 gives slots 7, 5 and 3 full, 1 half and six empty.
     */
    private static String hpBarJson(String species) {
        int hp = "nidorino".equals(species) ? hpNido : hpGengar;
        boolean blink = hp <= 4 && ((fxTick / 4) % 2 == 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int unit = hp - i * 2;
            if (unit >= 2) sb.append(blink ? "D" : "A");
            else if (unit == 1) sb.append(blink ? "E" : "B");
            else sb.append("C");
        }
        return "[{\"text\":\"" + sb + "\",\"font\":\"archipelmon-menu:hearts\"}]";
    }

    /**
     * Any value other than nidorino maps to the east actor's tag.
     */
    private static String pokeTag(String species) {
        return "nidorino".equals(species) ? "telsavel_tuto_nido" : "telsavel_tuto_gengar";
    }

    private static String foeTag(String species) {
        return "nidorino".equals(species) ? "telsavel_tuto_gengar" : "telsavel_tuto_nido";
    }

    /**
     * Teleports to absolute coordinates and turns toward the foe's eyes in the same command, so no
     * scripted step leaves an actor facing away.
     */
    private static void tpPokeFacing(MinecraftServer server, String species, double x, double y, double z) {
        String tag = pokeTag(species);
        String foe = foeTag(species);
        cmd(server, "execute as @e[type=cobblemon:pokemon,tag=" + tag + ",limit=1] at @s run tp @s "
                + x + " " + y + " " + z + " facing entity @e[type=cobblemon:pokemon,tag=" + foe + ",limit=1] eyes");
    }

    /**
     * The facing subcommand sets the execution rotation, and tp ~ ~ ~ ~ ~ applies it while keeping
     * the position.
     */
    private static void faceEachOther(MinecraftServer server) {
        // Chaque Pokémon se tourne vers les yeux de l'autre.
        cmd(server, "execute as @e[type=cobblemon:pokemon,tag=telsavel_tuto_nido,limit=1] at @s facing entity @e[type=cobblemon:pokemon,tag=telsavel_tuto_gengar,limit=1] eyes run tp @s ~ ~ ~ ~ ~");
        cmd(server, "execute as @e[type=cobblemon:pokemon,tag=telsavel_tuto_gengar,limit=1] at @s facing entity @e[type=cobblemon:pokemon,tag=telsavel_tuto_nido,limit=1] eyes run tp @s ~ ~ ~ ~ ~");
    }

    /**
     * Oriente les deux dresseurs NPC de l'arène l'un vers l'autre (ouest : x < CX, est : le reste).
     */
    private static void pointTrainers(MinecraftServer server) {
        // Among NPCs in the 28-block square, the last one seen on each side is kept; if either
        // side has none, nobody turns.
        class_1297 west = null;
        class_1297 east = null;
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    if (!String.valueOf(e.method_5864()).contains("npc")) continue;
                    double x = e.method_23317();
                    double z = e.method_23321();
                    if (Math.abs(x - CX) > 28 || Math.abs(z - CZ) > 28) continue;
                    if (x < CX) west = e; else east = e;
                }
            }
        } catch (Throwable ignored) {
        }
        if (west == null || east == null) return;
        lookAtEntity(west, east);
        lookAtEntity(east, west);
    }

    /**
     * Yaw is atan2(-dx, dz) in degrees, so a target 17 blocks east (dx 17, dz 0) gives -90, the
     * same rotation step 3 writes for the west trainer. Pitch is set to 0 and the yaw is written
     * to every rotation setter and field shown, including the living-entity ones when they apply.
     */
    private static void lookAtEntity(class_1297 self, class_1297 target) {
        float yaw = (float) Math.toDegrees(Math.atan2(-(target.method_23317() - self.method_23317()),
                target.method_23321() - self.method_23321()));
        self.method_36456(yaw);
        self.method_36457(0f);
        self.method_5847(yaw);
        self.field_5982 = yaw;
        if (self instanceof class_1309 living) {
            living.method_5636(yaw);
            living.field_6283 = yaw;
            living.field_6241 = yaw;
        }
    }

    /** Oriente les dresseurs au lancement. */
    private static void faceTrainers(MinecraftServer server) {
        pointTrainers(server);
    }

    /**
     * Skins Sacha (DEFAULT) + Ondine (SLIM) sur les trainers du tuto :
     * - tague les NPC de l'arène avec telsavel_tuto_show ;
     * - applique le skin via applyNpcSkin (bytes locaux, loadTexture local, puis URL distante) ;
     * - force en plus la texture cobblemon:intro_tuto si possible.
     */
    private static void applyTrainerSkins(MinecraftServer server) {
        // Counts the NPCs handled; the total is logged even when an exception stopped the scan
        // early.
        int count = 0;
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    if (!String.valueOf(e.method_5864()).contains("npc")) continue;
                    double x = e.method_23317();
                    double z = e.method_23321();
                    if (Math.abs(x - CX) > 28 || Math.abs(z - CZ) > 28) continue;
                    // Every NPC in the square gets TAG here, so step 4's scale command selects it
                    // whatever step 3 matched.
                    try { e.method_5780(TAG); } catch (Throwable ignored) {}
                    boolean ondine = x > CX; // côté est = Ondine (SLIM)
                    Path skin = ondine ? SKIN_ONDINE : SKIN_SACHA;
                    String url = ondine ? SKIN_ONDINE_URL : SKIN_SACHA_URL;
                    applyNpcSkin(e, skin, url, ondine);
                    count++;
                }
            }
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto skins: " + ex.getMessage());
        }
        System.err.println("[telsavel-menu] tuto skins appliqués: " + count);
    }

    /** Reflection-based : applique le skin du NPC (bytes, puis loadTexture(URI, NPCPlayerModelType)). */
    private static void applyNpcSkin(class_1297 npc, Path localSkin, String fallbackUrl, boolean slim) {
        try {
            // Remonte à la classe NPCEntity si l'entité est d'une sous-classe
            Class<?> cls = npc.getClass();
            // applyNpcSkinBytes reads a declared field, which only one class holds. The superclass
            // chain is therefore searched for the class whose name contains NPCEntity, and the
            // runtime class is kept if none is found.
            if (!cls.getName().contains("NPCEntity")) {
                Class<?> parent = cls.getSuperclass();
                while (parent != null && !parent.getName().contains("NPCEntity")) {
                    parent = parent.getSuperclass();
                }
                if (parent != null) cls = parent;
            }
            // NPCPlayerModelType enum
            Class<?> modelTypeClass = Class.forName("com.cobblemon.mod.common.entity.npc.NPCPlayerModelType");
            // Picks the enum constant by name: SLIM for the east side, DEFAULT otherwise. A
            // missing constant throws and is logged by the outer catch.
            Object modelType = Enum.valueOf((Class<Enum>) modelTypeClass, slim ? "SLIM" : "DEFAULT");

            // 1) Bytes du skin local poussés directement dans le DataTracker du NPC.
            boolean applied = applyNpcSkinBytes(cls, npc, localSkin, modelTypeClass, modelType);

            // 2) loadTexture sur le fichier local s'il existe.
            if (localSkin != null && Files.isRegularFile(localSkin)) {
                // applied stays true if the byte step worked, even when loadTexture fails.
                applied = invokeLoadTexture(cls, npc, localSkin.toAbsolutePath().toUri(), modelTypeClass, modelType) || applied;
            }

            // 3) Fallback distant si rien n'a été appliqué.
            if (!applied && fallbackUrl != null && !fallbackUrl.isBlank()) {
                applied = invokeLoadTexture(cls, npc, URI.create(fallbackUrl), modelTypeClass, modelType);
            }

            // 4) Texture forcée cobblemon:intro_tuto si disponible.
            try {
                Class<?> idClass = Class.forName("net.minecraft.class_2960");
                Object cobbleTutoId = idClass.getMethod("method_60654", String.class)
                        .invoke(null, "cobblemon:intro_tuto");
                cls.getMethod("setForcedResourceIdentifier", idClass).invoke(npc, cobbleTutoId);
            } catch (Throwable ignored) {}

            // Only logs the outcome; the forced identifier step above runs whether or not a skin
            // was applied.
            if (!applied) {
                System.err.println("[telsavel-menu] tuto skin raté pour " + npc);
            }
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto skin: " + ex.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean applyNpcSkinBytes(Class<?> cls, class_1297 npc, Path localSkin, Class<?> modelTypeClass, Object modelType) {
        // Needs a regular file of at least 64 bytes; otherwise it returns false and the caller
        // moves on to loadTexture.
        if (localSkin == null || !Files.isRegularFile(localSkin)) {
            return false;
        }
        try {
            byte[] bytes = Files.readAllBytes(localSkin);
            if (bytes.length < 64) {
                return false;
            }
            Class<?> textureClass = Class.forName("com.cobblemon.mod.common.entity.npc.NPCPlayerTexture");
            // Builds the texture from the bytes and model type and writes it into the NPC's data
            // tracker under the entry returned by the static accessor.
            Object texture = textureClass.getConstructor(byte[].class, modelTypeClass).newInstance(bytes, modelType);
            Object trackedTexture = cls.getMethod("access$getNPC_PLAYER_TEXTURE$cp").invoke(null);
            Object dataTracker = npc.getClass().getMethod("method_5841").invoke(npc);
            dataTracker.getClass().getMethod("method_12778", Class.forName("net.minecraft.class_2940"), Object.class)
                    .invoke(dataTracker, trackedTexture, texture);
            // Leaves exactly one model aspect, slim or default, in appliedAspects to match the
            // model type's string form; a failure here does not undo the texture.
            try {
                Field appliedAspects = cls.getDeclaredField("appliedAspects");
                appliedAspects.setAccessible(true);
                Object set = appliedAspects.get(npc);
                if (set instanceof java.util.Set<?>) {
                    java.util.Set<Object> aspects = (java.util.Set<Object>) set;
                    aspects.remove("model-default");
                    aspects.remove("model-slim");
                    aspects.add("SLIM".equals(String.valueOf(modelType)) ? "model-slim" : "model-default");
                }
            } catch (Throwable ignored) {}
            System.err.println("[telsavel-menu] tuto skin bytes " + localSkin.getFileName() + " " + bytes.length);
            return true;
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto skin bytes: " + ex);
            return false;
        }
    }

    /**
     * True only when loadTexture returns without throwing.
     */
    private static boolean invokeLoadTexture(Class<?> cls, class_1297 npc, URI uri, Class<?> modelTypeClass, Object modelType) {
        try {
            cls.getMethod("loadTexture", URI.class, modelTypeClass).invoke(npc, uri, modelType);
            return true;
        } catch (Throwable e) {
            System.err.println("[telsavel-menu] loadTexture " + uri + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * One spawn step per tick, with the counter incremented before dispatch. Step 1 forceloads the
     * area; 2 replaces the NPCs with two new ones at CX±8.5; 3 names, freezes and tags them; 4
     * skins, scales and turns them; 5 respawns the Pokémon; 6 tags and freezes them, builds the
     * bars and sets spawnPhase to -1.
     */
    private static void runSpawnPhases(MinecraftServer server) {
        spawnPhase++;
        if (spawnPhase == 1) {
            // Forceloads the square from (3968, 3968) to (4032, 4032) so the arena's chunks stay
            // loaded.
            cmd(server, "forceload add " + (CX - 32) + " " + (CZ - 32) + " " + (CX + 32) + " " + (CZ + 32));
        } else if (spawnPhase == 2) {
            cmd(server, "kill @e[type=minecraft:armor_stand,x=" + CX + ",y=64,z=" + CZ + ",distance=..28,tag=" + TAG + "]");
            // Kills every NPC within 28 blocks, tagged or not, before the two new ones are
            // spawned.
            cmd(server, "kill @e[type=cobblemon:npc,x=" + CX + ",y=64,z=" + CZ + ",distance=..28]");
            // Deux dresseurs de part et d'autre de l'arène (ouest : Sacha, est : Ondine).
            cmd(server, "spawnnpcat " + (CX - 8.5) + " 64 " + (CZ + 0.5) + " cobblemon:standard 1");
            cmd(server, "spawnnpcat " + (CX + 8.5) + " 64 " + (CZ + 0.5) + " cobblemon:standard 1");
        } else if (spawnPhase == 3) {
            // Nomme, fige et tague le NPC le plus proche de chaque point de spawn.
            cmd(server, "execute as @e[type=cobblemon:npc,x=" + (CX - 8.5) + ",y=64,z=" + (CZ + 0.5) + ",distance=..2.5,limit=1,sort=nearest] run data merge entity @s {NoAI:1b,Invulnerable:1b,PersistenceRequired:1b,Silent:1b,CustomNameVisible:1b,CustomName:'{\"text\":\"Sacha\",\"bold\":true,\"color\":\"gold\"}',Rotation:[-90f,0f],Tags:[\"telsavel_tuto_show\",\"telsavel_tuto_sacha\"]}");
            // Rotation 90 for the east NPC and -90 for the west one turn them toward each other,
            // matching lookAtEntity's yaw formula.
            cmd(server, "execute as @e[type=cobblemon:npc,x=" + (CX + 8.5) + ",y=64,z=" + (CZ + 0.5) + ",distance=..2.5,limit=1,sort=nearest] run data merge entity @s {NoAI:1b,Invulnerable:1b,PersistenceRequired:1b,Silent:1b,CustomNameVisible:1b,CustomName:'{\"text\":\"Ondine\",\"bold\":true,\"color\":\"aqua\"}',Rotation:[90f,0f],Tags:[\"telsavel_tuto_show\",\"telsavel_tuto_ondine\"]}");
        } else if (spawnPhase == 4) {
            applyTrainerSkins(server);
            // The scale applies to every NPC carrying TAG, including those tagged by
            // applyTrainerSkins.
            cmd(server, "execute as @e[type=cobblemon:npc,tag=" + TAG + "] run attribute @s minecraft:generic.scale base set " + TRAINER_SCALE);
            faceTrainers(server);
        } else if (spawnPhase == 5) {
            // Clears the Pokémon in the 40-block square before the new pair spawns, so leftovers
            // are gone when lockActors searches its 24-block square.
            despawnPokemonQuiet(server, 40, false);
            // Nidorino à l'ouest, Ectoplasma à l'est.
            cmd(server, "pokespawnat " + (CX - 3.5) + " 65 " + CZ + " nidorino level=50 scale_modifier=" + SHOW_SCALE);
            cmd(server, "pokespawnat " + (CX + 3.5) + " 65 " + CZ + " gengar level=50 scale_modifier=" + SHOW_SCALE);
        } else if (spawnPhase == 6) {
            // Failures 1-19 and 21-59 set step 5, so the next tick retries step 6. The 20th sets
            // step 4, so the next tick respawns the pair (step 5) before retrying. At the 60th,
            // the error is logged and setup finishes anyway.
            if (!lockActors(server)) {
                lockTries++;
                if (lockTries == 20) {
                    spawnPhase = 4;
                    return;
                } else if (lockTries < 60) {
                    spawnPhase = 5;
                    return;
                }
                System.err.println("[telsavel-menu] tuto show : Nidorino/Ectoplasma introuvables");
            }
            // Freezes and protects whatever carries the actor tags, then builds the bars and
            // refreshes the protection list; spawnPhase -1 ends the sequence.
            cmd(server, "execute as @e[type=cobblemon:pokemon,tag=telsavel_tuto_nido] run data merge entity @s {NoAI:1b,Invulnerable:1b,PersistenceRequired:1b}");
            cmd(server, "execute as @e[type=cobblemon:pokemon,tag=telsavel_tuto_gengar] run data merge entity @s {NoAI:1b,Invulnerable:1b,PersistenceRequired:1b}");
            faceEachOther(server);
            spawnHpBars(server);
            refreshProtectFromWorld(server);
            spawnPhase = -1;
            System.err.println("[telsavel-menu] tuto show : Nidorino vs Ectoplasma scale_modifier=" + SHOW_SCALE);
        }
    }

    // Despawn sans loot des Pokémon autour de l'arène. skipTagged = épargne ceux tagués par le tuto.
    private static void despawnPokemonQuiet(MinecraftServer server, int radius, boolean skipTagged) {
        // Removes Pokémon in a square of half-width radius around the center without drops, then
        // kills items and XP orbs within radius + 6 blocks (40 gives 46).
        if (server == null) return;
        try {
            // DropTable vide appliquée avant le discard
            Class<?> dropTableClass = Class.forName("com.cobblemon.mod.common.api.drop.DropTable");
            Object noDrops = dropTableClass.getConstructor().newInstance();
            for (class_3218 world : server.method_3738()) {
                // Entities are copied to a list first so that discarding them does not alter the
                // sequence being iterated.
                java.util.List<class_1297> targets = new java.util.ArrayList<>();
                for (class_1297 e : world.method_27909()) targets.add(e);
                for (class_1297 e : targets) {
                    if (e.method_31481()) continue;
                    if (Math.abs(e.method_23317() - CX) > radius) continue;
                    if (Math.abs(e.method_23321() - CZ) > radius) continue;
                    if (!String.valueOf(e.method_5864()).contains("pokemon")) continue;
                    if (skipTagged) {
                        try {
                            if (e.method_5752().contains(TAG)) continue;
                        } catch (Throwable ignored) {}
                    }
                    // Vider les drops avant le discard
                    try {
                        // An empty DropTable replaces the Pokémon's drops before it is discarded;
                        // entities without setDrops are discarded anyway.
                        e.getClass().getMethod("setDrops", dropTableClass).invoke(e, noDrops);
                    } catch (Throwable ignored) {}
                    e.method_31472();
                }
            }
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto despawn: " + ex.getMessage());
        }
        // Nettoie les items et orbes d'XP autour de l'arène
        cmd(server, "kill @e[type=item,x=" + CX + ",y=64,z=" + CZ + ",distance=.." + (radius + 6) + "]");
        cmd(server, "kill @e[type=experience_orb,x=" + CX + ",y=64,z=" + CZ + ",distance=.." + (radius + 6) + "]");
    }

    /**
     * Adopts the first nidorino species and the first gengar species (ids containing mega
     * excluded) inside a 24-block square. Each gets TAG, its actor tag and the show scale; the
     * result is true only when both were found in this pass.
     */
    private static boolean lockActors(MinecraftServer server) {
        boolean nidorino = false;
        boolean ectoplasma = false;
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    if (Math.abs(e.method_23317() - CX) > 24 || Math.abs(e.method_23321() - CZ) > 24) continue;
                    String sp = speciesOf(e);
                    if (sp == null) continue;
                    if (!nidorino && sp.contains("nidorino")) {
                        e.method_5780(TAG);
                        e.method_5780("telsavel_tuto_nido");
                        applyShowScale(e);
                        nidorino = true;
                    } else if (!ectoplasma && sp.contains("gengar") && !sp.contains("mega")) {
                        e.method_5780(TAG);
                        e.method_5780("telsavel_tuto_gengar");
                        applyShowScale(e);
                        ectoplasma = true;
                    }
                }
            }
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto lock: " + ex.getMessage());
        }
        return nidorino && ectoplasma;
    }

    // Ré-applique régulièrement le scale à Nidorino/Ectoplasma.
    private static void reinforceShowScale(MinecraftServer server) {
        // Reapplies the show scale to each entity carrying either actor tag; errors are ignored.
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    boolean ours = false;
                    try { ours = e.method_5752().contains("telsavel_tuto_nido") || e.method_5752().contains("telsavel_tuto_gengar"); } catch (Throwable ignored) {}
                    if (!ours) continue;
                    applyShowScale(e);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Calls setScaleModifier on the wrapped Pokémon object, trying a primitive float parameter
     * first and a boxed Float second; other failures are logged.
     */
    private static void applyShowScale(class_1297 poke) {
        try {
            Object pokemon = poke.getClass().getMethod("getPokemon").invoke(poke);
            if (pokemon == null) return;
            try {
                pokemon.getClass().getMethod("setScaleModifier", float.class).invoke(pokemon, SHOW_SCALE);
            } catch (NoSuchMethodException e) {
                pokemon.getClass().getMethod("setScaleModifier", Float.class).invoke(pokemon, SHOW_SCALE);
            }
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto scale: " + ex.getMessage());
        }
    }

    /**
     * Returns the species id text in lower case for entities whose type id contains pokemon, which
     * lockActors matches with contains; any other entity or reflective failure gives null.
     */
    private static String speciesOf(class_1297 poke) {
        try {
            if (!String.valueOf(poke.method_5864()).contains("pokemon")) return null;
            Object pokemon = poke.getClass().getMethod("getPokemon").invoke(poke);
            if (pokemon == null) return null;
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            if (species == null) return null;
            Object id = species.getClass().getMethod("getResourceIdentifier").invoke(species);
            return id == null ? null : id.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return null;
        }
    }

    private static void tagEntitiesInWorld(MinecraftServer server) {
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    double x = e.method_23317();
                    double z = e.method_23321();
                    if (Math.abs(x - CX) > 28 || Math.abs(z - CZ) > 28) continue;
                    String id = String.valueOf(e.method_5864());
                    if (id.contains("pokemon") || id.contains("armor_stand") || id.contains("npc")) {
                        try { e.method_5780(TAG); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto tag world: " + ex.getMessage());
        }
    }

    // Écrit les UUID des entités taguées TAG dans le fichier de protection
    private static void refreshProtectFromWorld(MinecraftServer server) {
        // Collects the UUIDs of every entity with TAG across all worlds and rewrites the file with
        // a new 70-second expiry; an exception mid-scan still writes what was collected.
        JsonArray uuids = new JsonArray();
        try {
            for (class_3218 world : server.method_3738()) {
                for (class_1297 e : world.method_27909()) {
                    if (e.method_5767()) continue;
                    boolean has = false;
                    try { has = e.method_5752().contains(TAG); } catch (Throwable ignored) {}
                    if (!has) continue;
                    UUID u = e.method_5667();
                    if (u != null) uuids.add(u.toString());
                }
            }
        } catch (Throwable ignored) {}
        writeProtect(System.currentTimeMillis() + 70_000L, uuids);
    }

    /**
     * Writes {until, uuids, arena: true} plus a newline, replacing the file. Parent directories
     * are created first, a null list becomes empty, and errors are only logged.
     */
    static void writeProtect(long until, JsonArray uuids) {
        try {
            Files.createDirectories(PROTECT.getParent());
            com.google.gson.JsonObject root = new com.google.gson.JsonObject();
            root.addProperty("until", until);
            root.add("uuids", uuids == null ? new JsonArray() : uuids);
            root.addProperty("arena", true);
            Files.writeString(PROTECT, root.toString() + "\n", StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto protect write: " + ex.getMessage());
        }
    }

    /**
     * Executes one command string on the server. Null or blank strings are skipped, and any
     * exception is logged with the command so the calling tick carries on.
     */
    static void cmd(MinecraftServer server, String command) {
        if (server == null || command == null || command.isBlank()) return;
        try {
            server.method_3734().method_44252(server.method_3739().method_9217(), command);
        } catch (Throwable ex) {
            System.err.println("[telsavel-menu] tuto show cmd: " + ex.getMessage() + " :: " + command);
        }
    }
}
