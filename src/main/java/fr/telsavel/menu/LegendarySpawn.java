/*
 * Runs a legendary spawn on a timer shared by several servers through legendary_spawn.json. tick
 * is called repeatedly; on an allowed world with at least one non-spectator online, the server
 * that finds nextAt elapsed writes a claim and the next time in one update, re-reads to confirm
 * the claim is still its own, then spawns near a random player. The outcome is stored under last,
 * which other servers pick up in announceIfNeeded to notify their own players, while syncAll
 * pushes nextAt to clients.
 */
package fr.telsavel.menu;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Spawn de légendaires (serveurs ressource uniquement) : un joueur en ligne non spectateur
 * est choisi, une espèce légendaire est tirée selon son biome via {@link LegendaryBiomes},
 * puis apparaît près du joueur.
 * État partagé entre serveurs (legendary_spawn.json) : prochain spawn, claim et dernier spawn.
 */
public final class LegendarySpawn {
  /**
   * 20 minutes, i.e. 1,200,000 ms, between spawns.
   */
  public static final long INTERVAL_MS = 20L * 60_000L;
  private static final String FILE = "legendary_spawn.json";
  private static final int LEVEL = 70;

  /**
   * Timestamp of the newest last record already handled on this server, kept only in memory.
   */
  private static long lastAnnouncedAt = 0;
  private static long lastSyncTick = 0;

  private LegendarySpawn(){}

  /**
   * Seeds nextAt only when it is absent or not positive, so a restart keeps a schedule that
   * another server already set.
   */
  public static void onServerStarted(){
    SharedJson.update(FILE, root -> {
      if (!root.has("nextAt") || root.get("nextAt").getAsLong() <= 0)
        root.addProperty("nextAt", System.currentTimeMillis() + INTERVAL_MS);
    });
  }

  /**
   * Read-only: when the file has no nextAt, clients are told now plus one interval, and that value
   * is not stored.
   */
  public static long nextAt(){
    JsonObject root = SharedJson.read(FILE);
    return root.has("nextAt") ? root.get("nextAt").getAsLong() : (System.currentTimeMillis() + INTERVAL_MS);
  }

  public static void tick(MinecraftServer server){
    if (server == null) return;
    long now = System.currentTimeMillis();
    announceIfNeeded(server);
    // Client sync runs at most once every 5 seconds, before and independently of the host check
    // below.
    if (now - lastSyncTick >= 5_000L) { lastSyncTick = now; syncAll(server); }
    if (!canHostSpawn()) return;   // spawn légendaire = serveurs ressource uniquement
    List<class_3222> eligible = onlineEligible(server);
    if (eligible.isEmpty()) return;

    // Single-slot array lets the update lambda hand the new claim back out.
    final String[] claimHolder = new String[1];
    SharedJson.update(FILE, root -> {
      long nextAt = root.has("nextAt") ? root.get("nextAt").getAsLong() : 0L;
      // A missing or zero nextAt is rescheduled one interval ahead, with no spawn this time.
      if (nextAt <= 0) { root.addProperty("nextAt", now + INTERVAL_MS); return; }
      if (now < nextAt) return;
      String cl = UUID.randomUUID().toString();
      claimHolder[0] = cl;
      root.addProperty("claim", cl);
      // nextAt moves forward in the same update as the claim, so other servers see the slot as
      // taken.
      root.addProperty("nextAt", now + INTERVAL_MS);
      root.addProperty("claimWorld", MenuMod.WORLD);
      root.addProperty("claimAt", now);
    });
    if (claimHolder[0] == null) return;
    // Re-read after writing: if another server replaced claim in between, the UUIDs differ and
    // this server backs out.
    JsonObject checked = SharedJson.read(FILE);
    String claimed = checked.has("claim") ? checked.get("claim").getAsString() : "";
    if (!claimHolder[0].equals(claimed)) return;

    class_3222 target = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
    String cat = LegendaryBiomes.categoryOf(target);
    String species = LegendaryBiomes.roll(cat);
    // ok only reports whether issuing the command threw.
    boolean ok = spawnNear(target, species);
    String name = LegendaryBiomes.displayName(species);
    String pname = target.method_5820();
    SharedJson.update(FILE, root -> {
      JsonObject last = new JsonObject();
      last.addProperty("species", species);
      last.addProperty("name", name);
      last.addProperty("player", pname);
      last.addProperty("world", MenuMod.WORLD);
      last.addProperty("cat", cat);
      last.addProperty("ok", ok);
      last.addProperty("at", System.currentTimeMillis());
      root.add("last", last);
    });
    String msg = ok ? (name + " est apparu près de " + pname + " (" + LegendaryBiomes.label(cat, false) + ") !")
                    : ("Échec du spawn de " + name + " près de " + pname + ".");
    for (class_3222 pl : server.method_3760().method_14571())
      NotifyBridge.send(pl, ok ? "SUCCESS" : "WARN", "Légendaire", msg);
    syncAll(server);
    System.err.println("[telsavel-menu] légendaire " + species + " @ " + pname + " cat=" + cat + " ok=" + ok);
  }

