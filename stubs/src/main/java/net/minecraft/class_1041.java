// Stand-in for Minecraft's Window, for the stand-in host: 1280x720 pixels at GUI scale 2, windowed
// until toggled to fullscreen; there is no GLFW window, so its handle is 0.
package net.minecraft;

public class class_1041 {
    private boolean fullscreen;

    public double method_4495() { return 2.0; }

    public int method_4489() { return 1280; }

    public int method_4506() { return 720; }

    public int method_4486() { return 640; }

    public int method_4502() { return 360; }

    public boolean method_4498() { return fullscreen; }

    public void method_4500() { fullscreen = !fullscreen; }

    public long method_4490() { return 0L; }
}
