// Stand-in for MCEF's MCEFBrowser: loads a page through the app's scheme handler, records the
// scripts run in it and hands the page's cefQuery requests to the client's routers.
package com.cinemamod.mcef;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.handler.CefMessageRouterHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public class MCEFBrowser implements CefBrowser {
    private static long focusCount;
    private static long queryCount;

    private final CefClient client;
    private final CefApp app;
    private final MCEFRenderer renderer;
    private final List<String> scripts = new ArrayList<>();
    private String url;
    private String page = "";
    private long focusedAt;

    MCEFBrowser(CefClient client, CefApp app, int textureId) {
        this.client = client;
        this.app = app;
        this.renderer = new MCEFRenderer(textureId);
    }

    /** Asks the handler registered for the URL's scheme for the page; a refused request leaves an error page. */
    void load(String url) {
        this.url = url;
        int colon = url.indexOf("://");
        CefSchemeHandlerFactory factory = colon < 0 ? null : app.factory(url.substring(0, colon));
        if (factory == null) { page = "error: no handler for " + url; return; }
        CefRequest request = new CefRequest(url);
        CefResourceHandler handler = factory.create(this, null, url.substring(0, colon), request);
        boolean[] cancelled = {false};
        CefCallback callback = new CefCallback() {
            @Override public void Continue() { }
            @Override public void cancel() { cancelled[0] = true; }
        };
        if (handler == null || !handler.processRequest(request, callback) || cancelled[0]) {
            page = "error: not found " + url;
            return;
        }
        CefResponse response = new CefResponse();
        handler.getResponseHeaders(response, new IntRef(), new StringRef());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        IntRef read = new IntRef();
        while (handler.readResponse(buf, buf.length, read, callback) && !cancelled[0]) body.write(buf, 0, read.get());
        page = response.status() + " " + response.mimeType() + " " + body.size() + " bytes";
    }

    public MCEFRenderer getRenderer() { return renderer; }

    public void resize(int width, int height) { }

    public void sendMouseMove(int x, int y) { }

    public void sendMousePress(int x, int y, int button) { }

    public void sendMouseRelease(int x, int y, int button) { }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) { }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) { }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) { }

    public void sendKeyTyped(char c, int modifiers) { }

    @Override
    public void setFocus(boolean focus) { focusedAt = focus ? ++focusCount : 0; }

    @Override
    public void executeJavaScript(String code, String url, int line) { scripts.add(code); }

    @Override
    public CefClient getClient() { return client; }

    /** The page loads at once in load(), so it is never still loading. */
    @Override
    public boolean isLoading() { return false; }

    /** Closes the browser: its page is gone. */
    @Override
    public void close(boolean force) { page = "closed"; }

    /** Host hook: the URL loaded. */
    public String url() { return url; }

    /** Host hook: what loading the URL gave ("200 text/html N bytes", or an error). */
    public String page() { return page; }

    /** Host hook: the scripts run so far, oldest first. */
    public List<String> scripts() { return List.copyOf(scripts); }

    /** Host hook: when the browser last took the focus (higher is later), 0 when it has none. */
    public long focusedAt() { return focusedAt; }

    /**
     * Host hook: the page's cefQuery: offered to the handlers of each router of the client, in
     * order, until one claims it. Gives the answer, or null when no handler claimed it.
     */
    public String query(String request) {
        long id = ++queryCount;
        String[] answer = {null};
        for (CefMessageRouter router : client.routers()) {
            for (CefMessageRouterHandler h : router.handlers()) {
                if (h.onQuery(this, null, id, request, false, response -> answer[0] = response)) {
                    return answer[0] == null ? "" : answer[0];
                }
            }
        }
        return null;
    }
}
