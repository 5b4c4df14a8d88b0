// Stand-in for Minecraft's ServerPlayNetworkHandler, for the stand-in host.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) { this.field_14140 = player; }

    /** Disconnects the player: the server removes it from the player list. */
    public void method_52396(class_2561 reason) { field_14140.method_5682().disconnect(field_14140, reason.getString()); }
}
