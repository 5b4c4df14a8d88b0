// Stand-in for Fabric API's KeyBindingHelper: keeps the key bindings for the host to press.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> BINDINGS = new ArrayList<>();

    public static synchronized class_304 registerKeyBinding(class_304 keyBinding) {
        BINDINGS.add(keyBinding);
        return keyBinding;
    }

    /** Host hook: the key bindings registered so far. */
    public static synchronized List<class_304> registered() {
        return List.copyOf(BINDINGS);
    }
}
