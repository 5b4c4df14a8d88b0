// Stand-in for JCEF's CefRequest: the URL a page asks for.
package org.cef.network;

public class CefRequest {
    private final String url;

    /** Host hook: a request for the URL. */
    public CefRequest(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
