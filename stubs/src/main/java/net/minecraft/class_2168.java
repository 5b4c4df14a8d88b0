// Stand-in for Minecraft's ServerCommandSource, for the stand-in host.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.MinecraftServer;

/**
 * Unlike the game's, this source has no position, world or output, and its entity is just the
 * player, null without one.
 */
public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3222 player, int level, boolean silent) {
        this.server = server; this.player = player; this.level = level; this.silent = silent;
    }

    public MinecraftServer server() { return server; }
    public class_3222 method_44023() { return player; }
    public class_1297 method_9228() { return player; }
    public boolean method_9259(int l) { return level >= l; }
    public class_2168 method_9206(int l) { return new class_2168(server, player, l, silent); }
    public class_2168 method_9217() { return new class_2168(server, player, level, true); }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
}
