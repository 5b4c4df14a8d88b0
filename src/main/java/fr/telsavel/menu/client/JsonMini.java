/*
 * Reads values from JSON text by string searching rather than full parsing. Each accessor finds
 * the first occurrence of the quoted key anywhere in raw, including inside nested objects or
 * string values, and scans forward from there. A missing key gives an empty result ("", 0, false,
 * an empty list or an object over "{}"), so callers never receive null.
 */
package fr.telsavel.menu.client;

import java.util.ArrayList;
import java.util.List;

public final class JsonMini {
    public final String raw;
    /**
     * A null input becomes "{}", so every accessor can search raw without a null check.
     */
    public JsonMini(String raw) { this.raw = raw == null ? "{}" : raw; }

    public String str(String key) { return str(raw, key); }

    public int num(String key) {
        // Every character except digits and '-' is stripped before parsing, so "-3px" gives -3 and
        // "12.5" gives 125. A result like "1-2", or a value too large for int, throws and yields
        // 0.
        try { String s = str(key).replaceAll("[^0-9\\-]", ""); return s.isEmpty() ? 0 : Integer.parseInt(s); }
        catch (Exception e) { return 0; }
    }
    public long lng(String key) {
        try { String s = str(key).replaceAll("[^0-9\\-]", ""); return s.isEmpty() ? 0L : Long.parseLong(s); }
        catch (Exception e) { return 0L; }
    }
    /**
     * Both the bare value true and the quoted "true" count, in any letter case.
     */
    public boolean bool(String key) { return "true".equalsIgnoreCase(str(key)); }

    /**
     * Collects the objects at the outer level of the first '[' after the key, tracking brace depth
     * so nested objects stay inside their parent. Elements that are not objects are skipped, and
     * the scan stops at a ']' at depth 0.
     */
    public List<JsonMini> arr(String key) {
        List<JsonMini> out = new ArrayList<>();
        int p = raw.indexOf("\"" + key + "\""); if (p < 0) return out;
        int s = raw.indexOf('[', p); if (s < 0) return out;
        int depth = 0; int objStart = -1;
        for (int i = s; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '{') { if (depth == 0) objStart = i; depth++; }
            else if (c == '}') { depth--; if (depth == 0 && objStart >= 0) { out.add(new JsonMini(raw.substring(objStart, i + 1))); objStart = -1; } }
            else if (c == ']' && depth == 0) break;
        }
        return out;
    }

    public List<String> strs(String key) {
        List<String> out = new ArrayList<>();
        int p = raw.indexOf("\"" + key + "\"");
        if (p < 0) return out;
        int s = raw.indexOf('[', p); if (s < 0) return out;
        // The body ends at the first ']', so a nested array or a ']' inside a string cuts it
        // short.
        int e = raw.indexOf(']', s); if (e < 0) return out;
        String body = raw.substring(s + 1, e).trim();
        if (body.isEmpty()) return out;
        StringBuilder cur = new StringBuilder(); boolean inStr = false;
        // Quotes toggle the in-string state and are dropped, and a backslash copies the next
        // character verbatim. ["a", "b,c"] yields "a" and "b,c". Elements that are not strings are
        // kept as trimmed text.
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) { cur.append(body.charAt(i + 1)); i++; }
            else if (c == '"') { inStr = !inStr; }
            else if (c == ',' && !inStr) { out.add(cur.toString().trim()); cur.setLength(0); }
            else { cur.append(c); }
        }
        out.add(cur.toString().trim());
        return out;
    }

    public JsonMini obj(String key) {
        int p = raw.indexOf("\"" + key + "\"");
        if (p < 0) return new JsonMini("{}");
        int s = raw.indexOf('{', p); if (s < 0) return new JsonMini("{}");
        // Returns the first balanced {...} starting after the key. An unbalanced object falls back
        // to "{}".
        int depth = 0;
        for (int i = s; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') { depth--; if (depth == 0) return new JsonMini(raw.substring(s, i + 1)); }
        }
        return new JsonMini("{}");
    }

    public static String str(String json, String key) {
        int p = json.indexOf("\"" + key + "\"");
        if (p < 0) return "";
        // The colon search starts just past the quoted key. Only space characters are skipped
        // after it.
        int colon = json.indexOf(':', p + key.length() + 2);
        int i = colon + 1;
        while (i < json.length() && json.charAt(i) == ' ') i++;
        if (i < json.length() && json.charAt(i) == '"') {
            int s = i + 1; StringBuilder b = new StringBuilder();
            while (s < json.length()) {
                char c = json.charAt(s);
                if (c == '\\' && s + 1 < json.length()) { b.append(json.charAt(s + 1)); s += 2; continue; }
                if (c == '"') break;
                b.append(c); s++;
            }
            return b.toString();
        }
        // An unquoted value ends at whichever of ',' or '}' comes first. In {"n": 42} that is '}',
        // giving "42".
        int e = json.indexOf(',', i);
        int e2 = json.indexOf('}', i);
        if (e < 0 || (e2 >= 0 && e2 < e)) e = e2;
        if (e < 0) return "";
        return json.substring(i, e).trim();
    }
}
