// Stand-in for MCEF's MCEFApp: wraps the JCEF app.
package com.cinemamod.mcef;

import org.cef.CefApp;

public class MCEFApp {
    private final CefApp handle = new CefApp();

    public CefApp getHandle() {
        return handle;
    }
}
