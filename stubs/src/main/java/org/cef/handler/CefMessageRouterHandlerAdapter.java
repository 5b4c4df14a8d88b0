// Stand-in for JCEF's CefMessageRouterHandlerAdapter: a handler that claims nothing.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;

/**
 * JCEF's adapter also has an empty onQueryCanceled; this stub lacks it.
 */
public abstract class CefMessageRouterHandlerAdapter implements CefMessageRouterHandler {
    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent,
                           CefQueryCallback callback) {
        return false;
    }
}
