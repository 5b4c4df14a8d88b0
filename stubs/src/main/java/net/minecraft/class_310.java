// Stand-in for Minecraft's client, for the stand-in host: the open screen, the player, options,
// window and toasts, and the queued tasks.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final class_1041 window = new class_1041();
    private final class_374 toasts = new class_374();

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public class_746 field_1724;
    public class_636 field_1761;
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312();
    public final class_329 field_1705 = new class_329();
    public class_638 field_1687;
    private class_634 connection;
    private class_1297 camera;

    public static class_310 method_1551() { return INSTANCE; }

    public synchronized void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks, including those they queue; false when there was none. */
    public boolean runTasks() {
        boolean ran = false;
        Runnable r;
        while ((r = next()) != null) { r.run(); ran = true; }
        return ran;
    }

    private synchronized Runnable next() { return tasks.poll(); }

    /** As the game does: the old screen is removed, then the new one is sized and initialised. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_634 method_1562() { return connection; }

    public void method_1504(class_1297 entity) { camera = entity; }

    /** Host hook: the entity the view follows (null: the player). */
    public class_1297 cameraEntity() { return camera; }

    /** Host hook: the local player joins (a world and a connection) or, with null, leaves. */
    public void connect(class_746 player) {
        field_1724 = player;
        field_1687 = player == null ? null : (class_638) player.method_37908();
        connection = player == null ? null : new class_634();
        camera = null;
    }

    /** Host hook: what leaving the world tells the server (the host disconnects the local player). */
    public Runnable onLeave = () -> {};

    /** Leaves the world, as the game does when the player quits it, and shows the title screen. */
    public void method_18099() {
        onLeave.run();
        connect(null);
        method_1507(new class_442());
    }

    /** Host hook: what stopping the game does (the host ends its run). */
    public Runnable onStop = () -> {};

    /** As the game's scheduleStop: the client stops. */
    public void method_1592() { onStop.run(); }

    public class_1041 method_22683() { return window; }

    public class_374 method_1566() { return toasts; }

    public class_3283 method_1520() { return new class_3283(); }

    public Path method_1479() { return Path.of("resourcepacks"); }

    public class_1076 method_1526() { return new class_1076(); }
}
