// Stand-in for Minecraft's EntitySelector, for the stand-in host: a player name.
package net.minecraft;

public record class_2300(String name) {}
