package fr.telsavel.menu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The front page's quit stops the game: the host's run ends there (a class of its own, as it ends the host). */
class FrontQuitTest {
    @Test void quitStopsTheClientAndEndsTheRun() {
        HostRun h = new HostRun("world1");
        List<String> out = h.run("tick 1", "page @front|ready", "page @front|quit", "tick 1", "screen");
        assertEquals("client stopped", out.get(out.size() - 1), out.toString());
        assertFalse(h.host.line("screen"));
    }
}
