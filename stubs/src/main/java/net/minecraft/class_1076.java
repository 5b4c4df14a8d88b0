// Stand-in for Minecraft's LanguageManager (type only), for the stand-in host.
package net.minecraft;

public class class_1076 {}
