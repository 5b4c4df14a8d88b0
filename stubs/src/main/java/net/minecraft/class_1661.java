// Stand-in for Minecraft's PlayerInventory, for the stand-in host: 36 main slots, 4 armour, offhand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    public int field_7545;
    private final class_1799[] slots = new class_1799[41];

    public class_1661() { Arrays.fill(slots, class_1799.field_8037); }

    public int method_5439() { return slots.length; }
    public class_1799 method_5438(int i) { return i >= 0 && i < slots.length ? slots[i] : class_1799.field_8037; }
    /**
     * A null stack is stored here as the empty stack, whereas the game's inventory list rejects
     * null.
     */
    public void method_5447(int i, class_1799 s) { if (i >= 0 && i < slots.length) slots[i] = s == null ? class_1799.field_8037 : s; }
    public class_1799 method_7372(int i) { return method_5438(36 + i); }
}
