package com.wellevo.fastjei;

import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("fastjei")
public final class Fastjei {

    /**
     * Counts the resource reloads. The batch-render cache drops its models when this changes.
     */
    public static volatile int resourceGeneration;

    public Fastjei() {
        // Fired after every resource reload has baked the models again.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
                ModelEvent.BakingCompleted.class, event -> resourceGeneration++);
    }
}
