// Stand-in for Minecraft's ServerPlayerInteractionManager, for the stand-in host.
package net.minecraft;

public class class_3225 {
    private final class_3222 player;
    public class_1934 gameMode = class_1934.field_9215;

    public class_3225(class_3222 player) { this.player = player; }

    public class_1934 method_14257() { return gameMode; }

    /** Breaks the block and fires the block-break event, as the game does for a player. */
    public boolean method_14266(class_2338 pos) {
        class_1937 w = player.method_37908();
        class_2680 state = w.method_8320(pos);
        if (state.method_26215()) return false;
        w.method_8650(pos, false);
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.invoker()
                .afterBlockBreak(w, player, pos, state, null);
        return true;
    }
}
