// Stand-in for Minecraft's GameMenuScreen, for the stand-in host: the pause menu Escape opens in game.
package net.minecraft;

public class class_433 extends class_437 {
    public class_433(boolean showMenu) { super(class_2561.method_43470("Game Menu")); }
}
