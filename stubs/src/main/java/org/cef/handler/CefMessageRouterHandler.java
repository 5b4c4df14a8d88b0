// Stand-in for JCEF's CefMessageRouterHandler: gets a page's cefQuery; true claims it.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;

public interface CefMessageRouterHandler {
    boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent,
                    CefQueryCallback callback);
}
