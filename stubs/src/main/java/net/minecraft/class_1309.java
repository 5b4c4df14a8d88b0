// Stand-in for Minecraft's LivingEntity, for the stand-in host.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public float field_6283;
    public float field_6241;
    protected float health = 20f;

    public class_1309(UUID uuid, class_1937 world) { super(uuid, world); }

    public void method_5636(float v) { field_6283 = v; }
    public float method_6032() { return health; }
    /**
     * Fixed at 20 here, rather than read from the max-health attribute as in the game.
     */
    public float method_6063() { return 20f; }
}
