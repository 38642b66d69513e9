/*
 * Wraps each Consumer.accept in callOnPlugins, the point where a single plugin receives its
 * callback. On the start worker, a plugin whose UID is configured as a render-thread plugin goes
 * through onRenderThread. That call blocks the worker until the render thread has run the
 * callback, and it throws Abort if the start is cancelled.
 */
package com.wellevo.fastjei.gen4.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastjei.FastJeiConfig;
import com.wellevo.fastjei.gen4.AsyncJeiStart;

import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * During a background start, plugins configured as render-thread plugins have their callbacks run
 * on the render thread. Every other plugin call stays on the calling thread.
 */
@Mixin(value = PluginCaller.class, remap = false)
public abstract class PluginCallerMixin {

    @WrapOperation(
            method = "callOnPlugins",
            at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private static void fastjei$pinnedPluginsOnRenderThread(final Consumer<Object> func,
                                                            final Object plugin,
                                                            final Operation<Void> original) {
        if (AsyncJeiStart.inWorker() && FastJeiConfig.isRenderThreadPlugin(((IModPlugin) plugin).getPluginUid())) {
            AsyncJeiStart.onRenderThread(() -> original.call(func, plugin));
        } else {
            // Outside the worker, and for every other plugin, the callback runs directly on the
            // calling thread.
            original.call(func, plugin);
        }
    }
}
