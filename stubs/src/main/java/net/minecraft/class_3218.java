// Stand-in for Minecraft's ServerWorld, for the stand-in host.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_269 scoreboard;
    /** Entities other than players that live in this world. */
    public final List<class_1297> entities = new ArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key, class_269 scoreboard) {
        super(key);
        this.server = server;
        this.scoreboard = scoreboard;
    }

    public class_269 method_8428() { return scoreboard; }

    public Iterable<class_1297> method_27909() {
        List<class_1297> all = new ArrayList<>(entities);
        for (class_3222 p : server.method_3760().method_14571()) if (p.method_37908() == this) all.add(p);
        return all;
    }
}
