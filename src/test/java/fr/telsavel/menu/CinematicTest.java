/*
 * Plays server cinematics on the client through one host run. Setup makes Alice a founder and
 * marks her tutorial done, so its automatic opening stays out of the tests. Each test starts a
 * sequence with /cine, then checks `CineCamera`, the camera entity and the cine payloads Alice
 * receives. A finished sequence moves the tutorial on, and an escape key or a skip request ends
 * one early.
 */
package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.telsavel.menu.client.CineCamera;
import net.minecraft.class_310;

/** The client plays the server's cinematics over its ticks and answers the tutorial. */
class CinematicTest {
    static HostRun h;
    /**
     * Read once. Tests compare its `field_1724` with `cameraEntity()` to see whether the cinematic
     * holds the camera.
     */
    static final class_310 mc = class_310.method_1551();

    @BeforeAll static void start() {
        h = new HostRun("world1");
        HostRun.write("chatbadge/staff.json", "{\"founders\":[{\"uuid\":\"" + HostRun.uuid("Alice") + "\",\"name\":\"Alice\"}]}");
        // Tutorial already done: its auto-open (100 ticks after joining) stays out of the sequences.
        h.run("join Alice", "Alice act TUTO", "tick 1");
    }

    static String lastSeq() { return h.lastPayload("Alice", "cine").get("seq").getAsString(); }

    @Test void sequencePlayedOverClientTicksEndsWithDoneAndTheTutorialGoesOn() {
        // After 103 ticks the kit sequence is still active, with the camera off the player. One
        // more tick moves `seq` to center and writes that step to the tutorial file.
        h.run("Alice /cine kit", "tick 103");
        assertTrue(CineCamera.active());
        assertNotSame(mc.field_1724, mc.cameraEntity());
        assertEquals("kit", lastSeq());
        h.run("tick 1");
        assertEquals("center", lastSeq());
        assertTrue(HostRun.read("menu/tutorial.json").contains("\"step\":\"center\""));
    }

    @Test void escapeDuringTheSequenceSkipsIt() {
        h.run("Alice /cine kit", "tick 5");
        int from = h.player("Alice").received.size();
        // ESC stops the camera, and the client sends a stop message on telsavel:menu, found among
        // the payloads after `from`.
        h.run("key ESC");
        assertFalse(CineCamera.active());
        assertTrue(h.payloads("Alice", "telsavel:menu", from).contains("{\"kind\":\"cine\",\"stop\":true}"), h.player("Alice").received.toString());
    }

    @Test void aScreenOpeningDuringTheSequenceSkipsIt() {
        h.run("Alice /cine spawn", "tick 5");
        int from = h.player("Alice").received.size();
        // `requestSkip` returns true while a sequence runs. The skip takes effect on the next
        // tick, which gives the camera back to the player and leads to a starterpick payload.
        assertTrue(CineCamera.requestSkip());   // as PauseRedirectMixin asks when a screen opens
        h.run("tick 1");
        assertFalse(CineCamera.active());
        assertSame(mc.field_1724, mc.cameraEntity());
        assertTrue(h.player("Alice").received.subList(from, h.player("Alice").received.size()).stream()
                .anyMatch(l -> l.contains("\"kind\":\"starterpick\"")), h.player("Alice").received.toString());
    }
}
