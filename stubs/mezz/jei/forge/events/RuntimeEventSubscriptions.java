// Stands in for JEI's runtime event listeners on a Forge bus.
package mezz.jei.forge.events;

import java.util.*;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.*;

public class RuntimeEventSubscriptions {
    private final IEventBus eventBus;
    private final List<Consumer<?>> listeners = new ArrayList<>();

    public RuntimeEventSubscriptions(IEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public <T extends Event> void register(Class<T> eventType, Consumer<T> listener) {
        listeners.add(listener);
        eventBus.addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    public void clear() {
        listeners.forEach(eventBus::unregister);
        listeners.clear();
    }
}
