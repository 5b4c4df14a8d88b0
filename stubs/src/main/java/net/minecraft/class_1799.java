// Stand-in for Minecraft's ItemStack, for the stand-in host: an item, a count and its components.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1792.of("minecraft:air"), 0);

    private final class_1792 item;
    private int count;
    private final class_9323 components = new class_9323();

    public class_1799(class_1792 item, int count) { this.item = item; this.count = count; }

    public boolean method_7960() { return this == field_8037 || count <= 0 || "air".equals(item.toString()); }
    public class_1792 method_7909() { return item; }
    public int method_7947() { return count; }
    public void method_7939(int n) { if (this != field_8037) count = n; }
    public void method_7934(int n) { method_7939(count - n); }
    public class_2561 method_7964() { return class_2561.method_43470(item.toString()); }
    public String method_7922() { return "item." + class_7923.field_41178.method_10221(item).toString().replace(':', '.'); }
    public class_9323 method_57353() { return components; }
    /** Encodes the stack as the game saves it: its id, its count and, when it has any, its components. */
    public class_2520 method_57358(class_7225.class_7874 registries) {
        class_2487 c = new class_2487();
        c.putString("id", class_7923.field_41178.method_10221(item).toString());
        c.put("count", new class_2487.Value((byte) 3, count));
        if (!components.nbt().method_10541().isEmpty()) c.put("components", components.nbt());
        return c;
    }
    public <T> T method_57824(class_9331<? extends T> type) { return components.get(type); }

    /** Host hook: sets a component on the stack. */
    public <T> void set(class_9331<T> type, T value) { components.put(type, value); }
}
