// Stand-in for Minecraft's NbtCompound, for the stand-in host. Numbers and strings are kept as
// Value elements.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    final Map<String, class_2520> map = new LinkedHashMap<>();

    /** A number or a string; type is its NBT tag id (1 byte ... 6 double, 8 string). */
    public record Value(byte type, Object value) implements class_2520 {
        @Override public byte method_10711() { return type; }
        /**
         * Unlike the game's SNBT text, numbers print without type suffixes such as b or L, and
         * keys are never quoted.
         */
        @Override public String toString() { return type == 8 ? "\"" + value + "\"" : String.valueOf(value); }
    }

    @Override public byte method_10711() { return 10; }

    public void put(String key, class_2520 value) { map.put(key, value); }
    public void putString(String key, String value) { map.put(key, new Value((byte) 8, value)); }
    /**
     * Unlike the game's deep copy, nested compounds and lists are shared between the copy and the
     * original.
     */
    public class_2487 copy() { class_2487 c = new class_2487(); c.map.putAll(map); return c; }

    public Set<String> method_10541() { return map.keySet(); }
    public class_2520 method_10580(String key) { return map.get(key); }
    public boolean method_10545(String key) { return map.containsKey(key); }

    public boolean method_10573(String key, int type) {
        class_2520 e = map.get(key);
        if (e == null) return false;
        // Type 99 is "any number", as in the game.
        return e.method_10711() == type || (type == 99 && e.method_10711() >= 1 && e.method_10711() <= 6);
    }

    private Number num(String key) {
        return map.get(key) instanceof Value v && v.value() instanceof Number n ? n : 0;
    }

    public byte method_10571(String key) { return num(key).byteValue(); }
    public int method_10550(String key) { return num(key).intValue(); }
    public long method_10537(String key) { return num(key).longValue(); }
    public boolean method_10577(String key) { return num(key).byteValue() != 0; }
    public String method_10558(String key) { return map.get(key) instanceof Value v && v.type() == 8 ? (String) v.value() : ""; }
    public class_2487 method_10562(String key) { return map.get(key) instanceof class_2487 c ? c : new class_2487(); }

    public class_2499 method_10554(String key, int type) {
        if (map.get(key) instanceof class_2499 l && (l.isEmpty() || l.get(0).method_10711() == type)) return l;
        return new class_2499();
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
