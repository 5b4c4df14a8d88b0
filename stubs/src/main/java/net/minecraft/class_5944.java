// Stand-in for Minecraft's ShaderProgram (type only), for the stand-in host.
package net.minecraft;

public class class_5944 {}
