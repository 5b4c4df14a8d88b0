// Stand-in for Minecraft's ClientPlayerEntity, for the stand-in host: the local player.
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    public class_746(UUID uuid, class_1937 world) { super(uuid, world); }
}
