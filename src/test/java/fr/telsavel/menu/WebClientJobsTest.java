/*
 * Drives the client side on a world1 host: pages in MCEF browsers answer page actions, and the
 * tests inspect the open screen, drawn text, opened links, browser scripts and the FancyMenu
 * options. The front helper reaches the front page through /aide and the pause page, presses the
 * title entry and then the given button, and lists the screen that results. Tests that leave the
 * world have Alice join again, so the later ones still have a player.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import de.keksuccino.fancymenu.FancyMenu;
import de.keksuccino.fancymenu.customization.overlay.CustomizationOverlay;
import de.keksuccino.fancymenu.util.rendering.ui.screen.ScreenOverlayHandler;
import fr.telsavel.menu.client.WebFrontScreen;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_412;

/** The client's jobs with MCEF and the modpack's Simple Voice Chat and FancyMenu: front page, pause and options pages, HUD. */
class WebClientJobsTest {
    static HostRun h;
    /**
     * The client singleton shared by every test; field_1755 is checked against the screen classes
     * expected.
     */
    static final class_310 mc = class_310.method_1551();

    @BeforeAll static void start() {
        h = new HostRun("world1");
        h.run("join Alice", "tick 1");
    }

    /** A button of the front page (reached here from the pause page), then the screen. */
    static List<String> front(String button) {
        return h.run("Alice /aide", "page @front|title", "page @front|" + button, "screen");
    }

    @Test void joinConnectsToTheServerTheCodeNames() {
        List<String> s = front("join");
        // The connect screen, drawn by the mod's loading overlay (LoadingOverlayMixin).
        assertTrue(s.contains("  text 263,324 Connexion en cours…"), s.toString());
        // The open screen is cast to class_412, whose address must be the configured server on
        // port 25565.
        assertEquals("play.isle-haven.example:25565", ((class_412) mc.field_1755).address().toString());
    }

    @ParameterizedTest
    @CsvSource({"solo, class_526", "options, class_429"})
    void buttonOpensItsScreenWhichGoesBackToTheTitle(String button, String screen) {
        assertTrue(front(button).contains("screen " + screen + " (0 draws)"));
        h.run("key ESC");
        // The title screen, which FrontRedirectMixin turns into the front page.
        assertInstanceOf(WebFrontScreen.class, mc.field_1755);
    }

    /** The title screen brings the front page back, through FrontRedirectMixin. */
    @Test void leavingFromThePausePageDisconnectsAndBringsTheFrontPageBack() {
        List<String> out = h.run("Alice /aide", "page @pause|disconnect", "screen");
        assertTrue(out.contains("Alice left"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("screen WebFrontScreen")), out.toString());
        // The last output line must show the front page loaded with status 200.
        assertTrue(out.get(out.size() - 1).startsWith("  page mod://telsavel-menu/html/front.html 200"), out.toString());
        // With field_1724 null, the client has no player left.
        assertNull(mc.field_1724);
        h.run("join Alice", "tick 1");
    }

    @Test void discordLinkOpensOnceConfirmed() {
        List<String> s = h.run("Alice /aide", "page @pause|discord", "screen");
        assertTrue(s.contains("  text 20,160 https://discord.gg/example"), s.toString());
        // A click at that point on the confirm prompt is what makes method_668 record the invite
        // link as opened.
        h.run("click 262 182");
        assertTrue(class_156.method_668().opened().contains(URI.create("https://discord.gg/example")));
    }

    @Test void optionsPageShowsVoiceStateAndModeSetsThemAndOpensVoiceSettings() {
        // Runs ready, voice-open and voice-mute on the options page before its state is read.
        h.run("Alice /aide", "page @pause|options", "page @opts|ready", "page @opts|voice-open", "page @opts|voice-mute");
        List<String> s = h.run("screen");
        // The state JSON is escaped inside the page line, hence the doubled backslashes; it must
        // show muted voice, en_us and VOICE mode.
        assertTrue(s.get(s.size() - 1).contains("\\\"voice\\\":\\\"muted\\\",\\\"lang\\\":\\\"en_us\\\",\\\"voiceMode\\\":\\\"VOICE\\\""), s.toString());
        // subList(1, 2) keeps only the second output line, the one printed by the screen command.
        assertEquals(List.of("screen VoiceChatSettingsScreen (0 draws)"), h.run("page @opts|voice", "screen").subList(1, 2));
        h.run("key ESC");
        assertTrue(h.run("screen").get(0).startsWith("screen WebOptionsScreen "));
    }

    @Test void fancyMenuOverlayIsTurnedOffAndItsMenuBarLeavesWebScreens() {
        // The key under which the menu bar would sit in the overlay map.
        long bar = CustomizationOverlay.CUSTOMIZATION_MENU_BAR;
        h.run("Alice /aide");
        assertFalse(FancyMenu.getOptions().showCustomizationOverlay.getValue());
        assertTrue(FancyMenu.getOptions().modpackMode.getValue());
        assertFalse(ScreenOverlayHandler.overlays().containsKey(bar));
    }

    @Test void legTimerIsNotDrawnWhileTheHudIsHidden() throws Exception {
        mc.method_1507(null);
        // Sends a legtimer toggle with nextAt ten minutes ahead, then a tick so the timer browser
        // is made.
        Net.send(h.player("Alice"), "{\"kind\":\"legtimer_toggle\",\"nextAt\":" + (System.currentTimeMillis() + 600_000) + "}");
        h.run("tick 1");
        MCEFBrowser timer = MCEF.browsers().stream().filter(b -> b.url().contains("legtimer")).findFirst().orElseThrow();
        Thread.sleep(600);
        h.run("key F1");
        // With the HUD hidden by F1, the timer's browser must not have run any script yet; the
        // second F1 shows the HUD and scripts then run.
        assertTrue(timer.scripts().isEmpty());
        h.run("key F1");
        assertFalse(timer.scripts().isEmpty());
    }
}
