// Stand-in for Minecraft's ArmorStandEntity, for the stand-in host.
package net.minecraft;

import java.util.UUID;

public class class_1531 extends class_1309 {
    public class_1531(class_1937 world, double x, double y, double z) {
        super(UUID.randomUUID(), world);
        setPos(world, x, y, z, 0, 0);
    }
}
