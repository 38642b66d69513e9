// Stands in for Forge's event bus.
package net.minecraftforge.eventbus;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.*;

public class EventBus implements IEventBus {
    private final List<Map.Entry<Class<?>, Consumer<?>>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Ignores priority and receiveCancelled, unlike Forge, which orders listeners by priority.
     */
    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled,
                                              Class<T> eventType, Consumer<T> consumer) {
        listeners.add(Map.entry(eventType, consumer));
    }

    @Override
    public void unregister(Object object) {
        listeners.removeIf(listener -> listener.getValue() == object);
    }

    @Override
    public boolean post(Event event) {
        for (Map.Entry<Class<?>, Consumer<?>> listener : listeners) {
            if (listener.getKey().isInstance(event)) {
                ((Consumer<Event>) listener.getValue()).accept(event);
            }
        }
        return false;
    }
}
