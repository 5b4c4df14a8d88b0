// Stand-in for Minecraft's Registries (items and blocks), for the stand-in host: entries are made
// on first use of their id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class class_7923 {
    public static final Table<class_1792> field_41178 = new Table<>(class_1792::new);
    public static final Table<class_2248> field_41175 = new Table<>(class_2248::create);

    private class_7923() {}

    public static final class Table<T> implements class_7922<T> {
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new LinkedHashMap<>();
        private final Function<class_2960, T> maker;

        Table(Function<class_2960, T> maker) { this.maker = maker; }

        /**
         * An unknown id makes a new entry here; the game's defaulted registries give their default
         * entry instead.
         */
        public synchronized T get(String id) {
            class_2960 key = class_2960.method_60654(id);
            return byId.computeIfAbsent(key, k -> { T v = maker.apply(k); ids.put(v, k); return v; });
        }

        @Override public synchronized Set<class_2960> method_10235() { return Set.copyOf(byId.keySet()); }
        @Override public synchronized class_2960 method_10221(T value) { return ids.get(value); }
    }
}
