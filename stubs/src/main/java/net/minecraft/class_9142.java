// Stand-in for Minecraft's PacketEncoder, for the stand-in host.
package net.minecraft;

@FunctionalInterface
public interface class_9142<O, T> {
    void encode(O buf, T value);
}
