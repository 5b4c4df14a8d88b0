// Stand-in for Minecraft's client, for the stand-in host: the open screen and queued tasks.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static class_310 method_1551() { return INSTANCE; }

    public synchronized void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, including those they queue. */
    public void runTasks() {
        Runnable r;
        while ((r = next()) != null) r.run();
    }

    private synchronized Runnable next() { return tasks.poll(); }
}
