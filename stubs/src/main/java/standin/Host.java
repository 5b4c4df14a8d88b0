// Stand-in host: plays the part of the Fabric loader and of a Minecraft server for the mod. It
// loads the mods' entrypoints from their fabric.mod.json, fires the events, and takes typed lines.
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.CobblemonEvents.Actor;
import com.cobblemon.mod.common.api.events.CobblemonEvents.ActorType;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import fr.telsavel.hudbar.PointsStore;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import me.lucko.fabric.api.permissions.v0.PermissionCheckEvent;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1268;
import net.minecraft.class_1937;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2556;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.class_7471;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;
import standin.mixin.MixinLoader;

/**
 * Unlike a real Minecraft server, which ticks twenty times a second by itself, this host ticks
 * only when a tick line asks. It runs the server's and the client's queued tasks on the calling
 * thread after each line, not between ticks.
 */
public class Host {
    public static final String USAGE = "lines: join NAME [op] | quit NAME | NAME /command args | NAME act ACTION|ARG|... | "
            + "NAME say TEXT | NAME hold ITEM [COUNT] [KEY=VALUE...] | NAME use | NAME break BLOCK | NAME capture SPECIES [LEVEL] | "
            + "NAME perm NODE | NAME look BLOCK | NAME biome ID [TAG...] | "
            + "NAME battle wild/trainer/pvp [OTHER] | NAME hatch | NAME fish | NAME points FIELD N | NAME dollars N | tick [N] | "
            + "key K | click X Y | page REQUEST | screen | stop";

    public final MinecraftServer server;
    private final Consumer<String> out;
    private final List<ModContainer> mods = new ArrayList<>();
    /** The local client of this integrated server (the "client" entrypoints). */
    public final LocalClient client;
    private boolean mcef = true;
    private boolean stopped;

    public Host(Path runDir, Consumer<String> out) {
        this.out = out;
        this.server = new MinecraftServer(runDir);
        server.out = out;
        server.onDisconnect = this::fireQuit;
        this.client = new LocalClient(out);
        server.onGameMessage = client::message;
        client.mc.onStop = () -> { stopped = true; out.accept("client stopped"); };
        client.mc.onLeave = () -> { if (client.player() != null) server.disconnect(client.player(), "left the game"); };
    }

    /** Leaves MCEF out of the loaded mods (call before start). */
    public Host withoutMcef() {
        mcef = false;
        // As a game without the MCEF mod: its classes can't be found (JCEF's stay, see the README).
        if (Host.class.getClassLoader() instanceof MixinLoader loader) loader.hide("com.cinemamod.mcef.");
        return this;
    }

    /** Loads the mods, calls their "main" then "client" entrypoints, registers commands and starts the server. */
    public Host start() throws Exception {
        Files.createDirectories(server.method_3831());
        List<String> entrypoints = new ArrayList<>();
        List<String> clientEntrypoints = new ArrayList<>();
        Enumeration<URL> found = Host.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            try (var in = found.nextElement().openStream()) {
                JsonObject mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String id = mod.get("id").getAsString();
                mods.add(ModContainer.of(id, mod.has("name") ? mod.get("name").getAsString() : id,
                        mod.has("version") ? mod.get("version").getAsString() : "0"));
                JsonObject eps = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                if (eps.has("main")) for (JsonElement e : eps.getAsJsonArray("main")) entrypoints.add(e.getAsString());
                if (eps.has("client")) for (JsonElement e : eps.getAsJsonArray("client")) clientEntrypoints.add(e.getAsString());
            }
        }
        // These three are listed as loaded mods with no fabric.mod.json read for them, so no
        // entrypoint of theirs runs. Fabric lists only the mods it finds and runs their declared
        // entrypoints.
        if (mcef) mods.add(ModContainer.of("mcef", "MCEF", "stand-in"));
        mods.add(ModContainer.of("voicechat", "Simple Voice Chat", "stand-in"));
        mods.add(ModContainer.of("fancymenu", "FancyMenu", "stand-in"));
        // The sibling stand-ins' commands (Cobblemon's) are registered before the mods' own.
        CommandRegistrationCallback.EVENT.register(Cobblemon.INSTANCE::registerCommands);
        FabricLoader.getInstance().setup(server.method_3831(), mods);
        ServerPlayNetworking.sink = this::deliver;
        for (String cls : entrypoints) ((ModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitialize();
        client.start(clientEntrypoints);
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().dispatcher(), new class_7157(), class_2170.class_5364.field_25419);
        // Only SERVER_STARTED fires here. Fabric's server also fires SERVER_STARTING before it,
        // and this host does not.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        settle();
        out.accept("started " + server.method_3831().getFileName() + " with " + mods.size() + " mod(s): "
                + String.join(", ", mods.stream().map(m -> m.getMetadata().getId()).toList()));
        return this;
    }

