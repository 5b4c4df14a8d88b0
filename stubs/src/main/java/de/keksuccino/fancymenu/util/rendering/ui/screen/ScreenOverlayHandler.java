// Stand-in for FancyMenu's ScreenOverlayHandler: the overlays drawn over screens, by id, and those
// holding the mouse.
package de.keksuccino.fancymenu.util.rendering.ui.screen;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ScreenOverlayHandler {
    private static final Map<Long, String> OVERLAYS = new LinkedHashMap<>();
    private static final Set<Long> CAPTURING = new LinkedHashSet<>();
    private static long nextId;

    private ScreenOverlayHandler() {}

    /** Adds an overlay, holding the mouse, and gives its id. */
    public static long addOverlay(String name) {
        long id = ++nextId;
        OVERLAYS.put(id, name);
        CAPTURING.add(id);
        return id;
    }

    public static void removeOverlay(long id) {
        OVERLAYS.remove(id);
        CAPTURING.remove(id);
    }

    public static void detachMouseCaptures() { CAPTURING.clear(); }

    /** Host hook: the overlays, by id. */
    public static Map<Long, String> overlays() { return Map.copyOf(OVERLAYS); }

    /** Host hook: the ids of the overlays holding the mouse. */
    public static Set<Long> capturing() { return Set.copyOf(CAPTURING); }
}
