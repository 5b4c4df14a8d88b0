/*
 * Reaches an optional vanish API through reflection, looking up its static methods once and
 * caching them to answer vanish queries for players. Each public method calls resolve first, then
 * invokes the cached Method with a null receiver. A missing API, a missing method or any exception
 * during a call yields false instead of propagating. Results are compared with Boolean.TRUE, so a
 * null or non-Boolean return also counts as false.
 */
package fr.telsavel.menu;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Pont réflexif vers drex/vanish (optionnel, jamais de compile dépendance). */
public final class VanishBridge {
    private VanishBridge() {}

    private static final Object LOCK = new Object();
    /**
     * Volatile, so the unlocked check in resolve sees the flag only after the Method fields
     * written before it under the lock.
     */
    private static volatile boolean resolved;
    private static Method isVanishedEntity;
    private static Method isVanishedUuid;
    private static Method canViewVanishedPlayer;
    private static Method setVanishPlayer;

    /**
     * Reports whether the UUID-based lookup resolved; the three required lookups succeed or fail
     * together, so true also means the entity and view methods exist.
     */
    public static boolean available() {
        resolve();
        return isVanishedUuid != null;
    }

    /**
     * Tries the entity overload first; if that call throws, it falls through to the UUID overload
     * with field_13995 as the server, which is skipped when that field is null.
     */
    public static boolean isVanished(class_3222 p) {
        if (p == null) return false;
        resolve();
        if (isVanishedEntity != null) {
            try { return Boolean.TRUE.equals(isVanishedEntity.invoke(null, p)); }
            catch (Throwable ignored) {}
        }
        if (isVanishedUuid != null && p.field_13995 != null) {
            try { return Boolean.TRUE.equals(isVanishedUuid.invoke(null, p.field_13995, p.method_5667())); }
            catch (Throwable t) { return false; }
        }
        return false;
    }

    public static boolean isVanished(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return false;
        resolve();
        if (isVanishedUuid == null) return false;
        try { return Boolean.TRUE.equals(isVanishedUuid.invoke(null, server, uuid)); }
        catch (Throwable t) { return false; }
    }

    /**
     * Returns whatever the API reports, or false when setVanish was not found.
     */
    public static boolean setVanished(class_3222 p, boolean vanished) {
        if (p == null) return false;
        resolve();
        if (setVanishPlayer == null) return false;
        try { return Boolean.TRUE.equals(setVanishPlayer.invoke(null, p, vanished)); }
        catch (Throwable t) { return false; }
    }

    /**
     * Only a player currently reported as vanished is unvanished; otherwise setVanished is not
     * called.
     */
    public static void clearOnJoin(class_3222 p) {
        if (p == null || !isVanished(p)) return;
        setVanished(p, false);
    }

    public static boolean canViewVanished(class_3222 p) {
        if (p == null) return false;
        resolve();
        if (canViewVanishedPlayer != null) {
            try { return Boolean.TRUE.equals(canViewVanishedPlayer.invoke(null, p)); }
            catch (Throwable ignored) {}
        }
        // Reached only when the view method is absent or its call threw; it resolves together with
        // isVanishedUuid, so with the API present this happens only after an exception, and the
        // result is then method_5687(2).
        if (!available()) return false;
        try { return p.method_5687(2); }
        catch (Throwable t) { return false; }
    }

    /**
     * Double-checked locking: the fast path returns without locking once resolution has run, and
     * the second check stops two threads from resolving twice.
     */
    private static void resolve() {
        if (resolved) return;
        synchronized (LOCK) {
            if (resolved) return;
            try {
                Class<?> vapi = Class.forName("me.drex.vanish.api.VanishAPI");
                isVanishedEntity = vapi.getMethod("isVanished", Class.forName("net.minecraft.class_1297"));
                isVanishedUuid = vapi.getMethod("isVanished", MinecraftServer.class, UUID.class);
                canViewVanishedPlayer = vapi.getMethod("canViewVanished", class_3222.class);
                // setVanish is optional; its absence leaves the other three methods usable.
                try { setVanishPlayer = vapi.getMethod("setVanish", class_3222.class, boolean.class); }
                catch (Throwable ignored) { setVanishPlayer = null; }
            } catch (Throwable ignored) {
                // Any failure among the required lookups clears every handle, so a partial
                // resolution is never used.
                isVanishedEntity = null;
                isVanishedUuid = null;
                canViewVanishedPlayer = null;
                setVanishPlayer = null;
            }
            // Set even after a failure, so a missing API is looked up only once and never retried.
            resolved = true;
        }
    }
}
