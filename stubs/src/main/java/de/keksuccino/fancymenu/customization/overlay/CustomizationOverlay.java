// Stand-in for FancyMenu's CustomizationOverlay: its menu bar, an overlay over every screen.
package de.keksuccino.fancymenu.customization.overlay;

import de.keksuccino.fancymenu.util.rendering.ui.screen.ScreenOverlayHandler;

public final class CustomizationOverlay {
    public static final long CUSTOMIZATION_MENU_BAR = ScreenOverlayHandler.addOverlay("customization menu bar");

    private CustomizationOverlay() {}
}
