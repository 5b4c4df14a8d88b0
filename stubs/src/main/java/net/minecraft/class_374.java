// Stand-in for Minecraft's ToastManager, for the stand-in host: keeps the toasts added.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
    private final List<class_368> toasts = new ArrayList<>();

    public void method_1999(class_368 toast) { toasts.add(toast); }

    /** Host hook: the toasts added so far, oldest first. */
    public List<class_368> toasts() { return List.copyOf(toasts); }
}
