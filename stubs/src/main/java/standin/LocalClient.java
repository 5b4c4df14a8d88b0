// Stand-in host, client half: the local client of the integrated server. The first player to join
// is this client's player; payloads sent to it go through their codec to ClientPlayNetworking, and
// what the client sends reaches the server's receivers for that player.
package standin;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import fr.telsavel.hudbar.PointsStore;
import fr.telsavel.menu.client.WebGate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3222;
import net.minecraft.class_368;
import net.minecraft.class_419;
import net.minecraft.class_433;
import net.minecraft.class_434;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9779;

public final class LocalClient {
    /** How long a notice shows: 5 s. */
    private static final int NOTICE_TICKS = 100;
    public final class_310 mc = class_310.method_1551();
    private final Consumer<String> out;
    private boolean started;
    private class_3222 player;
    private int toastsShown;
    private int ticks;
    /** The notices the local player received ("[!] TITLE — BODY" lines), each with the client tick it goes at. */
    private final Map<JsonObject, Integer> notices = new LinkedHashMap<>();

    LocalClient(Consumer<String> out) {
        this.out = out;
    }

    /** Calls the "client" entrypoints; without any, the host runs no client. */
    void start(List<String> entrypoints) throws Exception {
        ClientPlayNetworking.sink = this::send;
        for (String cls : entrypoints) ((ClientModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitializeClient();
        started = !entrypoints.isEmpty();
        if (started) mc.method_1507(new class_442());
    }

    /** The first player to join is the local one. */
    void joined(class_3222 p) {
        if (!started || player != null) return;
        player = p;
        class_746 local = new class_746(new class_638(), p.method_7334());
        local.setPos(local.method_37908(), p.method_23317(), p.method_23318(), p.method_23321(), p.method_36454(), p.method_36455());
        mc.connect(local);
        // As the game at join: the terrain screen while the world arrives, then the world.
        mc.method_1507(new class_434());
        frame();
        mc.method_1507(null);
    }

    /** The local player on the server; null before joining or after leaving. */
    class_3222 player() { return player; }

    void left(class_3222 p) {
        if (p != player) return;
        player = null;
        mc.connect(null);
        mc.method_1507(new class_419(new class_442(), class_2561.method_43470("Connection Lost"), class_2561.method_43470("Disconnected")));
    }

    /** A payload from the server: the local player's goes to the client's receivers. */
    void receive(class_3222 p, class_8710 payload) {
        if (p != player) return;
        class_8710 copy = roundTrip(PayloadTypeRegistry.playS2C(), payload);
        if (copy != null) ClientPlayNetworking.receive(copy, mc);
    }

    /** A game message to the local player, as the client shows it once its listeners changed it. */
    void message(class_3222 p, class_2561 text) {
        if (p != player) return;
        String line = text.getString().replaceAll("§.", "");
        if (line.startsWith("[!] ")) {
            String[] tb = line.substring(4).split(" — ", 2);
            JsonObject notice = new JsonObject();
            notice.addProperty("title", tb[0]);
            if (tb.length > 1) notice.addProperty("body", tb[1]);
            notices.put(notice, ticks + NOTICE_TICKS);
        }
        class_2561 shown = ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(text, false);
        if (shown != text) out.accept("client chat: " + shown.getString());
    }

    private void send(class_8710 payload) {
        class_8710 copy = roundTrip(PayloadTypeRegistry.playC2S(), payload);
        if (player == null || copy == null || !ServerPlayNetworking.receive(player, copy))
            out.accept("client payload not delivered: " + payload.method_56479());
    }

    /** The payload as the other side gets it: encoded, then decoded, with the registered codec. */
    @SuppressWarnings("unchecked")
    private static class_8710 roundTrip(PayloadTypeRegistry<class_9129> registry, class_8710 payload) {
        class_9139<? super class_9129, class_8710> codec = (class_9139<? super class_9129, class_8710>) registry.codec(payload.method_56479());
        if (codec == null) return null;
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        return codec.decode(new class_9129(buf.toArray()));
    }

    /** One client tick: the tick event, the queued tasks, then a frame of the open screen. */
    void tick() {
        if (!started) return;
        ticks++;
        notices.values().removeIf(end -> end <= ticks);
        if (mc.field_1724 != null) mc.field_1724.method_5773();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        runTasks();
        frame();
    }

    private class_332 frame() {
        class_332 g = new class_332(mc.method_22683().method_4486(), mc.method_22683().method_4502());
        class_437 s = mc.field_1755;
        try {
            mc.field_1729.method_1606(0.05);
            if (s != null) s.method_25394(g, 0, 0, 0f);
            else if (mc.field_1724 != null) hud(g);
        } catch (RuntimeException e) {
            out.accept("render " + (s == null ? "HUD" : s.getClass().getSimpleName()) + ": " + e);
        }
        return g;
    }

    /** The in-game HUD, then the sibling HUD mods, as they draw through the mod's render API. */
    private void hud(class_332 g) {
        mc.field_1705.method_1753(g, new class_9779());
        PointsStore.Points points = PointsStore.get(player.method_5667());
        WebGate.renderHud(g, FabricLoader.getInstance().getGameDir().getFileName().toString(),
                PlayerExtensionKt.getCobbleDollars(player).longValue(), points.coins, points.afk, points.skill);
        JsonArray slots = new JsonArray();
        for (Pokemon pk : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            JsonObject slot = new JsonObject();
            slot.addProperty("species", pk.getSpecies().getName());
            slot.addProperty("level", pk.getLevel());
            slot.addProperty("shiny", pk.getShiny());
            slots.add(slot);
        }
        JsonObject party = new JsonObject();
        party.addProperty("sel", 0);
        party.addProperty("hide", false);
        party.add("slots", slots);
        WebGate.renderParty(g, party.toString());
        JsonArray toasts = new JsonArray();
        notices.forEach((notice, end) -> {
            JsonObject toast = notice.deepCopy();
            toast.addProperty("leftMs", (end - ticks) * 50L);
            toasts.add(toast);
        });
        JsonObject notify = new JsonObject();
        notify.add("toasts", toasts);
        WebGate.renderNotify(g, notify.toString());
    }

    /** Runs the client's queued tasks and prints the toasts they showed; false when there was none. */
    boolean runTasks() {
        if (!started || !mc.runTasks()) return false;
        List<class_368> toasts = mc.method_1566().toasts();
        for (; toastsShown < toasts.size(); toastsShown++) out.accept("toast " + toasts.get(toastsShown));
        return true;
    }

    /** The client lines: key K, page REQUEST, screen. */
    void line(String verb, String rest) {
        if (!started) throw new IllegalArgumentException("no client entrypoint loaded");
        switch (verb) {
            case "key" -> key(rest.toUpperCase());
            case "page" -> {
                MCEFBrowser b = page();
                if (b == null) out.accept("no page on the screen");
                else {
                    String answer = b.query(rest);
                    out.accept(answer == null ? "page query not claimed: " + rest : "page query answered \"" + answer + "\"");
                }
            }
            case "screen" -> screen();
            case "click" -> click(rest);
            default -> throw new IllegalArgumentException(Host.USAGE);
        }
    }

    /**
     * A key goes to the open screen, or else presses the key bindings on it; then one client tick.
     * Keys: a letter or digit, ESC (in game: the game menu), or TAB (in game: held down, or let go when
     * it was, for the player list); F1 and F11 go to the game.
     */
    private void key(String name) {
        if (name.equals("F1") || name.equals("F11")) { gameKey(name); return; }
        int code = name.equals("ESC") ? 256 : name.equals("TAB") ? 258 : name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) ? name.charAt(0) : -1;
        if (code < 0) throw new IllegalArgumentException("key: a letter, a digit, ESC, TAB, F1 or F11");
        class_437 s = mc.field_1755;
        class_304 tab = mc.field_1690.field_1907;
        if (s != null) {
            s.method_25404(code, 0, 0);
            s.method_16803(code, 0, 0);
        } else if (code == 256) {
            mc.method_1507(new class_433(true));
        } else if (code == 258) {
            tab.method_23481(!tab.method_1434());
        } else {
            for (class_304 k : KeyBindingHelper.registered()) if (k.code() == code) k.press();
        }
        tick();
    }

    /** The keys the game handles itself: F1 hides or shows the HUD, F11 toggles fullscreen (and its option); then one client tick. */
    private void gameKey(String name) {
        if (name.equals("F1")) mc.field_1690.field_1842 = !mc.field_1690.field_1842;
        else {
            mc.method_22683().method_4500();
            mc.field_1690.method_42447().method_41748(mc.method_22683().method_4498());
        }
        tick();
    }

    /** A left click (press and release) on the open screen at X Y, in its scaled units; then a frame. */
    private void click(String rest) {
        String[] xy = rest.trim().split("\\s+");
        if (xy.length < 2) throw new IllegalArgumentException("click X Y");
        double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
        class_437 s = mc.field_1755;
        if (s == null) { out.accept("no screen to click"); return; }
        s.method_25402(x, y, 0);
        s.method_25406(x, y, 0);
        frame();
    }

    /** The page on the screen: each web screen gives its browser the focus while it is open. */
    private MCEFBrowser page() {
        if (!FabricLoader.getInstance().isModLoaded("mcef")) return null;
        return MCEF.browsers().stream().filter(b -> b.focusedAt() > 0)
                .max(Comparator.comparingLong(MCEFBrowser::focusedAt)).orElse(null);
    }

    private void screen() {
        class_437 s = mc.field_1755;
        if (s == null && mc.field_1724 != null) { hudFrame(); return; }
        if (s == null) { out.accept("screen none"); return; }
        class_332 g = frame();
        out.accept("screen " + s.getClass().getSimpleName() + " (" + g.draws().size() + " draws)");
        for (String d : g.draws()) if (d.startsWith("text ")) out.accept("  " + d);
        MCEFBrowser b = page();
        if (b == null) return;
        out.accept("  page " + b.url() + " " + b.page());
        for (String js : b.scripts()) out.accept("  script " + js);
    }

    /** With no screen in game: the HUD frame's draws with each text drawn, then each page the frame drew, with the scripts run in it. */
    private void hudFrame() {
        boolean mcef = FabricLoader.getInstance().isModLoaded("mcef");
        Map<MCEFBrowser, Integer> before = new LinkedHashMap<>();
        if (mcef) for (MCEFBrowser b : MCEF.browsers()) before.put(b, b.getRenderer().drawn());
        class_332 g = frame();
        out.accept("screen none");
        out.accept("  HUD (" + g.draws().size() + " draws)");
        for (String d : g.draws()) if (d.startsWith("text ")) out.accept("  " + d);
        if (mcef) for (MCEFBrowser b : MCEF.browsers()) {
            if (b.getRenderer().drawn() == before.getOrDefault(b, 0)) continue;
            out.accept("  page " + b.url() + " " + b.page());
            for (String js : b.scripts()) out.accept("  script " + js);
        }
    }
}
