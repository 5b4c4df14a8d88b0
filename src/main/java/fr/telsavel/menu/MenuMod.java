/*
 * Hooks the mod into the server. Initialization registers the other modules, then attaches
 * handlers for command registration, server start, player join and disconnect, and the end of
 * every tick. Server start stores the server and a world id in shared volatile statics, which the
 * join, disconnect and tick handlers pass on to other modules. The tick handler counts callbacks
 * in a private counter and uses remainder checks to spread periodic jobs across different offsets.
 * Most menu commands go through open, which refreshes a menu tab and sub-tab and adds to a quest
 * counter.
 */
package fr.telsavel.menu;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class MenuMod implements ModInitializer {
	/**
	 * Set from worldId when the server starts. Any caller that reads it before then gets
	 * "unknown".
	 */
	public static volatile String WORLD = "unknown";
	/**
	 * Stays null until the server-started handler runs.
	 */
	public static volatile MinecraftServer SERVER;
	/**
	 * Written only by the tick handler. The schedules key off its remainder: for example, ticks %
	 * 60 == 15 fires at 15, 75, 135 and so on.
	 */
	private static int ticks;

	@Override public void onInitialize() {
		// These run once at initialization, before any event handler is attached.
		// JsonStore.ensureDir runs again on server start.
		Net.register();
		Actions.register();
		StaffOps.register();
		GlobalChat.register();
		GradePerms.register();
		JsonStore.ensureDir();

		// Each register call adds its command trees to the dispatcher passed into this callback.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			registerMenu(dispatcher);
			registerMenuShortcuts(dispatcher);
			registerArchiPass(dispatcher);
			registerPWarp(dispatcher);
			registerAdmin(dispatcher);
			GradeCommands.register(dispatcher);
			registerCmod(dispatcher);
			ChatEventQuiz.register(dispatcher);
			StaffChat.register(dispatcher);
			BlockId.register(dispatcher);
			CrossTpa.register(dispatcher);
			NoclipCommand.register(dispatcher);
			NickCommand.register(dispatcher);
			registerLegendary(dispatcher);         // /legtimer /leginfo
			Tutorial.register(dispatcher);
		});

		// SERVER and WORLD are set first. Steps wrapped in try/catch cannot stop the rest, but an
		// exception from an unwrapped step such as Shop.catalog or GradeTeams.applyAll ends the
		// callback early.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			SERVER = server;
			WORLD = worldId(server);
			JsonStore.ensureDir();
			Shop.catalog();
			Forge.ensureCatalog();
			GradeTeams.applyAll(server);
			try { StaffOps.sync(server); } catch (Throwable ignored) {}
			fr.telsavel.menu.ChatEventQuiz.ensureState();
			try { fr.telsavel.menu.LegendarySpawn.onServerStarted(); } catch (Throwable ignored) {}
			try { fr.telsavel.menu.ChunkyNotify.hook(); } catch (Throwable ignored) {}
		});

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			class_3222 p = handler.field_14140;
			// Maintenance : expulse les non-staff a la connexion.
			try {
				// A non-staff player joining during maintenance gets a kick command built with "|"
				// replaced by "/". The return then skips every later join step. If anything in
				// this block throws, the error is swallowed and the join goes on normally.
				if (AdminOps.maintenance() && StaffPerms.of(p) == StaffPerms.Level.NONE) {
					PendingTp.runCmd(p, "kick " + p.method_5820() + " "
							+ AdminOps.kickMsg().replace("|", "/"), 3);
					return;
				}
			} catch (Throwable ignored) {}
			// These four calls are unguarded, so an exception from any of them skips the remaining
			// join steps.
			PendingTp.applyOnJoin(p, WORLD);
			Auction.payoutOnJoin(p);
			WebRewards.drain(p);
			Sanctions.checkJoin(p);
			try { AdminStats.onJoin(p); } catch (Throwable ignored) {}
			try { Tutorial.onJoin(p); } catch (Throwable ignored) {}
			try {
				String motd = AdminOps.motd();
				// The MOTD is sent only when it is non-null and not blank.
				if (motd != null && !motd.isBlank()) NotifyBridge.send(p, "INFO", "MOTD", motd);
			} catch (Throwable ignored) {}
			try { VanishBridge.clearOnJoin(p); } catch (Throwable ignored) {}
			try {     // pas de noclip residuel a la reconnexion (ni client ni serveur)
				fr.telsavel.menu.NoclipCommand.clear(p.method_5667());
				fr.telsavel.menu.NoclipCommand.setClientLocalActive(false);
			} catch (Throwable ignored) {}
			// The deferred steps are each guarded separately except GradeTeams.apply.
			// VanishBridge.clearOnJoin therefore runs both here and above.
			server.execute(() -> {
				try { StaffOps.syncJoined(server, p.method_5667()); } catch (Throwable ig) {}
				try { VanishBridge.clearOnJoin(p); } catch (Throwable ig) {}
				GradeTeams.apply(p);
				try { GradePc.apply(p); } catch (Throwable ig) {}
				try { TabPresence.write(server, WORLD); TabPresence.syncAll(server); } catch (Throwable ig) {}
				try { fr.telsavel.menu.LegendarySpawn.syncOne(p); fr.telsavel.menu.BoostSync.syncOne(p); } catch (Throwable ig) {}
			});
		});

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// The first two calls are unguarded. If either throws, the stats, tutorial and
			// tab-refresh steps are skipped.
			RankedHooks.onDisconnect(handler.field_14140.method_5667());
			Ranked.leaveQueue(handler.field_14140.method_5667());
			try { fr.telsavel.menu.AdminStats.onQuit(handler.field_14140); } catch (Throwable ignored) {}
			try { fr.telsavel.menu.Tutorial.onQuit(handler.field_14140.method_5667()); } catch (Throwable ignored) {}
			try { server.execute(() -> { TabPresence.write(server, WORLD);
				TabPresence.syncAll(server); }); } catch (Throwable ig) {}
		});

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// These four jobs run on every callback, before the counter advances.
			try { NoclipCommand.tick(server); } catch (Throwable ig) {}
			try { AdminActions.tick(server); } catch (Throwable ig) {}
			try { Tutorial.tick(server); } catch (Throwable ig) {}
			try { TutorialArenaShow.tick(server); } catch (Throwable ig) {}
			// The counter is incremented before the schedules are checked, so the first check sees
			// 1. StaffOps.sync first fires on the 20th callback.
			ticks++;
			if (ticks % 20 == 0) {
				try { StaffOps.sync(server); } catch (Throwable ig) {}
			}
			// Pop.write sits outside the try, so if it throws, TabPresence.write and every later
			// step are skipped for that tick.
			if (ticks % 100 == 0) { Pop.write(server, WORLD);
				try { TabPresence.write(server, WORLD); } catch (Throwable ig) {} }
			// Toutes les 3 s : reapplique les teams et le tab de tous les joueurs.
			if (ticks % 60 == 15) { try { GradeTeams.applyAll(server);
				TabPresence.write(server, WORLD); TabPresence.syncAll(server); } catch (Throwable ig) {} }
			// Ranked.tick and ChatReports.deliver are unguarded, so an exception in either skips
			// the rest of this callback.
			if (ticks % 20 == 0) { Ranked.tick(server);
				ChatReports.deliver(server);
				try { ChatEventQuiz.tick(server); } catch (Throwable ig) {}
				try { CrossTpa.tick(server); } catch (Throwable ig) {} }
			// Offsets 5, 10 and 20 of 40 put Cmod, claim-fly and the web admin drain on separate
			// ticks of each cycle.
			if (ticks % 40 == 5) { try { Cmod.tick(server); } catch (Throwable ig) {} }
			if (ticks % 40 == 10) { try { GradeCommands.tickClaimFly(server); } catch (Throwable ig) {} }
			// Recompenses web : balaye les joueurs connectes toutes les 5 s.
			if (ticks % 100 == 50) { WebRewards.drainOnline(server); }
			// Console admin : execute les files web toutes les 2 s.
			if (ticks % 40 == 20) { try { WebAdminOps.drain(server); } catch (Throwable ig) {} }
			try { InventoryCache.tick(server); } catch (Throwable ig) {}
			// Every 600 callbacks, so the first run is at tick 600.
			if (ticks % 600 == 0) { try { AdminOps.tickCalendar(); } catch (Throwable ig) {} }
			// Offset 10 of 20 keeps this off the ticks where the % 20 == 0 jobs run.
			if (ticks % 20 == 10) { try { fr.telsavel.menu.LegendarySpawn.tick(server);
				fr.telsavel.menu.BoostSync.syncAll(server); } catch (Throwable ig) {} }
		});

		// Registered last, after all the lifecycle handlers above.
		EventHooks.register();
	}

	/**
	 * Takes the last segment of server.method_3831() after making the path absolute and
	 * normalized. If that fails, is empty or is ".", it falls back to the last segment of the
	 * working directory. A root path has no file name and also counts as empty.
	 */
	static String worldId(MinecraftServer server) {
		String dir = "";
		try {
			Path r = server.method_3831().toAbsolutePath().normalize();
			dir = r.getFileName() == null ? "" : r.getFileName().toString();
		} catch (Throwable ignored) {}
		if (dir == null || dir.isEmpty() || ".".equals(dir)) {
			try {
				Path u = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize();
				dir = u.getFileName() == null ? "" : u.getFileName().toString();
			} catch (Throwable ignored) {}
		}
		// Gives "unknown" when neither path yields a name.
		if (dir == null || dir.isEmpty()) return "unknown";
		// Four folder names are renamed: "world2" gives "ressource1" and "lobby" gives
		// "ressource3". Any other name, such as "myworld", is returned unchanged.
		if ("world1".equals(dir)) return "spawn";
		if ("world2".equals(dir)) return "ressource1";
		if ("world3".equals(dir)) return "ressource2";
		if ("lobby".equals(dir)) return "ressource3";
		return dir;
	}

	private static void registerMenu(CommandDispatcher<class_2168> d) {
		// Every branch calls open with a (tab, sub) pair, and French and English words share
		// pairs. For example, hdv, gts and auction all open (5, 0), and bare /menu opens (0, 0).
		d.register(class_2170.method_9247("menu")
				.executes(c -> open(c, 0, 0))
				.then(class_2170.method_9247("dresseur").executes(c -> open(c, 0, 0)))
				.then(class_2170.method_9247("rangs").executes(c -> open(c, 0, 2)))
				.then(class_2170.method_9247("monde").executes(c -> open(c, 1, 0)))
				.then(class_2170.method_9247("zones").executes(c -> open(c, 1, 1)))
				.then(class_2170.method_9247("quetes").executes(c -> open(c, 2, 0)))
				.then(class_2170.method_9247("guilde").executes(c -> open(c, 3, 0)))
				.then(class_2170.method_9247("warps").executes(c -> open(c, 4, 0)))
				.then(class_2170.method_9247("hdv").executes(c -> open(c, 5, 0)))
				.then(class_2170.method_9247("gts").executes(c -> open(c, 5, 0)))
				.then(class_2170.method_9247("boutique").executes(c -> open(c, 6, 0)))
				.then(class_2170.method_9247("ranked").executes(c -> open(c, 7, 0)))
				.then(class_2170.method_9247("archipass").executes(c -> open(c, 8, 0)))
				.then(class_2170.method_9247("pass").executes(c -> open(c, 8, 0)))
				.then(class_2170.method_9247("forgeron").executes(c -> open(c, 9, 0)))
				.then(class_2170.method_9247("forge").executes(c -> open(c, 9, 0)))
				// English aliases.
				.then(class_2170.method_9247("trainer").executes(c -> open(c, 0, 0)))
				.then(class_2170.method_9247("ranks").executes(c -> open(c, 0, 2)))
				.then(class_2170.method_9247("world").executes(c -> open(c, 1, 0)))
				.then(class_2170.method_9247("quests").executes(c -> open(c, 2, 0)))
				.then(class_2170.method_9247("guild").executes(c -> open(c, 3, 0)))
				.then(class_2170.method_9247("auction").executes(c -> open(c, 5, 0)))
				.then(class_2170.method_9247("shop").executes(c -> open(c, 6, 0)))
				.then(class_2170.method_9247("blacksmith").executes(c -> open(c, 9, 0))));
	}

	private static void registerMenuShortcuts(CommandDispatcher<class_2168> d) {
		// Top-level commands mirror the /menu branches, plus mondes, worlds, serveur and server,
		// which all open (1, 0). "archipass" is left out because registerArchiPass registers it as
		// its own tree.
		shortcut(d, "dresseur", 0, 0);
		shortcut(d, "trainer", 0, 0);
		shortcut(d, "monde", 1, 0);
		shortcut(d, "mondes", 1, 0);
		shortcut(d, "world", 1, 0);
		shortcut(d, "worlds", 1, 0);
		shortcut(d, "zones", 1, 1);
		shortcut(d, "quetes", 2, 0);
		shortcut(d, "quests", 2, 0);
		shortcut(d, "hdv", 5, 0);
		shortcut(d, "gts", 5, 0);
		shortcut(d, "auction", 5, 0);
		shortcut(d, "boutique", 6, 0);
		shortcut(d, "shop", 6, 0);
		shortcut(d, "rangs", 0, 2);
		shortcut(d, "ranks", 0, 2);
		shortcut(d, "ranked", 7, 0);
		shortcut(d, "pass", 8, 0);
		shortcut(d, "forgeron", 9, 0);
		shortcut(d, "forge", 9, 0);
		shortcut(d, "blacksmith", 9, 0);
		shortcut(d, "warps", 4, 0);
		shortcut(d, "guilde", 3, 0);
		shortcut(d, "guild", 3, 0);
		shortcut(d, "serveur", 1, 0);
		shortcut(d, "server", 1, 0);
	}

	private static void shortcut(CommandDispatcher<class_2168> d, String name, int tab, int sub) {
		// The lambda captures tab and sub, so each registered name keeps its own pair.
		d.register(class_2170.method_9247(name).executes(c -> open(c, tab, sub)));
	}

	/** /legtimer : affiche/masque le minuteur du prochain legendaire ; /leginfo : ouvre les infos. */
	private static void registerLegendary(CommandDispatcher<class_2168> d) {
		// Both commands return 1 on success and 0 when method_9207 or the LegendarySpawn call
		// throws.
		d.register(class_2170.method_9247("legtimer").executes(c -> {
			try {
				class_3222 p = c.getSource().method_9207();
				fr.telsavel.menu.LegendarySpawn.toggleTimer(p);
				return 1;
			} catch (Exception e) { return 0; }
		}));
		d.register(class_2170.method_9247("leginfo").executes(c -> {
			try {
				class_3222 p = c.getSource().method_9207();
				fr.telsavel.menu.LegendarySpawn.openInfo(p);
				return 1;
			} catch (Exception e) { return 0; }
		}));
	}

	/**
	 * Refreshes (tab, sub) with an empty string and adds 1 to the "menu" quest progress, then
	 * returns 1. Any exception returns 0; if the refresh throws, the quest step is skipped.
	 */
	private static int open(CommandContext<class_2168> c, int tab, int sub) {
		try {
			class_3222 p = c.getSource().method_9207();
			Actions.refresh(p, tab, sub, "");
			Quests.progress(p.method_5667(), "menu", 1);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	private static void registerArchiPass(CommandDispatcher<class_2168> d) {
		// The whole tree sits behind requires(method_9259(2)). The xp, tier and premium branches
		// act on the player argument, while reload repeats the two catalog loads from server
		// start.
		d.register(class_2170.method_9247("archipass")
				.requires(s -> s.method_9259(2))
				.then(class_2170.method_9247("xp")
					.then(class_2170.method_9244("player", class_2186.method_9305())
					.then(class_2170.method_9244("amount", LongArgumentType.longArg(0L))
					.executes(ctx -> {
						try {
							class_3222 p = class_2186.method_9315(ctx, "player");
							long amt = LongArgumentType.getLong(ctx, "amount");
							TfBridge.addBattlePassXp(p.method_5667(), amt);
							// The notification is guarded separately, so a failure to send it
							// still returns 1.
							try { NotifyBridge.send(ctx.getSource().method_9207(), "SUCCESS", "Battle Pass", "XP +" + amt + " → " + p.method_5820()); } catch (Exception ignored) {}
							return 1;
						} catch (Exception e) { return 0; }
					}))))
				.then(class_2170.method_9247("tier")
					.then(class_2170.method_9244("player", class_2186.method_9305())
					.then(class_2170.method_9244("tier", IntegerArgumentType.integer(0, 100))
					.executes(ctx -> {
						try {
							class_3222 p = class_2186.method_9315(ctx, "player");
							int tier = IntegerArgumentType.getInteger(ctx, "tier");
							// The long cast happens before multiplying, so tier 7 becomes 7000L.
							// The 0..100 bound caps the value at 100000.
							TfBridge.adminSetBattlePass(p.method_5667(), (long) tier * 1000, null);
							return 1;
						} catch (Exception e) { return 0; }
					}))))
				.then(class_2170.method_9247("premium")
					.then(class_2170.method_9244("player", class_2186.method_9305())
					.executes(ctx -> {
						try {
							class_3222 p = class_2186.method_9315(ctx, "player");
							TfBridge.unlockBattlePassPremium(p.method_5667());
							return 1;
						} catch (Exception e) { return 0; }
					})))
				.then(class_2170.method_9247("reload").executes(ctx -> {
					// Unlike the other branches, these two calls are not wrapped in a try.
					Shop.catalog();
					Forge.ensureCatalog();
					try { NotifyBridge.send(ctx.getSource().method_9207(), "SUCCESS", "Menu", "Configs menu rechargées."); } catch (Exception ignored) {}
					return 1;
				}))
		);
	}

	// -------- Camouflage staff (/cmod) --------
	private static void registerCmod(CommandDispatcher<class_2168> d) {
		// With no argument, cmod receives null, which means toggle. The on and off branches pass
		// an explicit Boolean.
		d.register(class_2170.method_9247("cmod")
				.executes(c -> cmod(c, null))
				.then(class_2170.method_9247("on").executes(c -> cmod(c, true)))
				.then(class_2170.method_9247("off").executes(c -> cmod(c, false))));
	}
	private static boolean cmodAllowed(class_3222 p, class_2168 s) {
		// Two separately guarded checks. If the staff check reaches GUIDE through either
		// StaffPerms call, access is granted; otherwise method_9259(2) or method_5687(2) decides.
		// If both checks throw, the result is false.
		try { if (StaffPerms.can(p, StaffPerms.Level.GUIDE) || StaffPerms.of(p).atLeast(StaffPerms.Level.GUIDE)) return true; } catch (Throwable ignored) {}
		try { return s.method_9259(2) || p.method_5687(2); } catch (Throwable ignored) {}
		return false;
	}
	private static int cmod(CommandContext<class_2168> c, Boolean set) {
		class_3222 p;
		try { p = c.getSource().method_9207(); } catch (Exception e) { return 0; }
		if (!cmodAllowed(p, c.getSource())) {
			NotifyBridge.send(p, "WARN", "Camouflage", "Réservé aux opérateurs et au staff.");
			return 0;
		}
		// The state returned by Cmod.toggle or Cmod.set picks the message. Cmod.refresh runs in
		// both cases.
		boolean on = set == null ? Cmod.toggle(p.method_5667()) : Cmod.set(p.method_5667(), set);
		Cmod.refresh(p);
		if (on) {
			NotifyBridge.send(p, "SUCCESS", "Camouflage", "ON — tes infos staff sont masquées dans le tchat et à l'écran.");
			try { p.method_7353(class_2561.method_43470("§7Camouflage staff §cON"), true); } catch (Throwable ignored) {}
		} else {
			NotifyBridge.send(p, "INFO", "Camouflage", "OFF — tes badges staff sont de nouveau visibles.");
			try { p.method_7353(class_2561.method_43470("§7Camouflage staff §aOFF"), true); } catch (Throwable ignored) {}
		}
		return 1;
	}

	// -------- Panneau staff (/admin) --------
	/** Panneau staff + boite a outils : /admin, ticket, signaler, flag, report, aide/help. */
	private static void registerAdmin(CommandDispatcher<class_2168> d) {
		// The requires test admits GUIDE staff or method_9259(2) sources, and only method_9259(2)
		// decides if the staff check throws. The executes block checks GUIDE again, so a source
		// admitted only through method_9259(2) is told "Permission refusée." and gets 0.
		d.register(class_2170.method_9247("admin")
				.requires(s -> { try { return StaffPerms.can(s.method_9207(), StaffPerms.Level.GUIDE) || s.method_9259(2); } catch (Exception e) { return s.method_9259(2); } })
				.executes(c -> {
					try {
						class_3222 p = c.getSource().method_9207();
						if (!StaffPerms.can(p, StaffPerms.Level.GUIDE)) { NotifyBridge.send(p, "WARN", "Admin", "Permission refusée."); return 0; }
						Net.send(p, AdminApi.open(p, "overview", 0, ""));
						return 1;
					} catch (Exception e) { return 0; }
				}));
		// Formulaire de signalement d'un joueur.
		d.register(class_2170.method_9247("report").executes(c -> {
			// Net.send takes raw JSON text here rather than a built object.
			try { Net.send(c.getSource().method_9207(), "{\"kind\":\"reportform\"}"); return 1; } catch (Exception e) { return 0; }
		}));
		// /ticket et /ticket list : ouvrent le panneau des demandes a l'equipe.
		d.register(class_2170.method_9247("ticket").executes(c -> {
			try { class_3222 p = c.getSource().method_9207();
				// Bare /ticket and /ticket list run identical code.
				Net.send(p, Actions.ticketJson(p)); return 1; } catch (Exception e) { return 0; }
		}).then(class_2170.method_9247("list").executes(c -> {
			try { class_3222 p = c.getSource().method_9207();
				Net.send(p, Actions.ticketJson(p)); return 1; } catch (Exception e) { return 0; }
		})));
		// /signaler et /flag : signalement par identifiant.
		d.register(class_2170.method_9247("signaler").then(class_2170.method_9244("id", StringArgumentType.word()).executes(c -> {
			try { class_3222 p = c.getSource().method_9207();
				NotifyBridge.send(p, "INFO", "Signalement", ChatReports.report(p.method_5477().getString(), StringArgumentType.getString(c, "id"))); return 1; } catch (Exception e) { return 0; }
		})));
		d.register(class_2170.method_9247("flag").then(class_2170.method_9244("id", StringArgumentType.word()).executes(c -> {
			try { class_3222 p = c.getSource().method_9207();
				NotifyBridge.send(p, "INFO", "Report", ChatReports.report(p.method_5477().getString(), StringArgumentType.getString(c, "id"))); return 1; } catch (Exception e) { return 0; }
		})));
		d.register(class_2170.method_9247("aide").executes(MenuMod::openAide));
		d.register(class_2170.method_9247("help").executes(MenuMod::openAide));
	}

	/** Panneau d'aide joueur. */
	private static int openAide(CommandContext<class_2168> c) {
		// Shared by both /aide and /help.
		try { Net.send(c.getSource().method_9207(), "{\"kind\":\"aide\"}"); return 1; }
		catch (Exception e) { return 0; }
	}

	// -------- /pwarp --------
	private static void registerPWarp(CommandDispatcher<class_2168> d) {
		// create takes a string argument, so a name with spaces must be quoted. The category
		// "autre", an empty string and the current WORLD are fixed inputs, and list reuses open
		// with (4, 0).
		d.register(class_2170.method_9247("pwarp")
				.then(class_2170.method_9247("create").then(class_2170.method_9244("name", StringArgumentType.string()).executes(c -> {
					try {
						class_3222 p = c.getSource().method_9207();
						String name = StringArgumentType.getString(c, "name");
						// Whatever text PWarps.create returns is shown as a SUCCESS notification.
						NotifyBridge.send(p, "SUCCESS", "PWarp", PWarps.create(p, name, "autre", "", WORLD));
						return 1;
					} catch (Exception e) { return 0; }
				})))
				.then(class_2170.method_9247("list").executes(c -> open(c, 4, 0))));
	}
}
