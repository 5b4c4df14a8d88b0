// Stand-in for Minecraft's ServerInfo, for the stand-in host: a server entry's name and address.
package net.minecraft;

public class class_642 {
    final String name;
    final String address;

    public class_642(String name, String address, class_8678 type) {
        this.name = name;
        this.address = address;
    }

    /** Stand-in for ServerInfo.ServerType: the code takes the first of the game's types (LAN). */
    public enum class_8678 { LAN }
}
