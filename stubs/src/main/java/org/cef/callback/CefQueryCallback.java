// Stand-in for JCEF's CefQueryCallback: the answer to a page's cefQuery.
package org.cef.callback;

public interface CefQueryCallback {
    void success(String response);
}
