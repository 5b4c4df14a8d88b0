// Stand-in for Minecraft's EnderChestInventory, for the stand-in host.
package net.minecraft;

import java.util.Arrays;

public class class_1730 {
    private final class_1799[] slots = new class_1799[27];

    public class_1730() { Arrays.fill(slots, class_1799.field_8037); }

    public int method_5439() { return slots.length; }
    public class_1799 method_5438(int i) { return slots[i]; }
}
