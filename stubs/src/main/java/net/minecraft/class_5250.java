// Stand-in for Minecraft's MutableText, for the stand-in host: a literal with appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String literal;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal) { this.literal = literal; }

    public class_5250 method_10862(class_2583 s) { style = s; return this; }
    public class_5250 method_10852(class_2561 t) { siblings.add(t); return this; }
    public class_5250 method_27692(class_124 f) { style = style.withFormatting(f); return this; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(literal);
        for (class_2561 t : siblings) sb.append(t.getString());
        return sb.toString();
    }

    /**
     * Plain string here; the game's text prints a debug form of its content, siblings and style.
     */
    @Override public String toString() { return getString(); }
}
