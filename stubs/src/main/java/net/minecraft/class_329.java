// Stand-in for Minecraft's InGameHud, for the stand-in host: the HUD of a client frame in the world,
// with the boss bars and, while the player list key is held, the player list.
package net.minecraft;

public class class_329 {
    private final class_337 bossBars = new class_337();
    private final class_355 playerList = new class_355();

    public void method_1753(class_332 context, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        bossBars.method_1796(context);
        if (mc.field_1690.field_1907.method_1434())
            playerList.method_1919(context, context.method_51421(), mc.field_1687.method_8428(), null);
    }
}
