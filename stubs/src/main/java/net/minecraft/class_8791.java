// Stand-in for Minecraft's SyncedClientOptions, for the stand-in host.
package net.minecraft;

public record class_8791(String comp_1951) {}