  private static boolean canHostSpawn(){
    String w = MenuMod.WORLD == null ? "" : MenuMod.WORLD.toLowerCase(Locale.ROOT);
    return "ressource1".equals(w) || "ressource2".equals(w) || "ressource3".equals(w);
  }

  private static List<class_3222> onlineEligible(MinecraftServer server){
    List<class_3222> out = new ArrayList<>();
    for (class_3222 pl : server.method_3760().method_14571()) {
      if (pl == null) continue;
      // Les spectateurs n'attirent pas les légendaires.
      if (!pl.method_7325()) out.add(pl);
    }
    return out;
  }

  /** Spawn Cobblemon près du joueur via la commande pokespawn. */
  private static boolean spawnNear(class_3222 target, String species){
    // Bare species ids get the cobblemon namespace: kyogre becomes pokespawn cobblemon:kyogre
    // level=70, run for the target player.
    if (target == null || species == null || species.isEmpty()) return false;
    String spec = species.contains(":") ? species : ("cobblemon:" + species);
    String cmdLine = spec + " level=" + LEVEL;
    try {
      PendingTp.runCmd(target, "pokespawn " + cmdLine);
      return true;
    } catch (Throwable t) {
      System.err.println("[telsavel-menu] spawn légendaire échoué: " + t);
      return false;
    }
  }

  private static void announceIfNeeded(MinecraftServer server){
    JsonObject root = SharedJson.read(FILE);
    // Only a last record newer than the one handled before is announced, once per record.
    if (!root.has("last") || !root.get("last").isJsonObject()) return;
    JsonObject last = root.getAsJsonObject("last");
    long at = last.has("at") ? last.get("at").getAsLong() : 0;
    if (at <= 0 || at <= lastAnnouncedAt) return;
    String world = last.has("world") ? last.get("world").getAsString() : "";
    // Le serveur qui a fait le spawn a déjà notifié ses joueurs.
    if (MenuMod.WORLD != null && MenuMod.WORLD.equals(world)) { lastAnnouncedAt = at; return; }
    lastAnnouncedAt = at;
    // A record without ok is treated as a success.
    boolean ok = !last.has("ok") || last.get("ok").getAsBoolean();
    String name = last.has("name") ? last.get("name").getAsString() : "?";
    String player = last.has("player") ? last.get("player").getAsString() : "?";
    String cat = last.has("cat") ? last.get("cat").getAsString() : "";
    String msg = ok ? (name + " est apparu près de " + player + " (" + LegendaryBiomes.label(cat, false) + ") !")
                    : ("Échec du spawn de " + name + ".");
    for (class_3222 pl : server.method_3760().method_14571())
      NotifyBridge.send(pl, ok ? "SUCCESS" : "WARN", "Légendaire", msg);
  }

  /**
   * Builds the payload by hand with nextAt freshly read from the file and sends it to each online
   * player.
   */
  public static void syncAll(MinecraftServer server){
    String payload = "{\"kind\":\"legsync\",\"nextAt\":" + nextAt() + "}";
    for (class_3222 pl : server.method_3760().method_14571()) Net.send(pl, payload);
  }

  public static void syncOne(class_3222 target){
    if (target == null) return;
    Net.send(target, "{\"kind\":\"legsync\",\"nextAt\":" + nextAt() + "}");
  }

  /** Demande au client d'afficher/masquer le minuteur. */
  public static void toggleTimer(class_3222 target){
    Net.send(target, "{\"kind\":\"legtimer_toggle\",\"nextAt\":" + nextAt() + "}");
  }

  /**
   * Chooses English or French from the player's setting and sends the leginfo JSON built by
   * LegendaryBiomes.
   */
  public static void openInfo(class_3222 target){
    boolean en = SrvLang.isEn(target);
    Net.send(target, LegendaryBiomes.infoJson(target, en).toString());
  }
}
