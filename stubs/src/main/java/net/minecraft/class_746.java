// Stand-in for Minecraft's ClientPlayerEntity, for the stand-in host: the local player, whose tick
// reads its movement input.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    public class_744 field_3913 = new class_743();

    public class_746(class_638 world, GameProfile profile) { super(world, profile); }

    @Override
    public void method_5773() {
        super.method_5773();
        field_3913.method_3129(false, 1f);
    }
}
