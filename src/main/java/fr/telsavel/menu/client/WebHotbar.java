package fr.telsavel.menu.client;

import net.minecraft.class_332;

/** No-op : aucune hotbar web n'est rendue. Méthodes conservées pour les appelants existants. */
public final class WebHotbar {
    private WebHotbar() { }
    public static boolean isReady() { return false; }
    public static boolean render(class_332 graphics) { return false; }
    static void tick() { }
}
