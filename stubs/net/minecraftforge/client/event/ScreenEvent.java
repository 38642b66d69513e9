// Stands in for Forge's screen render event; drawn collects what a frame draws.
package net.minecraftforge.client.event;

import java.util.*;

import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    public final List<String> drawn = new ArrayList<>();
}
