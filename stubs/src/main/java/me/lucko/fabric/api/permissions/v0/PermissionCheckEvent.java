// Stand-in for lucko's fabric-permissions-api PermissionCheckEvent: asks listeners about a permission.
package me.lucko.fabric.api.permissions.v0;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_2172;

@FunctionalInterface
public interface PermissionCheckEvent {
    /** Returns the first answer that is not DEFAULT; DEFAULT when every listener abstains. */
    Event<PermissionCheckEvent> EVENT = new Event<>(listeners -> (source, permission) -> {
        for (PermissionCheckEvent l : listeners) {
            TriState state = l.onPermissionCheck(source, permission);
            if (state != null && state != TriState.DEFAULT) return state;
        }
        return TriState.DEFAULT;
    });

    TriState onPermissionCheck(class_2172 source, String permission);
}
