/*
 * Registers a set of Brigadier commands that each check access, then act mostly by queuing command
 * strings through PendingTp.runCmd and reporting back through NotifyBridge.send. Each handler
 * first resolves the caller through player() and returns 0 when there is none, then passes through
 * gated(), which accepts either a Grades or a SoftRanks feature, or answers through deny().
 * Cobblemon and Flan are reached only by reflection, so nothing here references their types
 * directly, and a failed lookup leads to a fallback command or a warning. Cooldowns for /breed,
 * /shinyreroll and /repair are stored in Profiles as absolute epoch-millisecond deadlines and
 * formatted by remain(). tickClaimFly is package-visible and takes the server, so it revokes
 * flight only when other code calls it.
 */
package fr.telsavel.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

/**
 * Commandes rapides de grade (/pokeheal /breed /hatch /hatchall /shinyreroll /pc /fly /hat /ptime
 * /craft /anvil /top /tphere /head /repair).
 * Accès = grade (Grades) OU rang (SoftRanks). Action = commande vanilla via PendingTp.
 */
public final class GradeCommands {

    private GradeCommands() {}

    /**
     * Each literal becomes its own root node, so commands share no prefix. Every handler returns 1
     * on success and 0 on a refusal, a cooldown or a failure, and that value becomes the command
     * result.
     */
    public static void register(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(net.minecraft.class_2170.method_9247("pokeheal").executes(c -> pokeheal(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("breed").executes(c -> breed(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("hatch").executes(c -> hatch(c.getSource(), false)));
        dispatcher.register(net.minecraft.class_2170.method_9247("hatchall").executes(c -> hatch(c.getSource(), true)));
        dispatcher.register(net.minecraft.class_2170.method_9247("shinyreroll").executes(c -> shinyreroll(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("pc").executes(c -> pc(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("fly").executes(c -> fly(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("hat").executes(c -> hat(c.getSource())));
        // The bare /ptime passes the mode "info", which no case in ptime() matches, so it shows
        // the usage text; the word argument is passed through unchanged.
        dispatcher.register(net.minecraft.class_2170.method_9247("ptime")
                .then(net.minecraft.class_2170.method_9244("mode", StringArgumentType.word())
                        .executes(c -> ptime(c.getSource(), StringArgumentType.getString(c, "mode"))))
                .executes(c -> ptime(c.getSource(), "info")));
        dispatcher.register(net.minecraft.class_2170.method_9247("craft").executes(c -> craft(c.getSource())));
        // /anvil is bound to the same craft handler as /craft, so both run the same check and the
        // same workbench command.
        dispatcher.register(net.minecraft.class_2170.method_9247("anvil").executes(c -> craft(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("top").executes(c -> top(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("tphere").executes(c -> tphere(c.getSource())));
        dispatcher.register(net.minecraft.class_2170.method_9247("head").executes(c -> head(c.getSource())));
        // The "all" child literal sets forceAll; the bare /repair handles only the main hand.
        dispatcher.register(net.minecraft.class_2170.method_9247("repair")
                .then(net.minecraft.class_2170.method_9247("all").executes(c -> repair(c.getSource(), true)))
                .executes(c -> repair(c.getSource(), false)));
    }

    private static net.minecraft.class_3222 player(net.minecraft.class_2168 src) {
        // Any Throwable from method_9207 is swallowed and turned into null, so every handler can
        // stop with 0 instead of letting the exception reach the dispatcher.
        try { return src.method_9207(); } catch (Throwable t) { return null; }
    }

    /** Feature VERROUILLÉE → on indique le rang ou grade requis + le parcours d'obtention. */
    private static int deny(net.minecraft.class_3222 p, String feature) {
        String need;
        // The rank label is chosen only when SoftRanks sets a positive minimum rank for the
        // feature and Grades does not grant it; every other case shows the Grades label.
        if (SoftRanks.featureMinRank(feature) > 0 && !Grades.hasFeature(p.method_5667(), feature)) {
            // Feature accessible par rang → on dit le RANG demandé.
            need = SoftRanks.featureNeedLabel(feature) + " (Dresseur → Rangs)";
        } else {
            need = Grades.featureNeedLabel(feature) + " (Boutique → Grades)";
        }
        NotifyBridge.send(p, "WARN", "Grade", "Réservé au rang/grade " + need + " ou supérieur.");
        // Always 0, so callers can return deny(...) directly as the command result.
        return 0;
    }

    /** Autorisé si le GRADE Tebex OU le RANG hard active la feature. */
    private static boolean gated(net.minecraft.class_3222 p, String feature) {
        UUID u = p.method_5667();
        // Grades is asked first and SoftRanks only when Grades says no; fly_unlimited is never
        // checked through here, only against Grades directly.
        return Grades.hasFeature(u, feature) || SoftRanks.hasFeature(u, feature);
    }

    private static String remain(long until) {
        // until is an absolute deadline; a past one clamps to 0 and yields "0s". With 3725 s left,
        // m = 62 and h = 1, giving "1h 2m"; with 125 s left, "2m 5s". Leftover seconds are
        // truncated, not rounded.
        long s = Math.max(0, until - System.currentTimeMillis()) / 1000;
        long m = s / 60, h = m / 60;
        if (h > 0) return h + "h " + (m % 60) + "m";
        if (m > 0) return m + "m " + (s % 60) + "s";
        return s + "s";
    }

    // --- /pokeheal : soigne l'équipe (API Cobblemon, sinon commande healpokemon) ---
    private static int pokeheal(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "pokeheal")) return deny(p, "pokeheal");
        int healed = healParty(p);
        // healParty returns -1 for any reflection failure and 0 for an empty or non-Iterable
        // party. Only -1 triggers the healpokemon fallback, and its success message is sent as
        // soon as that command is queued.
        if (healed < 0) {
            // API indisponible → fallback commande Cobblemon.
            PendingTp.runCmd(p, "healpokemon " + p.method_5820());
            NotifyBridge.send(p, "SUCCESS", "Soin", "Équipe soignée.");
        } else {
            NotifyBridge.send(p, "SUCCESS", "Soin", healed == 0 ? "Aucun Pokémon à soigner." : healed + " Pokémon soigné(s).");
        }
        return 1;
    }

    /** Soigne l'équipe du joueur via l'API Cobblemon (réflexion). Retourne le nombre, ou -1 si API indispo. */
    private static int healParty(net.minecraft.class_3222 p) {
        try {
            Object party = partyStore(p); if (party == null) return -1;
            int n = 0;
            // A party object that is not Iterable skips the loop and yields 0, so the caller
            // reports nothing to heal instead of using the fallback.
            if (party instanceof Iterable) {
                for (Object pk : (Iterable<?>) party) {
                    if (pk == null) continue;
                    // heal is looked up on each element's runtime class. If one element lacks it,
                    // the exception ends the loop and -1 is returned, even though earlier members
                    // were already healed.
                    pk.getClass().getMethod("heal").invoke(pk);
                    n++;
                }
            }
            return n;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] healParty: " + t);
            return -1;
        }
    }

    /** Réflexion : Cobblemon.INSTANCE.getStorage().getParty(player). */
    private static Object partyStore(net.minecraft.class_3222 p) throws Exception {
        // Each reflective step throws on a missing class, field or method, and both callers catch
        // Throwable. getParty is resolved with class_3222 as its exact parameter type.
        Object inst = Class.forName("com.cobblemon.mod.common.Cobblemon").getField("INSTANCE").get(null);
        Object storage = inst.getClass().getMethod("getStorage").invoke(inst);
        return storage.getClass().getMethod("getParty", net.minecraft.class_3222.class).invoke(storage, p);
    }

    // --- /breed : donne l'œuf, cooldown selon le grade ou le rang ---
    private static int breed(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "breed")) return deny(p, "breed");
        UUID u = p.method_5667();
        // Cooldown serveur = MEILLEUR des deux (Tebex grade OU rang hard), 12 min par défaut.
        int mGrade = Grades.breedMinutes(Grades.rankOf(u));
        int mSoft = SoftRanks.breedMinutes(SoftRanks.rankOf(u));
        // A value of 0 or less from either source counts as absent. Grade 8 and rank 10 give 8;
        // grade 0 and rank 10 give 10; both absent give 12.
        int minutes = (mGrade > 0 && mSoft > 0) ? Math.min(mGrade, mSoft)
                : (mGrade > 0 ? mGrade : (mSoft > 0 ? mSoft : 12));
        long cd = Profiles.cmdCooldown(u, "breed");
        long now = System.currentTimeMillis();
        // The stored value is a deadline, so a cooldown is running while it lies in the future;
        // the same now is reused below when the next deadline is written.
        if (cd > now) {
            NotifyBridge.send(p, "WARN", "Breed", "Cooldown : " + remain(cd) + " (ton grade : " + minutes + " min).");
            return 0;
        }
        // Donne un œuf vanilla (placable sur un bloc d'incubation). Variante commune par défaut.
        PendingTp.runCmd(p, "function diesse:egg/give/common");
        // Written only on the success path, after the egg command is queued; 12 minutes gives now
        // + 720,000 ms.
        Profiles.setCmdCooldown(u, "breed", now + minutes * 60_000L);
        NotifyBridge.send(p, "SUCCESS", "Breed", "Œuf reçu ! Place-le sur un bloc d'incubation. Prochain /breed dans " + minutes + " min.");
        return 1;
    }

    // --- /hatch & /hatchall : réduit le compte à rebours (dsegg.life) des œufs vanilla autour ---
    private static int hatch(net.minecraft.class_2168 src, boolean all) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        String feature = all ? "hatchall" : "hatch";
        if (!gated(p, feature)) return deny(p, feature);
        // hatchall and hatch are separate feature keys, so each can be granted on its own. All
        // three tags are targeted every time, and a tag with no egg in range matches no entity.
        // The all mode changes every tagged egg within 16 blocks; the single mode takes the
        // nearest egg of each tag within 8, so up to three eggs change.
        if (all) {
            PendingTp.runCmd(p, "execute as @e[tag=egg.common,distance=..16] run scoreboard players set @s dsegg.life 6023");
            PendingTp.runCmd(p, "execute as @e[tag=egg.rare,distance=..16] run scoreboard players set @s dsegg.life 12023");
            PendingTp.runCmd(p, "execute as @e[tag=egg.shiny,distance=..16] run scoreboard players set @s dsegg.life 18023");
            NotifyBridge.send(p, "SUCCESS", "Hatch", "Éclosion forcée de tous les œufs proches (16 blocs).");
        } else {
            PendingTp.runCmd(p, "execute as @e[tag=egg.common,sort=nearest,limit=1,distance=..8] run scoreboard players set @s dsegg.life 6023");
            PendingTp.runCmd(p, "execute as @e[tag=egg.rare,sort=nearest,limit=1,distance=..8] run scoreboard players set @s dsegg.life 12023");
            PendingTp.runCmd(p, "execute as @e[tag=egg.shiny,sort=nearest,limit=1,distance=..8] run scoreboard players set @s dsegg.life 18023");
            NotifyBridge.send(p, "SUCCESS", "Hatch", "Éclosion forcée de l'œuf le plus proche (8 blocs).");
        }
        return 1;
    }

    // --- /shinyreroll : RE-ROLL côté serveur du chromatisme d'un Pokémon non-shiny (CD 24h, item requis) ---
    private static int shinyreroll(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "shinyreroll")) return deny(p, "shinyreroll");
        java.util.UUID u = p.method_5667();
        // The cooldown is checked before the party is read, so a refusal for a missing party,
        // target or item writes no new cooldown.
        long cd = Profiles.cmdCooldown(u, "shinyreroll");
        long now = System.currentTimeMillis();
        if (cd > now) { NotifyBridge.send(p, "WARN", "Shiny", "Cooldown : " + remain(cd)); return 0; }
        try {
            Object party = partyStore(p);
            if (!(party instanceof Iterable)) { NotifyBridge.send(p, "WARN", "Shiny", "Équipe introuvable."); return 0; }
            Object target = null;
            // The first non-null member whose getShiny result is not Boolean.TRUE becomes the
            // target, so party order decides which member is rolled; a null or non-boolean result
            // counts as not shiny.
            for (Object pk : (Iterable<?>) party) {
                if (pk == null) continue;
                if (!Boolean.TRUE.equals(pk.getClass().getMethod("getShiny").invoke(pk))) { target = pk; break; }
            }
            if (target == null) { NotifyBridge.send(p, "WARN", "Shiny", "Aucun Pokémon non-shiny dans l'équipe."); return 0; }
            // Item requis (consommé avant le roll).
            if (!consumeOne(p, "cobblemon:shiny_stone") && !consumeOne(p, "cobblemon:rare_candy")) {
                NotifyBridge.send(p, "WARN", "Shiny", "Il te faut une Shiny Stone (ou Rare Candy) en inventaire."); return 0;
            }
            // 35% de chance.
            boolean ok = java.util.concurrent.ThreadLocalRandom.current().nextInt(100) < 35;
            // The 24-hour deadline (86,400,000 ms) is written before setShiny is invoked, so it
            // applies whether the roll wins or loses.
            Profiles.setCmdCooldown(u, "shinyreroll", now + 24L * 3600_000L);
            if (ok) {
                target.getClass().getMethod("setShiny", boolean.class).invoke(target, true);
                NotifyBridge.send(p, "SUCCESS", "Shiny", "Relance réussie — ton Pokémon brille ! (CD 24h)");
            } else {
                NotifyBridge.send(p, "WARN", "Shiny", "Pas de chance cette fois… (CD 24h, item consommé)");
            }
            return 1;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] shinyreroll: " + t);
            NotifyBridge.send(p, "WARN", "Shiny", "Échec technique.");
            return 0;
        }
    }

    /** Consomme 1 item dont l'id contient itemId (ex: cobblemon:shiny_stone). */
    private static boolean consumeOne(net.minecraft.class_3222 p, String itemId) {
        // Only the part after the first colon is matched: "cobblemon:shiny_stone" becomes
        // "shiny_stone", and any stack whose method_7909 string form contains it,
        // case-insensitively and under any namespace, matches.
        String name = itemId.contains(":") ? itemId.substring(itemId.indexOf(':') + 1) : itemId;
        try {
            net.minecraft.class_1661 inv = p.method_31548();
            // Slots are scanned in index order; the first match loses one unit through
            // method_7934(1) and the scan stops, so at most one item is taken per call.
            for (int i = 0; i < inv.method_5439(); i++) {
                net.minecraft.class_1799 s = inv.method_5438(i);
                if (s.method_7960()) continue;
                String id = String.valueOf(s.method_7909()).toLowerCase();
                if (id.contains(name.toLowerCase())) { s.method_7934(1); return true; }
            }
            return false;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] consumeOne: " + t);
            return false;
        }
    }

    // --- /pc : ouvre le PC Cobblemon du joueur lui-même ---
    private static int pc(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "pc")) return deny(p, "pc");
        // When the player is in battle, openCobblemonPc has already sent its own warning, so that
        // player sees two notices.
        if (!openCobblemonPc(p)) {
            NotifyBridge.send(p, "WARN", "PC", "Impossible d'ouvrir le PC (Cobblemon).");
            return 0;
        }
        NotifyBridge.send(p, "INFO", "PC", "Ouverture du PC…");
        return 1;
    }

    /**
     * Ouvre le PC via réflexion sur l'API publique Cobblemon :
     *   store = player.pc(); lier au joueur (PermissiblePcLink(store, player, getPC())) ;
     *   PCLinkManager.INSTANCE.addLink(link) ; OpenPCPacket(store).sendToPlayer(player)
     */
    private static boolean openCobblemonPc(net.minecraft.class_3222 p) {
        try {
            Class<?> ext = Class.forName("com.cobblemon.mod.common.util.PlayerExtensionsKt");
            java.lang.reflect.Method pcM = ext.getMethod("pc", net.minecraft.class_3222.class);
            java.lang.reflect.Method inBattleM = ext.getMethod("isInBattle", net.minecraft.class_3222.class);
            // pc and isInBattle are Kotlin top-level extension functions compiled as static
            // methods, so they are invoked with a null receiver and the player as their argument.
            // The store is fetched before the battle check.
            Object store = pcM.invoke(null, p);
            if (store == null) return false;
            if (Boolean.TRUE.equals(inBattleM.invoke(null, p))) {
                NotifyBridge.send(p, "WARN", "PC", "Pas pendant un combat.");
                return false;
            }
            Class<?> storeCls = Class.forName("com.cobblemon.mod.common.api.storage.pc.PCStore");
            Class<?> linkCls = Class.forName("com.cobblemon.mod.common.api.storage.pc.link.PCLink");
            Class<?> permLinkCls = Class.forName("com.cobblemon.mod.common.api.storage.pc.link.PermissiblePcLink");
            Class<?> permCls = Class.forName("com.cobblemon.mod.common.api.permission.Permission");
            Object pcPerm = Class.forName("com.cobblemon.mod.common.api.permission.CobblemonPermissions")
                    .getMethod("getPC").invoke(null);
            // The constructor is resolved by its exact parameter types (PCStore, class_3222,
            // Permission), and the link is added to PCLinkManager before the packet is sent.
            Object link = permLinkCls.getConstructor(storeCls, net.minecraft.class_3222.class, permCls)
                    .newInstance(store, p, pcPerm);
            Class<?> linkMgr = Class.forName("com.cobblemon.mod.common.api.storage.pc.link.PCLinkManager");
            Object mgr = linkMgr.getField("INSTANCE").get(null);
            linkMgr.getMethod("addLink", linkCls).invoke(mgr, link);
            Class<?> pkt = Class.forName("com.cobblemon.mod.common.net.messages.client.storage.pc.OpenPCPacket");
            Object packet;
            // Two OpenPCPacket constructor shapes are tried: (PCStore) first, then (PCStore,
            // Integer) with a null second argument. Any other failure reaches the outer catch and
            // returns false.
            try { packet = pkt.getConstructor(storeCls).newInstance(store); }
            catch (NoSuchMethodException e) { packet = pkt.getConstructor(storeCls, Integer.class).newInstance(store, (Object) null); }
            pkt.getMethod("sendToPlayer", net.minecraft.class_3222.class).invoke(packet, p);
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] openCobblemonPc: " + t);
            return false;
        }
    }

    // --- /fly : bascule fly VANILLE. Grade fly_unlimited = illimité partout, sinon VOL BORNÉ
    // À SES CLAIMS (jamais sur le terrain d'autrui). ---
    private static int fly(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "fly_claim")) return deny(p, "fly_claim");
        try {
            net.minecraft.class_1656 ab = p.method_31549();
            // The toggle direction comes from field_7478 alone, and field_7479 is then forced to
            // the same value. Turning flight off is never blocked by the claim check.
            boolean enable = !ab.field_7478;
            // fly_unlimited is read from Grades only, so a SoftRanks rank never grants flight
            // outside the player's own claims.
            if (enable && !Grades.hasFeature(p.method_5667(), "fly_unlimited") && !inOwnClaim(p)) {
                NotifyBridge.send(p, "WARN", "Fly", "Ton grade permet le vol seulement dans tes claims. Place-toi dedans.");
                return 0;
            }
            ab.field_7479 = enable;
            ab.field_7478 = enable; // allowFlying
            p.method_7355();        // sync abilities
            if (enable) NotifyBridge.send(p, "SUCCESS", "Fly",
                    Grades.hasFeature(p.method_5667(), "fly_unlimited") ? "Vol activé (partout)." : "Vol activé (limité à tes claims).");
            else NotifyBridge.send(p, "SUCCESS", "Fly", "Vol désactivé.");
            return 1;
        } catch (Throwable t) {
            // Fallback : commande /fly d'Essential Commands.
            PendingTp.runCmd(p, "fly");
            NotifyBridge.send(p, "INFO", "Fly", "Bascule via Essential Commands.");
            return 1;
        }
    }

    /** Vrai si le joueur est dans SON PROPRE claim (Flan). */
    static boolean inOwnClaim(net.minecraft.class_3222 p) {
        try {
            net.minecraft.class_3218 world = p.method_51469();
            Class<?> storeCls = Class.forName("io.github.flemmli97.flan.claim.ClaimStorage");
            // Flan's parameter types are resolved from the names class_3218 and class_2338 with
            // Class.forName, so those names must exist at run time; a missing Flan ends in the
            // catch.
            Object store = storeCls.getMethod("get", Class.forName("net.minecraft.class_3218")).invoke(null, world);
            if (store == null) return false;
            Object claim = storeCls.getMethod("getClaimAt", Class.forName("net.minecraft.class_2338"))
                    .invoke(store, p.method_24515());
            if (claim == null) return false;
            Object owner = claim.getClass().getMethod("getOwner").invoke(claim);
            // Ownership is an equals between p.method_5667() and the result of getOwner. A null
            // store, claim or owner gives false, which blocks enabling flight and lets
            // tickClaimFly revoke it.
            return owner != null && p.method_5667().equals(owner);
        } catch (Throwable t) {
            return false; // fail closed : borné aux claims
        }
    }

    /** Si un joueur borné (sans fly_unlimited, hors /noclip) vole HORS de ses claims → fly coupé. */
    static void tickClaimFly(net.minecraft.server.MinecraftServer server) {
        // One try wraps the whole loop, so a throw for one player silently ends the pass for every
        // later player until the next call.
        try {
            // Runs over every online player each call. Only players whose grade or rank grants fly but not
            // fly_unlimited, who are not in /noclip, and who have a flight flag set are checked.
            for (net.minecraft.class_3222 p : server.method_3760().method_14571()) {
                if (p == null) continue;
                UUID u = p.method_5667();
                if (NoclipCommand.isActive(u)) continue; // sessions /noclip
                if (!gated(p, "fly_claim")) continue;
                if (Grades.hasFeature(u, "fly_unlimited")) continue; // illimité partout
                net.minecraft.class_1656 ab = p.method_31549();
                // inOwnClaim runs only for players with a flight flag set, so players without one
                // cost no reflection.
                if (!ab.field_7479 && !ab.field_7478) continue;
                if (inOwnClaim(p)) continue;
                // Once both flags are cleared and synced, later passes skip this player at the
                // flag check, so the warning is sent once per revocation rather than on every
                // call.
                ab.field_7479 = false;
                ab.field_7478 = false;
                p.method_7355();
                NotifyBridge.send(p, "WARN", "Fly", "Vol coupé : hors de tes claims.");
            }
        } catch (Throwable ignored) {
        }
    }

    // --- /hat : place l'objet en main sur la tête (casque précédent perdu) ---
    private static int hat(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "hat")) return deny(p, "hat");
        // The main hand is checked for an empty stack first; the copy runs before the clear so the
        // head slot receives the item before the hand is emptied.
        if (p.method_6047().method_7960()) { NotifyBridge.send(p, "WARN", "Hat", "Tiens un objet en main."); return 0; }
        // Copie l'objet en main sur la tête, puis vide la main.
        PendingTp.runCmd(p, "item replace entity @s armor.head from entity @s weapon.mainhand");
        PendingTp.runCmd(p, "item replace entity @s weapon.mainhand with minecraft:air");
        NotifyBridge.send(p, "SUCCESS", "Hat", "Objet placé sur la tête. (casque précédent perdu s'il y en avait un)");
        return 1;
    }

    // --- /ptime : heure du MONDE (`time set`) ---
    private static int ptime(net.minecraft.class_2168 src, String mode) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "ptime")) return deny(p, "ptime");
        // The mode is lowercased, so "DAY" and "jour" both match; "info" and any unknown word
        // reach the default branch, which returns 0 without changing the time.
        String m = mode == null ? "info" : mode.toLowerCase();
        switch (m) {
            case "day": case "jour": PendingTp.runCmd(p, "time set day"); break;
            case "night": case "nuit": PendingTp.runCmd(p, "time set night"); break;
            case "noon": case "midi": PendingTp.runCmd(p, "time set noon"); break;
            case "midnight": case "minuit": PendingTp.runCmd(p, "time set midnight"); break;
            default: NotifyBridge.send(p, "INFO", "Heure", "Usage : /ptime <day|night|noon|midnight>"); return 0;
        }
        NotifyBridge.send(p, "SUCCESS", "Heure", "Heure du monde : " + m);
        return 1;
    }

    // --- /craft & /anvil : ouvre la table de craft (workbench) ---
    private static int craft(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        // Porte : rang de grade ≥ 2.
        if (Grades.rankOf(p.method_5667()) < 2) return deny(p, "hatch");
        PendingTp.runCmd(p, "workbench");
        return 1;
    }

    // --- /top : remonte en surface à la verticale (vanilla) ---
    private static int top(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "top")) return deny(p, "top");
        // X/Z conservés, Y ramené à la surface.
        PendingTp.runCmd(p, "execute as @s at @s positioned over world_surface run tp @s ~ ~ ~");
        NotifyBridge.send(p, "SUCCESS", "Top", "Téléporté en surface.");
        return 1;
    }

    // --- /tphere : indique d'utiliser /tpahere <joueur> ---
    private static int tphere(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "tphere")) return deny(p, "tphere");
        // No teleport happens here; the handler only sends the hint and returns 1.
        NotifyBridge.send(p, "INFO", "TPhere", "Envoie une demande avec /tpahere <joueur> (débloqué par ton rang).");
        return 1;
    }

    // --- /head : reçoit TA tête dans l'inventaire ---
    private static int head(net.minecraft.class_2168 src) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        if (!gated(p, "head")) return deny(p, "head");
        // The name from method_5820 is inserted unquoted into both give commands.
        String pseudo = p.method_5820();
        // Donne les DEUX formats (composant et NBT) ; le format non supporté est simplement ignoré.
        PendingTp.runCmd(p, "give @s minecraft:player_head[profile=" + pseudo + "] 1");
        PendingTp.runCmd(p, "give @s minecraft:player_head{SkullOwner:" + pseudo + "} 1");
        NotifyBridge.send(p, "SUCCESS", "Head", "Tête reçue.");
        return 1;
    }

    // --- /repair [all] : répare l'objet en main (ou tout l'équipement). ---
    // Cooldown = celui du rang du joueur.
    private static int repair(net.minecraft.class_2168 src, boolean forceAll) {
        net.minecraft.class_3222 p = player(src); if (p == null) return 0;
        String feature = forceAll ? "repair_all" : "repair";
        if (!gated(p, feature)) return deny(p, feature);
        // Heures de cooldown du rang (12 par défaut) : 0 = fonction verrouillée, négatif = 3h.
        SoftRanks.Def def = SoftRanks.ofPlayer(p.method_5667());
        // A player without a SoftRanks definition gets 12 hours.
        int hours = def != null ? def.repairHours : 12;
        // A zero value denies even when gated() passed through Grades, and the message uses the
        // repair labels in both modes.
        if (hours == 0) return deny(p, "repair");
        // Both branches map a negative value to 3 and keep a positive one, so /repair and /repair
        // all end up with the same hours.
        if (forceAll) hours = hours < 0 ? 3 : hours;
        else if (hours < 0) hours = 3;
        UUID u = p.method_5667();
        // Both modes share the single "repair" key, so using one starts the cooldown for the
        // other.
        long cd = Profiles.cmdCooldown(u, "repair");
        long now = System.currentTimeMillis();
        if (cd > now) { NotifyBridge.send(p, "WARN", "Repair", "Cooldown : " + remain(cd)); return 0; }
        if (forceAll) {
            // The repair @s command is queued together with six item modify commands that set
            // damage 0 on each armor slot and both hands.
            PendingTp.runCmd(p, "repair @s");
            PendingTp.runCmd(p, "item modify entity @s armor.head {function:\"minecraft:set_damage\",damage:0}");
            PendingTp.runCmd(p, "item modify entity @s armor.chest {function:\"minecraft:set_damage\",damage:0}");
            PendingTp.runCmd(p, "item modify entity @s armor.legs {function:\"minecraft:set_damage\",damage:0}");
            PendingTp.runCmd(p, "item modify entity @s armor.feet {function:\"minecraft:set_damage\",damage:0}");
            PendingTp.runCmd(p, "item modify entity @s weapon.mainhand {function:\"minecraft:set_damage\",damage:0}");
            PendingTp.runCmd(p, "item modify entity @s weapon.offhand {function:\"minecraft:set_damage\",damage:0}");
            NotifyBridge.send(p, "SUCCESS", "Repair", "Tout l'équipement réparé.");
        } else {
            PendingTp.runCmd(p, "item modify entity @s weapon.mainhand {function:\"minecraft:set_damage\",damage:0}");
            NotifyBridge.send(p, "SUCCESS", "Repair", "Objet en main réparé.");
        }
        // Written after the commands are queued; with the (long) cast and the L suffix the product
        // stays in long, and 12 hours gives now + 43,200,000 ms.
        Profiles.setCmdCooldown(u, "repair", now + (long) hours * 60 * 60_000L);
        return 1;
    }
}
