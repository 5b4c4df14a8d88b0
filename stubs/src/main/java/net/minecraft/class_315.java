// Stand-in for Minecraft's GameOptions, for the stand-in host: the options the mod reads and sets.
package net.minecraft;

public class class_315 {
    private final class_7172<Integer> fov = new class_7172<>(70);
    public final class_304 field_1907 = new class_304("key.playerlist", 258, "key.categories.multiplayer");

    public class_7172<Integer> method_41808() { return fov; }

    public void method_1640() { }

    public void method_49598(class_3283 packs) { }
}
