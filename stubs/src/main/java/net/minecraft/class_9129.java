// Stand-in for Minecraft's RegistryByteBuf, for the stand-in host.
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129() {}
    public class_9129(byte[] data) { super(data); }
}
