// Stand-in for JCEF's CefClient: keeps the message routers the mod adds.
package org.cef;

import java.util.ArrayList;
import java.util.List;
import org.cef.browser.CefMessageRouter;

public class CefClient {
    private final List<CefMessageRouter> routers = new ArrayList<>();

    public void addMessageRouter(CefMessageRouter router) {
        routers.add(router);
    }

    /** Host hook: the routers, in the order they were added. */
    public List<CefMessageRouter> routers() {
        return List.copyOf(routers);
    }
}
