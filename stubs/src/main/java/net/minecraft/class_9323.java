// Stand-in for Minecraft's ComponentMap, for the stand-in host.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_9323 {
    private final Map<class_9331<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    <T> T get(class_9331<? extends T> type) { return (T) values.get(type); }

    void put(class_9331<?> type, Object value) { values.put(type, value); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append(k.id()).append('=').append(v));
        return sb.append('}').toString();
    }
}