    /** Runs one typed line; false for "stop", and once the client stopped (the line is not played). */
    public boolean line(String line) {
        if (stopped) return false;
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return true;
        try {
            switch (w[0]) {
                // On stop, main calls System.exit without disconnecting players or firing
                // SERVER_STOPPING and SERVER_STOPPED, which Fabric fires when a real server shuts
                // down.
                case "stop" -> { return false; }
                case "join" -> join(arg(w, 1), w.length > 2 && w[2].trim().equals("op"));
                case "quit" -> server.disconnect(player(arg(w, 1)), "quit");
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "key", "page", "screen", "click" -> client.line(w[0], line.trim().substring(w[0].length()).trim());
                default -> playerLine(player(w[0]), arg(w, 1), w.length > 2 ? w[2] : "");
            }
        } catch (IllegalArgumentException e) {
            out.accept("? " + e.getMessage());
        }
        settle();
        return !stopped;
    }

    /** Runs the server's and the client's queued tasks until neither has any left. */
    private void settle() {
        boolean ran;
        do {
            ran = server.runTasks();
            ran |= client.runTasks();
        } while (ran);
    }

    private static String arg(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException(USAGE);
        return w[i];
    }

    /** The words of a line's rest; a usage error when there are fewer than n. */
    private static String[] words(String rest, int n) {
        String[] w = rest.trim().split("\\s+");
        if (w[0].isEmpty() || w.length < n) throw new IllegalArgumentException(USAGE);
        return w;
    }

    public class_3222 player(String name) {
        class_3222 p = server.method_3760().byName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    public class_3222 join(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        class_3222 p = new class_3222(server, server.method_30002(), profile);
        p.setPos(server.method_30002(), 0.5, 64, 0.5, 0, 0);
        if (op) server.method_3760().method_14582(profile);
        server.method_3760().method_14571().add(p);
        out.accept(name + " joined" + (op ? " (op)" : ""));
        client.joined(p);
        // JOIN gets null for its packet sender, where Fabric passes one for the player. INIT,
        // which Fabric fires before JOIN, is not fired.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.field_13987, null, server);
        return p;
    }

    private void fireQuit(class_3222 p) {
        server.method_3760().method_14571().remove(p);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.field_13987, server);
        client.left(p);
        out.accept(p.method_5820() + " left");
    }

