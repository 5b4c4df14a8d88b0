// Stand-in for JCEF's CefMessageRouter: holds the handlers a page's cefQuery is offered to.
package org.cef.browser;

import java.util.ArrayList;
import java.util.List;
import org.cef.handler.CefMessageRouterHandler;

public class CefMessageRouter {
    private final List<CefMessageRouterHandler> handlers = new ArrayList<>();

    public static CefMessageRouter create() {
        return new CefMessageRouter();
    }

    public static CefMessageRouter create(CefMessageRouterHandler handler) {
        CefMessageRouter router = new CefMessageRouter();
        router.addHandler(handler, false);
        return router;
    }

    /** With first, the handler goes before those already added. */
    public boolean addHandler(CefMessageRouterHandler handler, boolean first) {
        if (first) handlers.add(0, handler);
        else handlers.add(handler);
        return true;
    }

    /** Host hook: the handlers, in the order they are asked. */
    public List<CefMessageRouterHandler> handlers() {
        return List.copyOf(handlers);
    }
}
