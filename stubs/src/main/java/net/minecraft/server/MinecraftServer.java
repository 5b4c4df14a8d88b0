// Stand-in for Minecraft's dedicated server, for the stand-in host: its worlds, players, commands
// and queued tasks. What players receive and the commands it can't run go to `out`.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_269;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_5455;

public class MinecraftServer {
    public Consumer<String> out = s -> {};
    private final Path runDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final class_5455.class_6890 registries = new class_5455.class_6890();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /** The last 100 ticks' lengths in nanoseconds, as the game keeps them; the host records each. */
    public final long[] field_4715 = new long[100];
    private int ticks;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
        class_269 scoreboard = new class_269();
        for (class_5321<class_1937> key : java.util.List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181))
            worlds.put(key, new class_3218(this, key, scoreboard));
    }

    public Path method_3831() { return runDirectory; }
    public class_3324 method_3760() { return playerManager; }
    public class_2170 method_3734() { return commandManager; }
    public class_2168 method_3739() { return new class_2168(this, null, 4, false); }
    public class_5455.class_6890 method_30611() { return registries; }
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }
    public Iterable<class_3218> method_3738() { return worlds.values(); }

    /** Host hook: records a tick's length. */
    public void tickDone(long nanos) { field_4715[ticks++ % field_4715.length] = nanos; }

    /** Queues a task; the host runs the queue after each step, as the server thread would. */
    public synchronized void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, including those they queue; false when there was none. */
    public boolean runTasks() {
        boolean ran = false;
        Runnable r;
        while ((r = next()) != null) { r.run(); ran = true; }
        return ran;
    }

    private synchronized Runnable next() { return tasks.poll(); }

    /** Removes a player from the list; the host fires the disconnect event. */
    public Consumer<class_3222> onDisconnect = p -> {};
    /** Where a game message sent to a player goes after it is recorded: the host's local client. */
    public java.util.function.BiConsumer<class_3222, net.minecraft.class_2561> onGameMessage = (p, t) -> {};

    public void disconnect(class_3222 player, String reason) {
        if (!playerManager.method_14571().contains(player)) return;
        player.record("disconnect " + reason);
        onDisconnect.accept(player);
    }
}
