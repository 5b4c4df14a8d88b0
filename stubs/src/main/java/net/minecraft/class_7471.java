// Stand-in for Minecraft's SignedMessage, for the stand-in host.
package net.minecraft;

public record class_7471(String content) {
    public String method_44862() { return content; }
    public class_2561 method_46291() { return class_2561.method_43470(content); }
}
