// Stand-in for JCEF's CefResponse: the headers a resource handler sets.
package org.cef.network;

public class CefResponse {
    private String mimeType;
    private int status;

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusText(String statusText) { }

    /** Host hook: the MIME type set. */
    public String mimeType() {
        return mimeType;
    }

    /** Host hook: the status set. */
    public int status() {
        return status;
    }
}
