// Stand-in for Minecraft's DownloadingTerrainScreen, for the stand-in host: the screen while the
// world's terrain arrives at join, drawn over its background.
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() { super(class_2561.method_43470("DownloadingTerrainScreen")); }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { method_25420(context); }
}
