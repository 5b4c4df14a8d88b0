// Stand-in for Fabric API's Event: keeps listeners and hands the host one combined invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combiner;
    private T invoker;

    /** The combiner turns a snapshot of the listeners into one listener that fires them all. */
    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        this.invoker = combiner.apply(List.of());
    }

    public synchronized void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
        invoker = combiner.apply(List.copyOf(listeners));
    }

    /** Called by the host to fire the event. Listeners registered while it runs wait for the next call. */
    public synchronized T invoker() {
        return invoker;
    }
}
