// Stand-in for Minecraft's BossBarHud, for the stand-in host: draws the boss bars the server shows
// (the host shows none).
package net.minecraft;

public class class_337 {
    public void method_1796(class_332 context) { }
}
