/*
 * Checks jobs reached only through the mod's mixins, with the client side (mc) and the server
 * player read in the same run. Screens shown, keys pressed and frames drawn come back as "screen"
 * output lines. The first screen dump is taken before anyone joins. The founder entry and the
 * running boost are written before the player joins, so the join sees them.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** The jobs only the mod's mixins reach: the host applies them, as Fabric does, to the game's classes it calls. */
class MixinJobsTest {
    static HostRun h;
    static final class_310 mc = class_310.method_1551();
    static List<String> atStart;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        // Captured before any join, so it shows the client's first screen.
        atStart = h.run("screen");
        HostRun.write("chatbadge/staff.json", "{\"founders\":[{\"uuid\":\"" + HostRun.uuid("Alice") + "\",\"name\":\"Alice\"}]}");
        // The boost ends 600 000 ms, or ten minutes, after now, so it is still running when the
        // HUD test draws it.
        HostRun.write("tf/boosts.json", "{\"SHINY\":{\"active_until\":" + (System.currentTimeMillis() + 600_000) + "}}");
        h.run("join Alice", "tick 1");
    }

    static boolean has(List<String> lines, String start) { return lines.stream().anyMatch(l -> l.startsWith(start)); }

    @Test void theClientStartsOnTheFrontPage() {
        assertTrue(atStart.get(0).startsWith("screen WebFrontScreen "), atStart.toString());
        assertTrue(has(atStart, "  page mod://telsavel-menu/html/front.html 200 "), atStart.toString());
    }

    @Test void escapeInGameOpensTheWebPausePage() {
        // Clears any open screen so ESC opens the pause page rather than closing something.
        mc.method_1507(null);
        List<String> s = h.run("key ESC", "screen");
        assertTrue(s.get(0).startsWith("screen WebPauseScreen "), s.toString());
        assertTrue(has(s, "  page mod://telsavel-menu/html/pause.html 200 "), s.toString());
    }

    @Test void noclipStaysOnThroughThePlayersTick() {
        h.run("Alice /noclip", "tick 2");
        assertTrue(mc.field_1724.field_5960);
        assertTrue(h.player("Alice").field_5960);
        h.run("Alice /noclip", "tick 2");
        assertFalse(mc.field_1724.field_5960);
    }

    @Test void aNicknameInTheTabDataIsThePlayersName() {
        HostRun.write("pop/ressource1-players.json", "{\"w\":\"ressource1\",\"p\":[{\"n\":\"Foo\",\"u\":\"" + HostRun.uuid("Alice") + "\",\"nk\":1}]}");
        h.run("join Bob", "tick 1");
        assertEquals("Foo", mc.field_1724.method_5477().getString());
    }

    @Test void hudFrameDrawsTheLegTimerPageAndTheRunningBoost() throws InterruptedException {
        mc.method_1507(null);
        h.run("Alice /legtimer", "tick 1");
        Thread.sleep(600);   // the page draws once it has had 500 ms to load
        List<String> s = h.run("screen");
        assertTrue(has(s, "  page mod://telsavel-menu/html/legtimer.html"), s.toString());
        assertTrue(s.stream().anyMatch(l -> l.startsWith("  text ") && l.contains("Shiny")), s.toString());
        // Toggles the timer page back off so later screen dumps do not show it.
        h.run("Alice /legtimer");
    }

    @Test void tabHeldDrawsTheNetworkList() {
        mc.method_1507(null);
        assertFalse(h.run("screen").stream().anyMatch(l -> l.startsWith("  text ") && l.contains(" Total ")));
        // The list is read between the two TAB keys. The earlier dump, taken without them, shows
        // it absent.
        List<String> s = h.run("key TAB", "screen", "key TAB");
        assertTrue(s.stream().anyMatch(l -> l.startsWith("  text ") && l.contains(" Total ")), s.toString());
    }

    @Test void closingTheVideoScreenSavesFullscreen() throws Exception {
        Path file = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        mc.method_1507(null);
        h.run("key F11");
        // Deleting the file first means the text read later was written by closing the video
        // screen.
        Files.deleteIfExists(file);
        h.run("key ESC", "page @pause|options", "page @opts|video", "key ESC");
        String options = Files.readString(file);
        // Leaves fullscreen before asserting, so a failure does not leave it on for the other
        // tests.
        h.run("key F11");
        assertTrue(options.contains("fullscreen:true"), options);
    }
}
