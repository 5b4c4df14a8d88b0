// Stand-in for Minecraft's ClientWorld, for the stand-in host: the client's world and its scoreboard.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_269 scoreboard = new class_269();

    public class_638() { super(class_1937.field_25179); }

    public class_269 method_8428() { return scoreboard; }

    /** As the game's ClientWorld.disconnect: the connection to the server closes (the host's leave hook). */
    public void method_8525() { class_310.method_1551().onLeave.run(); }
}
