/*
 * Checks the client menu when web pages cannot show. A single HostRun joins a player once. A J key
 * press opens a MenuScreen, and the texts it draws are read back. Page commands either switch the
 * open screen's section or answer with a toast line in the host output.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.telsavel.menu.client.MenuScreen;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Without MCEF: the J menu falls back to the Java menu, and a page that can't show gives a toast. */
class JavaMenuFallbackTest {
    static HostRun h;

    @BeforeAll static void start() {
        h = new HostRun("world1", false);
        h.run("join Alice", "tick 1");
    }

    /** The texts a frame of the open screen draws. */
    static List<String> frame(MenuScreen menu) {
        class_332 g = new class_332(640, 360);
        menu.method_25394(g, 0, 0, 0f);
        // Keeps only text draws and drops the prefix and the next token. For "text a Profil" the
        // first space from index 5 is at index 6, which gives "Profil".
        return g.draws().stream().filter(d -> d.startsWith("text ")).map(d -> d.substring(d.indexOf(' ', 5) + 1)).toList();
    }

    @Test void jAnswerOpensTheJavaMenuDrawnThroughItsTheme() {
        class_310 mc = class_310.method_1551();
        // Starts with no screen open, so the first J press opens the menu and the second closes
        // it.
        mc.method_1507(null);
        h.run("key J");
        MenuScreen menu = assertInstanceOf(MenuScreen.class, mc.field_1755);
        assertTrue(frame(menu).containsAll(List.of("Terre-Lointaine", "Dresseur", "Profil", "Talents")), frame(menu).toString());
        h.run("Alice /boutique");
        // A section command keeps the same screen and only changes what it draws.
        assertSame(menu, mc.field_1755);
        assertTrue(frame(menu).containsAll(List.of("Boutique", "Grades", "Boosts")), frame(menu).toString());
        h.run("key J");
        assertNull(mc.field_1755);
    }

    @Test void aideGivesTheLoadingToast() {
        List<String> out = h.run("Alice /aide");
        assertTrue(out.contains("toast Aide: Aide en chargement. Réessaie /aide dans 2–3 s."), out.toString());
    }

    @Test void aPageThatCannotShowGivesAToast() {
        List<String> out = h.run("Alice /report");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("toast Report: ")), out.toString());
    }
}
