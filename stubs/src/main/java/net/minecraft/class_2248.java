// Stand-in for Minecraft's Block, for the stand-in host: a block is its id.
package net.minecraft;

import java.util.Set;

public class class_2248 {
    private static final Set<String> CROPS = Set.of("wheat", "carrots", "potatoes", "beetroots");
    final class_2960 id;

    class_2248(class_2960 id) { this.id = id; }

    static class_2248 create(class_2960 id) { return CROPS.contains(id.method_12832()) ? new class_2302(id) : new class_2248(id); }

    public static class_2248 of(String id) { return class_7923.field_41175.get(id); }

    public class_2680 method_9564() { return new class_2680(this); }
}
