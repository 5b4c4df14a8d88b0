// Stand-in for MCEF (the Chromium browser mod): initialised when loaded; makes browsers that load pages
// through the registered scheme handlers and pass cefQuery requests to the client's routers.
package com.cinemamod.mcef;

import com.cinemamod.mcef.listeners.MCEFInitListener;
import net.fabricmc.loader.api.FabricLoader;
import java.util.ArrayList;
import java.util.List;

public final class MCEF {
    private static final MCEFApp APP = new MCEFApp();
    private static final MCEFClient CLIENT = new MCEFClient();
    private static final List<MCEFBrowser> BROWSERS = new ArrayList<>();

    private MCEF() {}

    /** False when the host leaves MCEF out of the loaded mods (--no-mcef), as if the mod were absent. */
    public static boolean isInitialized() {
        return FabricLoader.getInstance().isModLoaded("mcef");
    }

    public static boolean initialize() {
        return true;
    }

    /** Already initialised: the listener is told at once. */
    public static void scheduleForInit(MCEFInitListener listener) {
        listener.onInit(true);
    }

    public static MCEFApp getApp() {
        return APP;
    }

    public static MCEFClient getClient() {
        return CLIENT;
    }

    /** The browser loads its URL at once. */
    public static MCEFBrowser createBrowser(String url, boolean transparent) {
        MCEFBrowser browser = new MCEFBrowser(CLIENT.getHandle(), APP.getHandle(), BROWSERS.size() + 1);
        BROWSERS.add(browser);
        browser.load(url);
        return browser;
    }

    /** Host hook: the browsers made so far, oldest first. */
    public static List<MCEFBrowser> browsers() {
        return List.copyOf(BROWSERS);
    }
}
