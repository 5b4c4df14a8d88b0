/*
 * Runs client jobs with MCEF left out of the host: the fullscreen state kept in `options.txt`, the
 * intro cinematic's music dip, and clicking a tab in the Java menu. Setup is the same founder
 * Alice with the tutorial done.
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
import net.minecraft.class_3419;
import net.minecraft.class_7172;

/** The client's game-side jobs, without MCEF: fullscreen kept, intro music, the Java menu by clicks. */
class ClientGameJobsTest {
    static HostRun h;
    static final class_310 mc = class_310.method_1551();

    @BeforeAll static void start() {
        // With false, MCEF is not loaded; the J key then gives the Java menu tested below.
        h = new HostRun("world1", false);
        HostRun.write("chatbadge/staff.json", "{\"founders\":[{\"uuid\":\"" + HostRun.uuid("Alice") + "\",\"name\":\"Alice\"}]}");
        h.run("join Alice", "Alice act TUTO", "tick 1");
    }

    @Test void fullscreenReadFromTheWindowIsKeptInOptionsTxt() throws Exception {
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        // 40 ticks let the window state reach `options.txt` before it is read. F11 then flips it
        // to true.
        h.run("tick 40");
        assertTrue(Files.readAllLines(options).contains("fullscreen:false"));
        h.run("key F11");
        assertTrue(Files.readAllLines(options).contains("fullscreen:true"), Files.readString(options));
    }

    @Test void introLowersTheGameMusicAndRestoresItAfter() {
        class_7172<Double> music = mc.field_1690.method_1632(class_3419.field_15253);
        // 0.7 is the level the intro must restore. It reads 0.0 one tick after /cine intro and 0.7
        // again 2000 ticks later.
        music.method_41748(0.7);
        h.run("Alice /cine intro", "tick 1");
        assertEquals(0.0, music.method_41753());
        h.run("tick 2000");
        assertEquals(0.7, music.method_41753());
    }

    @Test void clickOnATabOfTheJavaMenuOpensIt() {
        mc.method_1507(null);
        h.run("key J");
        String tab = h.run("screen").stream().filter(l -> l.endsWith(" Kits")).findFirst().orElseThrow();
        // After trimming, the second space-separated token of the line is x,y. For 12,30 the click
        // goes to 14 32, just inside the tab's corner.
        String[] xy = tab.trim().split(" ")[1].split(",");
        h.run("click " + (Integer.parseInt(xy[0]) + 2) + " " + (Integer.parseInt(xy[1]) + 2));
        List<String> s = h.run("screen");
        assertTrue(s.stream().anyMatch(l -> l.startsWith("  text ") && l.endsWith(" Kit Débutant")), s.toString());
    }
}
