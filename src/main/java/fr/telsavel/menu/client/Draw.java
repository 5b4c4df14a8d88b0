/*
 * Small drawing helpers over class_332 for the menu screens. Each helper calls the class_332
 * method directly and, if that throws, either retries it by reflection or returns a fixed default,
 * so drawing errors do not reach the caller.
 */
package fr.telsavel.menu.client;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class Draw {
    private Draw() {
    }

    public static int w(class_332 g) {
        try {
            return g.method_51421();
        } catch (Throwable t) {
            // When the size call fails, the fallback is 320 wide by 180 high.
            return 320;
        }
    }

    public static int h(class_332 g) {
        try {
            return g.method_51443();
        } catch (Throwable t) {
            return 180;
        }
    }

    /**
     * Reversed corners are swapped, so callers may pass them in either order. For example,
     * (10,5,2,8) is drawn as (2,5,10,8).
     */
    public static void fill(class_332 g, int x1, int y1, int x2, int y2, int rgba) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
        try {
            g.method_25294(x1, y1, x2, y2, rgba);
        } catch (Throwable t) {
            try {
                g.getClass().getMethod("method_25294", int.class, int.class, int.class, int.class, int.class)
                        .invoke(g, x1, y1, x2, y2, rgba);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Turns a position and a size into corners: x=4 with rw=10 fills from 4 to 14.
     */
    public static void rect(class_332 g, int x, int y, int rw, int rh, int rgba) {
        fill(g, x, y, x + rw, y + rh, rgba);
    }

    /**
     * Draws without shadow, using the false flag. Does nothing when no font is available or the
     * string is null.
     */
    public static void text(class_332 g, String s, int x, int y, int rgb) {
        class_327 f = font();
        if (f == null || s == null) {
            return;
        }
        try {
            g.method_51433(f, s, x, y, rgb, false);
        } catch (Throwable t) {
            try {
                g.getClass().getMethod("method_51433", class_327.class, String.class, int.class, int.class, int.class, boolean.class)
                        .invoke(g, f, s, x, y, rgb, Boolean.FALSE);
            } catch (Throwable ignored) {
            }
        }
    }

    public static int tw(String s) {
        class_327 f = font();
        if (f == null || s == null) {
            return 0;
        }
        try {
            return f.method_1727(s);
        } catch (Throwable t) {
            // If measuring fails, estimates 6 pixels per character: "abc" gives 18.
            return s.length() * 6;
        }
    }

    public static class_327 font() {
        try {
            class_310 mc = class_310.method_1551();
            return mc == null ? null : mc.field_1772;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void scissor(class_332 g, int x1, int y1, int x2, int y2) {
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     * With x=0 and rw=10, it accepts 0 ≤ mx < 10.
     */
    public static boolean hit(double mx, double my, int x, int y, int rw, int rh) {
        return mx >= x && mx < x + rw && my >= y && my < y + rh;
    }
}
