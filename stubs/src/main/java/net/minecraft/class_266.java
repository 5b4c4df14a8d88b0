// Stand-in for Minecraft's ScoreboardObjective (type only), for the stand-in host.
package net.minecraft;

public class class_266 {}
