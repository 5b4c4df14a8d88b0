// Stand-in for Fabric API's ServerPlayNetworking: hands payloads to and from the stand-in host.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    /** Host hook: where send() delivers payloads; nothing happens while it is null. */
    public static BiConsumer<class_3222, class_8710> sink;

    /** Returns false, keeping the first receiver, when the id already has one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id,
                                                                         PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        BiConsumer<class_3222, class_8710> s = sink;
        if (s != null) s.accept(player, payload);
    }

    /** Host hook: gives a payload from the player to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        handler.receive(payload, new Context(player, player.method_5682()));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player, MinecraftServer server) {
    }
}
