// Stand-in for Minecraft's Style, for the stand-in host: an immutable set of the fields the code sets.
package net.minecraft;

public record class_2583(Integer color, class_124 formatting, Boolean italic, class_2558 click, class_2568 hover) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);

    public class_2583 method_36139(int c) { return new class_2583(c, formatting, italic, click, hover); }
    public class_2583 method_10978(Boolean i) { return new class_2583(color, formatting, i, click, hover); }
    public class_2583 method_10958(class_2558 c) { return new class_2583(color, formatting, italic, c, hover); }
    public class_2583 method_10949(class_2568 h) { return new class_2583(color, formatting, italic, click, h); }
    class_2583 withFormatting(class_124 f) { return new class_2583(color, f, italic, click, hover); }
}
