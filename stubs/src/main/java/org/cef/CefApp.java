// Stand-in for JCEF's CefApp: keeps the scheme handler factories the mod registers.
package org.cef;

import java.util.HashMap;
import java.util.Map;
import org.cef.callback.CefSchemeHandlerFactory;

public class CefApp {
    private final Map<String, CefSchemeHandlerFactory> factories = new HashMap<>();

    /** A later factory for the same scheme replaces the earlier one. */
    public boolean registerSchemeHandlerFactory(String scheme, String domain, CefSchemeHandlerFactory factory) {
        factories.put(scheme, factory);
        return true;
    }

    /** Host hook: the factory registered for the scheme, or null. */
    public CefSchemeHandlerFactory factory(String scheme) {
        return factories.get(scheme);
    }
}
