// Stand-in for Fabric API's PacketSender: only used as a listener parameter type.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
