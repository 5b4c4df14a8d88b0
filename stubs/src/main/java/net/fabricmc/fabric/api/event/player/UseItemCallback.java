// Stand-in for Fabric API's UseItemCallback: asks listeners before a held item is used.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

@FunctionalInterface
public interface UseItemCallback {
    /** Returns the first result that is not a pass; otherwise the last pass seen, or null with no listeners. */
    Event<UseItemCallback> EVENT = new Event<>(listeners -> (player, world, hand) -> {
        class_1271<class_1799> last = null;
        for (UseItemCallback l : listeners) {
            class_1271<class_1799> result = l.interact(player, world, hand);
            if (result != null && !result.isPass()) return result;
            if (result != null) last = result;
        }
        return last;
    });

    class_1271<class_1799> interact(class_1657 player, class_1937 world, class_1268 hand);
}
