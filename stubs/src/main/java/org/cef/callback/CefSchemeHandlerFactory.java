// Stand-in for JCEF's CefSchemeHandlerFactory: makes the handler that serves one request.
package org.cef.callback;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefResourceHandler;
import org.cef.network.CefRequest;

@FunctionalInterface
public interface CefSchemeHandlerFactory {
    CefResourceHandler create(CefBrowser browser, CefFrame frame, String schemeName, CefRequest request);
}
