package com.wellevo.fastjei.gen4.mixin;

import java.util.function.Consumer;

import mezz.jei.common.Internal;
import mezz.jei.forge.events.RuntimeEventSubscriptions;

import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = RuntimeEventSubscriptions.class, remap = false)
public abstract class RuntimeEventSubscriptionsMixin {

    /**
     * Wraps each registered runtime event listener so it only receives events while a JEI runtime
     * is present. The check runs on every event, not once at registration.
     */
    @ModifyVariable(
            method = "register",
            at = @At("HEAD"),
            argsOnly = true
    )
    private <T extends Event> Consumer<T> fastjei$waitForRuntime(final Consumer<T> listener) {
        // Events arriving while no runtime is present are dropped, not queued. For example, events
        // during a background start before the runtime is set never reach the listener.
        return event -> {
            if (Internal.getOptionalJeiRuntime().isPresent()) {
                listener.accept(event);
            }
        };
    }
}
