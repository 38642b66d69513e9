// Stands in for Forge's model events.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    public static class BakingCompleted extends ModelEvent {
    }
}
