// Stand-in for Minecraft's Item, for the stand-in host: an item is its id.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;

    class_1792(class_2960 id) { this.id = id; }

    public static class_1792 of(String id) { return class_7923.field_41178.get(id); }

    @Override public String toString() { return id.method_12832(); }
}
