// Stand-in for Minecraft's PacketDecoder, for the stand-in host.
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