    /** Each tick: a server tick (each player's tick, then the tick event), then a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            // Players tick, then END_SERVER_TICK fires. START_SERVER_TICK and the world tick
            // events, which Fabric fires every tick, are not fired here.
            for (class_3222 p : List.copyOf(server.method_3760().method_14571())) p.method_5773();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            settle();
            server.tickDone(System.nanoTime() - start);
            client.tick();
        }
    }

    private void playerLine(class_3222 p, String verb, String rest) {
        if (verb.startsWith("/")) {
            String cmd = (verb.substring(1) + " " + rest).trim();
            // A command whose first word the dispatcher lacks goes only to the host's output. A
            // real server would send its unknown-command error to the player.
            if (server.method_3734().dispatcher().has(cmd.split(" ")[0])) server.method_3734().method_44252(p.method_5671(), cmd);
            else out.accept("unknown command for the mod: " + cmd);
            return;
        }
        switch (verb) {
            case "act" -> {
                class_8710 payload = decode(PayloadTypeRegistry.playC2S(), "telsavel:menu_act", rest);
                if (payload == null || !ServerPlayNetworking.receive(p, payload)) out.accept("no receiver for menu actions");
            }
            case "say" -> {
                // Only ALLOW_CHAT_MESSAGE fires. Fabric's server fires CHAT_MESSAGE after
                // broadcasting, which is skipped here.
                if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(rest), p, new class_2556.class_7602()))
                    for (class_3222 o : server.method_3760().method_14571()) o.record("chat <" + p.method_5820() + "> " + rest);
            }
            case "hold" -> {
                String[] h = rest.trim().split("\\s+");
                class_1799 stack = new class_1799(class_1792.of(h[0]), h.length > 1 ? Integer.parseInt(h[1]) : 1);
                if (h.length > 2) {
                    class_2487 data = new class_2487();
                    for (String kv : Arrays.copyOfRange(h, 2, h.length)) {
                        int eq = kv.indexOf('=');
                        if (eq > 0) data.putString(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                    stack.set(class_9334.field_49628, new class_9279(data));
                }
                p.method_31548().method_5447(p.method_31548().field_7545, stack);
                out.accept(p.method_5820() + " holds " + h[0] + " x" + stack.method_7947());
            }
            // The callback's result is dropped. In the game, a PASS goes on to the held item's own
            // use.
            case "use" -> UseItemCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808);
            case "break" -> {
                class_2338 pos = p.method_24515().method_10084().method_10084();
                p.method_37908().setBlock(pos, class_2248.of(rest.trim()).method_9564());
                p.field_13974.method_14266(pos);
                out.accept(p.method_5820() + " broke " + rest.trim());
            }
            case "capture" -> {
                String[] c = words(rest, 1);
                // The Pokémon joins the party, or the PC when the party refuses it, with no battle
                // or ball throw before POKEMON_CAPTURED as in Cobblemon.
                Pokemon pk = PokemonProperties.Companion.parse(c[0] + (c.length > 1 ? " level=" + c[1] : "")).create();
                if (!Cobblemon.INSTANCE.getStorage().getParty(p).add(pk)) Cobblemon.INSTANCE.getStorage().getPC(p).add(pk);
                out.accept(p.method_5820() + " captured " + pk.getSpecies().getName() + " Lv." + pk.getLevel());
                CobblemonEvents.POKEMON_CAPTURED.post(new CobblemonEvents.Captured(p, pk));
            }
            case "battle" -> {
                String[] b = words(rest, 1);
                ActorType other = switch (b[0]) {
                    case "wild" -> ActorType.WILD;
                    case "trainer" -> ActorType.NPC;
                    case "pvp" -> ActorType.PLAYER;
                    default -> throw new IllegalArgumentException(USAGE);
                };
                UUID otherId = other == ActorType.PLAYER ? player(arg(b, 1)).method_5667() : UUID.randomUUID();
                out.accept(p.method_5820() + " won a " + b[0] + " battle");
                // BATTLE_VICTORY is posted with no battle fought first. A wild or trainer foe gets
                // a fresh random UUID each time.
                CobblemonEvents.BATTLE_VICTORY.post(new CobblemonEvents.Victory(new CobblemonEvents.Battle(
                        List.of(new Actor(ActorType.PLAYER, p.method_5667()), new Actor(other, otherId)))));
            }
            case "hatch" -> {
                out.accept(p.method_5820() + " hatched an egg");
                CobblemonEvents.HATCH_EGG_POST.post(new CobblemonEvents.PlayerEvent(p));
            }
            case "fish" -> {
                out.accept(p.method_5820() + " fished a Pokemon");
                CobblemonEvents.BOBBER_SPAWN_POKEMON_POST.post(new CobblemonEvents.PlayerEvent(p));
            }
            case "points" -> {
                String[] v = words(rest, 2);
                out.accept(p.method_5820() + " has " + PointsStore.set(p.method_5667(), v[0], Long.parseLong(v[1])) + " " + v[0]);
                PointsStore.flush(true);
            }
            case "dollars" -> {
                PlayerExtensionKt.setCobbleDollars(p, new BigInteger(words(rest, 1)[0]));
                out.accept(p.method_5820() + " has " + PlayerExtensionKt.getCobbleDollars(p) + " Pokedollars");
            }
            case "perm" -> {
                String node = words(rest, 1)[0];
                out.accept(p.method_5820() + " perm " + node + ": " + PermissionCheckEvent.EVENT.invoker().onPermissionCheck(p.method_5671(), node));
            }
            case "look" -> {
                class_243 at = p.method_5836(1.0F).method_1019(p.method_5828(1.0F).method_1021(2));
                class_2338 pos = new class_2338((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
                p.method_37908().setBlock(pos, class_2248.of(words(rest, 1)[0]).method_9564());
                out.accept(p.method_5820() + " looks at " + rest.trim());
            }
            case "biome" -> {
                String[] b = words(rest, 1);
                class_1937 w = p.method_37908();
                w.biome = class_2960.method_60654(b[0]).toString();
                w.biomeTags.clear();
                for (String t : Arrays.copyOfRange(b, 1, b.length)) w.biomeTags.add(class_2960.method_60654(t).toString());
                out.accept(p.method_5820() + " is in biome " + w.biome + " " + w.biomeTags);
            }
            default -> throw new IllegalArgumentException(USAGE);
        }
    }

    /** Gives a payload to the player's client: printed as its channel and its text, and handed to the local client. */
    private void deliver(class_3222 p, class_8710 payload) {
        // The payload reaches the local client at once, inside the send call, rather than later
        // over a connection.
        p.record("payload " + payload.method_56479() + " " + text(encode(PayloadTypeRegistry.playS2C(), payload)));
        client.receive(p, payload);
    }

