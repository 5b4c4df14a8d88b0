// Stand-in for Minecraft's ClientWorld, for the stand-in host: the client's world and its scoreboard.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_269 scoreboard = new class_269();

    public class_638() { super(class_1937.field_25179); }

    public class_269 method_8428() { return scoreboard; }
}
