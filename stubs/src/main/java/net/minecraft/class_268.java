// Stand-in for Minecraft's Team, for the stand-in host: keeps what the code sets on it.
package net.minecraft;

public class class_268 extends class_270 {
    private final String name;
    public class_2561 displayName, prefix, suffix;
    public class_124 color;
    public class_272 nameTagRule;
    public boolean friendlyFire = true;

    public class_268(String name) { this.name = name; }

    public String method_1197() { return name; }
    public void method_1137(class_2561 t) { displayName = t; }
    public void method_1138(class_2561 t) { prefix = t; }
    public void method_1139(class_2561 t) { suffix = t; }
    public void method_1141(class_124 c) { color = c; }
    public void method_1149(class_272 r) { nameTagRule = r; }
    public void method_1135(boolean b) { friendlyFire = b; }
}
