// Stand-in for Minecraft's TitleScreen, for the stand-in host: the screen the client starts on.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Title Screen")); }
}
