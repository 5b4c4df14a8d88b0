// Stand-in for JCEF's CefBrowser: the browser calls the mod makes.
package org.cef.browser;

import org.cef.CefClient;

public interface CefBrowser {
    void setFocus(boolean focus);

    void executeJavaScript(String code, String url, int line);

    CefClient getClient();

    boolean isLoading();

    void close(boolean force);
}
