// Stand-in for Minecraft's ComponentMap, for the stand-in host.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_9323 {
    private final Map<class_9331<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    <T> T get(class_9331<? extends T> type) { return (T) values.get(type); }

    void put(class_9331<?> type, Object value) { values.put(type, value); }

    /** The components as NBT under their ids: custom data as its compound, any other value as its text. */
    class_2487 nbt() {
        class_2487 c = new class_2487();
        values.forEach((k, v) -> c.put(k.id(), v instanceof class_9279 d ? d.method_57461() : new class_2487.Value((byte) 8, String.valueOf(v))));
        return c;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append(k.id()).append('=').append(v));
        return sb.append('}').toString();
    }
}
