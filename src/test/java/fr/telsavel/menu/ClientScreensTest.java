/*
 * Opens each client screen on the integrated server's client, with one founder, Alice, and reads
 * back the screen dump: the screen line, then its page and the scripts run in it. Commands open a
 * page, and a "page @…|ready" line makes the client run that page's load or update script with its
 * state. Payloads sent with `Net.send` open the tutorial and starter pages or feed the HUDs after
 * a tick. Tests share the host, so some first clear the screen with `method_1507(null)`.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import fr.telsavel.menu.client.BoostHud;
import fr.telsavel.menu.client.LegTimerHud;
import fr.telsavel.menu.client.TabHud;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** The client of the integrated server: keys, commands and payloads open their screens and pages. */
class ClientScreensTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1");
        HostRun.write("chatbadge/staff.json", "{\"founders\":[{\"uuid\":\"" + HostRun.uuid("Alice") + "\",\"name\":\"Alice\"}]}");
        h.run("join Alice", "tick 1");
    }

    /** What the "screen" line prints: the screen, then its page and the scripts run in it. */
    static List<String> screen() { return h.run("screen"); }

    static boolean ran(List<String> screen, String scriptStart, String part) {
        // Script lines are indented by two spaces. Matching the script's start plus one substring
        // keeps the check free of the state's field order.
        return screen.stream().anyMatch(l -> l.startsWith("  script " + scriptStart) && l.contains(part));
    }

    @Test void jAsksTheServerAndTheAnswerOpensTheWebMenu() {
        class_310.method_1551().method_1507(null);
        h.run("key J");
        List<String> s = screen();
        // J asks the server, and the answer opens `WebMenuScreen`. A second J closes it, leaving
        // "screen none".
        assertEquals("screen WebMenuScreen (0 draws)", s.get(0));
        assertTrue(s.get(1).startsWith("  page mod://telsavel-menu/html/menu.html 200 text/html"), s.toString());
        // The update script carries Alice's state, with her name in it.
        assertTrue(ran(s, "window.AM&&AM.update({", "\"name\":\"Alice\""), s.toString());
        h.run("key J");
        assertEquals("screen none", screen().get(0));
    }

    @ParameterizedTest
    @CsvSource({
        "/report,  WebReportScreen,  report.html,  @report|ready,  window.ADMIN&&ADMIN.load(,   reportform",
        "/ticket,  WebTicketScreen,  ticket.html,  @ticket|ready,  window.TICKET&&TICKET.load(, ticketform",
        "/aide,    WebPauseScreen,   pause.html,   @pause|ready,   window.AMPAUSE&&AMPAUSE.update(, openAide",
        "/leginfo, WebLegInfoScreen, leginfo.html, @leginfo|ready, window.AMLEG&&AMLEG.update(, leginfo",
    })
    void commandOpensItsPageWhichGetsItsStateOnceReady(String cmd, String screen, String page, String ready, String script, String part) {
        // Each row pairs a command with its screen class, page file, ready line, expected script
        // start and a substring of that script. The page only gets its state after the ready line.
        h.run("Alice " + cmd, "page " + ready);
        List<String> s = screen();
        assertTrue(s.get(0).startsWith("screen " + screen + " "), s.toString());
        assertTrue(s.get(1).startsWith("  page mod://telsavel-menu/html/" + page + " 200 "), s.toString());
        assertTrue(ran(s, script, part), s.toString());
    }

    @Test void adminPanelForStaffThenSearchResultsReachIt() {
        h.run("Alice /admin", "page @admin|ready");
        List<String> s = screen();
        assertTrue(s.get(0).startsWith("screen WebAdminScreen "), s.toString());
        // The state sits inside the script as a quoted JSON string, so its quotes show up escaped
        // with backslashes.
        assertTrue(ran(s, "window.ADMIN&&ADMIN.load(", "\\\"perm\\\":\\\"FOUNDER\\\""), s.toString());
        // A search answer sent straight to Alice reaches the open admin page after one tick, as a
        // new load call naming `admin_search`.
        Net.send(h.player("Alice"), "{\"kind\":\"admin_search\",\"results\":[\"Zed\"]}");
        h.run("tick 1");
        assertTrue(ran(screen(), "window.ADMIN&&ADMIN.load(", "admin_search"));
    }

    @Test void tutoAfterTheClientsHelloOffersTheIntroChoiceInChat() {
        class_310.method_1551().method_1507(null);
        List<String> out = h.run("Alice /tuto");
        // With no screen open, /tuto answers in chat through a tellraw command carrying the intro
        // choice, and the screen stays none.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("server command: tellraw Alice") && l.contains("/tf intro DECOUVRIR")), out.toString());
        assertEquals("screen none", screen().get(0));
    }

    @Test void tutoAndStarterPayloadsOpenTheirPages() {
        // Each payload needs one tick to be handled, plus its page's ready line, before the load
        // script runs.
        Net.send(h.player("Alice"), "{\"kind\":\"tuto\",\"lang\":\"fr\",\"auto\":false,\"step\":0}");
        h.run("tick 1", "page @tuto|ready");
        List<String> s = screen();
        assertTrue(s.get(0).startsWith("screen WebTutoScreen "), s.toString());
        assertTrue(ran(s, "window.AMTUTO&&AMTUTO.load(", "step"), s.toString());
        Net.send(h.player("Alice"), "{\"kind\":\"starterpick\",\"list\":[\"bulbasaur\"]}");
        h.run("tick 1", "page @starter|ready");
        s = screen();
        assertTrue(s.get(0).startsWith("screen WebStarterScreen "), s.toString());
        assertTrue(ran(s, "window.AMSTARTER&&AMSTARTER.load(", "bulbasaur"), s.toString());
    }

    @Test void hudPayloadsReachTheirHuds() {
        // 600_000 ms is ten minutes ahead, so the boost and the timer are still live when
        // rendered.
        long later = System.currentTimeMillis() + 600_000;
        class_310.method_1551().method_1507(null);
        Net.send(h.player("Alice"), "{\"kind\":\"noclip\",\"on\":true}");
        Net.send(h.player("Alice"), "{\"kind\":\"boostsync\",\"items\":[{\"k\":\"SHINY\",\"u\":" + later + "}]}");
        Net.send(h.player("Alice"), "{\"kind\":\"legtimer_toggle\",\"nextAt\":" + later + "}");
        Net.send(h.player("Alice"), "{\"kind\":\"tablist\",\"here\":\"spawn\",\"servers\":[{\"w\":\"spawn\",\"l\":\"Spawn\",\"p\":[{\"n\":\"Zed\"}]}],\"total\":1}");
        List<String> out = h.run("tick 1");
        assertTrue(NoclipCommand.clientLocalActive());
        assertTrue(LegTimerHud.isShowing());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("toast ")), out.toString());
        // A 640 by 360 canvas records its draws, so the test can find the boost label "Shiny x3"
        // and the tab list's Zed.
        class_332 hud = new class_332(640, 360);
        BoostHud.render(hud);
        TabHud.render(hud, 640);
        assertTrue(hud.draws().stream().anyMatch(d -> d.startsWith("text ") && d.contains("Shiny x3")), hud.draws().toString());
        assertTrue(hud.draws().stream().anyMatch(d -> d.startsWith("text ") && d.contains("Zed")), hud.draws().toString());
    }

    @Test void chatLineFromAPlayerGetsTheReportMarker() {
        h.player("Alice").method_7353(net.minecraft.class_2561.method_43470("Bienvenue sur le serveur"), false);
        // A line not shaped like a player message prints no client chat line. The "[G] Bob »" form
        // gets the marker character in front.
        assertFalse(h.out.stream().anyMatch(l -> l.startsWith("client chat:")), "a line of another shape is left alone");
        h.player("Alice").method_7353(net.minecraft.class_2561.method_43470("[G] Bob » salut"), false);
        assertTrue(h.out.contains("client chat: \ue203 [G] Bob » salut"), h.out.toString());
    }
}
