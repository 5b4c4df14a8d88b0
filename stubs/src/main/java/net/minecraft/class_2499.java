// Stand-in for Minecraft's NbtList, for the stand-in host.
package net.minecraft;

import java.util.ArrayList;

public class class_2499 extends ArrayList<class_2520> implements class_2520 {
    @Override public byte method_10711() { return 9; }
}
