package fr.telsavel.menu.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.class_310;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/**
 * Sert les ressources {@code mod://<namespace>/<chemin>} depuis le JAR (ressources du mod).
 *
 * <p><b>Pont d'action</b> : toute URL {@code mod://telsavel-menu/cmd/<action>/<charge>} est un
 * signal UI → jeu, transmis sur le thread du jeu au gestionnaire de l'action
 * ({@code pause}, {@code front}, {@code opts}, {@code menu}, {@code admin}, {@code report},
 * {@code ticket}, {@code tuto}). La réponse est vide.</p>
 */
final class AssetScheme implements CefResourceHandler {

    /**
     * Full request URL given at construction, one handler per request.
     */
    private final String url;
    private InputStream in;
    private String mime;

    AssetScheme(String url) { this.url = url; }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        // mod://<namespace>/<chemin>
        String rest = url.substring("mod://".length());
        int q = rest.indexOf('?');
        if (q >= 0) rest = rest.substring(0, q);
        int slash = rest.indexOf('/');
        // slash is -1 when there is no slash and 0 when the namespace is empty; both are refused,
        // as is any rest containing "..".
        if (slash <= 0 || rest.contains("..")) { callback.cancel(); return false; }
        // Only the namespace is lowercased; the path keeps its case for the resource lookup.
        String namespace = rest.substring(0, slash).toLowerCase(Locale.ROOT);
        String path = rest.substring(slash + 1);
        // The command bridge applies only to this namespace; a cmd/ path in any other namespace is
        // looked up as a file.
        if ("telsavel-menu".equals(namespace) && path.startsWith("cmd/")) {
            return handleCmd(path, callback);
        }
        in = AssetScheme.class.getClassLoader()
            .getResourceAsStream("assets/" + namespace + "/" + path);
        // A missing resource cancels the request instead of answering with an empty body.
        if (in == null) {
            System.err.println("[telsavel-menu] mod:// introuvable: assets/" + namespace + "/" + path);
            callback.cancel();
            return false;
        }
        mime = mimeOf(path);
        callback.Continue();
        return true;
    }

    /**
     * Example: "cmd/pause/resume%20now" yields action "pause" and argument "resume now".
     */
    private boolean handleCmd(String path, CefCallback callback) {
        try {
            String rest = path.substring("cmd/".length());
            int s = rest.indexOf('/');
            // s is -1 without a second slash and 0 when the action is empty; both are rejected.
            if (s <= 0) { callback.cancel(); return false; }
            String action = rest.substring(0, s);
            // A malformed percent escape makes decode throw, which the catch below turns into a
            // cancelled request.
            String arg = URLDecoder.decode(rest.substring(s + 1), StandardCharsets.UTF_8);
            class_310 mc = class_310.method_1551();
            // An empty argument, an absent client or an unknown action queues no handler but still
            // gets the empty reply.
            if (mc != null && arg != null && !arg.isEmpty()) {
                String a = arg;
                if ("pause".equals(action)) {
                    System.err.println("[telsavel-menu] mod://cmd pause ← " + a);
                    // execute hands the handler to the game thread, since this runs on the
                    // browser's IO thread.
                    mc.execute(() -> WebPause.onCmd(a));
                } else if ("front".equals(action)) {
                    System.err.println("[telsavel-menu] mod://cmd front ← " + a);
                    mc.execute(() -> WebFront.onCmd(a));
                } else if ("opts".equals(action)) {
                    System.err.println("[telsavel-menu] mod://cmd opts ← " + a);
                    mc.execute(() -> WebOptions.onCmd(a));
                } else if ("menu".equals(action)) {
                    System.err.println("[telsavel-menu] mod://cmd menu ← " + a);
                    mc.execute(() -> WebMenu.onCmd(a));
                } else if ("admin".equals(action)) {
                    mc.execute(() -> WebAdmin.onCmd(a));
                } else if ("report".equals(action)) {
                    mc.execute(() -> WebReport.onCmd(a));
                } else if ("ticket".equals(action)) {
                    mc.execute(() -> WebTicket.onCmd(a));
                } else if ("tuto".equals(action)) {
                    mc.execute(() -> WebTuto.onCmd(a));
                }
            }
            // Réponse vide 200
            in = new ByteArrayInputStream(new byte[0]);
            mime = "text/plain";
            callback.Continue();
            return true;
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] cmd bridge: " + t);
            callback.cancel();
            return false;
        }
    }

    /**
     * Matching is on the lowercased path, so "LOGO.PNG" maps to image/png; unknown extensions fall
     * back to application/octet-stream.
     */
    private static String mimeOf(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".css"))  return "text/css";
        if (p.endsWith(".js"))   return "text/javascript";
        if (p.endsWith(".png"))  return "image/png";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
        response.setMimeType(mime);
        response.setStatus(200);
        response.setStatusText("OK");
        // A length of -1 tells CEF the size is unknown, so it keeps calling readResponse until
        // that returns false.
        responseLength.set(-1);
    }

    @Override
    public boolean readResponse(byte[] buf, int len, IntRef read, CefCallback callback) {
        try {
            int n = in.read(buf, 0, len);
            // End of stream (-1) closes the stream and ends the response.
            if (n <= 0) { in.close(); read.set(0); return false; }
            read.set(n);
            return true;
        } catch (IOException e) {
            // A read error closes the stream through cancel and ends the response.
            cancel();
            return false;
        }
    }

    @Override
    public void cancel() {
        // A close failure is ignored, so this can run after readResponse has already closed the
        // stream.
        try { if (in != null) in.close(); } catch (IOException ignored) {}
    }
}
