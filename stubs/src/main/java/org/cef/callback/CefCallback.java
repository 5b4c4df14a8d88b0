// Stand-in for JCEF's CefCallback: a resource handler says whether a request goes on.
package org.cef.callback;

public interface CefCallback {
    void Continue();

    void cancel();
}
