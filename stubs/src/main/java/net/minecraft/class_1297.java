// Stand-in for Minecraft's Entity, for the stand-in host: position, rotation, world and tags.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    public boolean field_5960;
    public float field_5982;
    protected final UUID uuid;
    protected class_1937 world;
    protected double x, y, z;
    protected float yaw, pitch, headYaw;
    protected boolean invisible, removed;
    private final Set<String> tags = new HashSet<>();
    private final class_1299<?> type = new class_1299<>();

    public class_1297(UUID uuid, class_1937 world) { this.uuid = uuid; this.world = world; }

    public UUID method_5667() { return uuid; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float v) { yaw = v; }
    public void method_36457(float v) { pitch = v; }
    public void method_5847(float v) { headYaw = v; }
    public class_1937 method_37908() { return world; }
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public Set<String> method_5752() { return tags; }
    public boolean method_5780(String tag) { return tags.add(tag); }
    public boolean method_5767() { return invisible; }
    public class_1299<?> method_5864() { return type; }
    public boolean method_31481() { return removed; }
    public void method_31472() { removed = true; }
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }
    /**
     * Eye height is 1.62 for every entity here, and the eye position below uses it; in the game it
     * depends on the entity's type and pose.
     */
    public float method_5751() { return 1.62f; }
    public class_243 method_5836(float tickDelta) { return new class_243(x, y + 1.62, z); }

    /**
     * tickDelta is ignored here and in the eye position, so there is no blending between ticks as
     * in the game.
     */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), w = Math.toRadians(yaw);
        return new class_243(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /** The tick: nothing moves the entities in the host. */
    public void method_5773() { }

    /** Host hook: places the entity. */
    public void setPos(class_1937 world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }
}
