// Stand-in for Minecraft's PlayerListHud, for the stand-in host: the vanilla list of the players the
// connection knows (the local player's own entry).
package net.minecraft;

public class class_355 {
    public void method_1919(class_332 context, int width, class_269 scoreboard, class_266 objective) {
        class_746 p = class_310.method_1551().field_1724;
        if (p != null) context.method_51433(class_310.method_1551().field_1772, p.method_7334().getName(), width / 2, 10, 0xFFFFFFFF, true);
    }
}