    @SuppressWarnings("unchecked")
    static byte[] encode(PayloadTypeRegistry<class_9129> registry, class_8710 payload) {
        class_9139<? super class_9129, class_8710> codec = (class_9139<? super class_9129, class_8710>) registry.codec(payload.method_56479());
        class_9129 buf = new class_9129();
        if (codec != null) codec.encode(buf, payload);
        return buf.toArray();
    }

    /** Builds a payload on a channel from its text, through the codec the mod registered. */
    static class_8710 decode(PayloadTypeRegistry<class_9129> registry, String channel, String text) {
        class_9139<? super class_9129, ?> codec = registry.codec(new class_8710.class_9154<>(class_2960.method_60654(channel)));
        if (codec == null) return null;
        class_9129 buf = new class_9129();
        class_9135.field_48554.encode(buf, text);
        return (class_8710) codec.decode(new class_9129(buf.toArray()));
    }

    /** The payload's bytes as text, without the length prefix of a string field. */
    static String text(byte[] b) {
        int len = 0, shift = 0, i = 0;
        while (i < b.length && i < 5) {
            len |= (b[i] & 0x7F) << shift; shift += 7;
            if ((b[i++] & 0x80) == 0) break;
        }
        int start = len == b.length - i ? i : 0;
        return new String(b, start, b.length - start, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        if (!(Host.class.getClassLoader() instanceof MixinLoader)) {
            // As Fabric's launcher: the host runs again, through the loader that applies the mixins.
            ClassLoader loader = new MixinLoader(Host.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(Host.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        List<String> a = new ArrayList<>(Arrays.asList(args));
        boolean noMcef = a.remove("--no-mcef");
        Path runDir = Path.of(a.isEmpty() ? "run/world1" : a.get(0));
        PrintStream ps = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Host host = new Host(runDir, ps::println);
        if (noMcef) host.withoutMcef();
        host.start();
        ps.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) if (!host.line(l)) break;
        System.exit(0);
    }
}
