// Stand-in for Minecraft's GameOptions, for the stand-in host: the options the mod reads and sets.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_315 {
    private final class_7172<Integer> fov = new class_7172<>(70);
    private final class_7172<Boolean> fullscreen = new class_7172<>(false);
    private final Map<class_3419, class_7172<Double>> volumes = new EnumMap<>(class_3419.class);
    /** The HUD hidden (F1). */
    public boolean field_1842;
    public final class_304 field_1907 = new class_304("key.playerlist", 258, "key.categories.multiplayer");

    public class_7172<Integer> method_41808() { return fov; }

    public class_7172<Boolean> method_42447() { return fullscreen; }

    /** A sound category's volume, 1.0 until set. */
    public class_7172<Double> method_1632(class_3419 category) { return volumes.computeIfAbsent(category, c -> new class_7172<>(1.0)); }

    public void method_1640() { }

    public void method_49598(class_3283 packs) { }
}
