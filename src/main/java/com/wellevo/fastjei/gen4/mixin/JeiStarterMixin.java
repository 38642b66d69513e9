package com.wellevo.fastjei.gen4.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastjei.FastJeiConfig;
import com.wellevo.fastjei.gen4.AsyncJeiStart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JeiStarter.class, remap = false)
public abstract class JeiStarterMixin {

    @Shadow
    private boolean running;

    @Shadow
    @Final
    private List<IStopCallback> stopCallbacks;

    @Shadow
    public abstract void start();

    // Moves the start onto the background worker while a world is loaded and no overlay is shown.
    // Starts from the worker itself and the main-thread fallback run synchronously.
    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void fastjei$startInBackground(final CallbackInfo ci) {
        // The worker's call to start() and the main-thread fallback both pass through here; these
        // checks keep them from launching another background start.
        if (!FastJeiConfig.ASYNC_START || AsyncJeiStart.inWorker() || AsyncJeiStart.syncFallback()) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91265_() != null) {
            return;
        }
        // Cancelled so JEI's own start does not also run on this thread.
        ci.cancel();
        // Running is read through a lambda so the fallback sees its value at run time, not at
        // launch.
        AsyncJeiStart.launch(this::start, this::fastjei$abandon, () -> this.running);
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void fastjei$waitForBackgroundStart(final CallbackInfo ci) {
        // Stop waits for the worker, so teardown never overlaps an unfinished start. A cancelled
        // start runs abandon before the worker ends.
        AsyncJeiStart.cancelAndWait();
    }

    /**
     * Runs and clears the stop callbacks registered by a background start that did not finish.
     * Does nothing if JEI is running.
     */
    @Unique
    private void fastjei$abandon() {
        if (this.running) {
            return;
        }
        // Copied and cleared before running, so each callback runs once and callbacks can change
        // the list safely.
        final List<IStopCallback> callbacks = new ArrayList<>(this.stopCallbacks);
        this.stopCallbacks.clear();
        for (final IStopCallback callback : callbacks) {
            try {
                // A failing callback is ignored so the remaining ones still run.
                callback.onRuntimeStopped();
            } catch (final RuntimeException ignored) {
            }
        }
    }

    // The third plugin call in start() runs on the render thread.
    @WrapOperation(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V", ordinal = 2))
    private void fastjei$sendRuntimeOnRenderThread(final String name, final List<IModPlugin> plugins, final Consumer<IModPlugin> func, final Operation<Void> original) {
        // Ordinal 2 depends on the order of callOnPlugins calls in start(); another call before it
        // would shift the target.
        AsyncJeiStart.onRenderThread(() -> original.call(name, plugins, func));
    }

    // The runtime is published on the render thread.
    @WrapOperation(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/common/Internal;setRuntime(Lmezz/jei/api/runtime/IJeiRuntime;)V"))
    private void fastjei$setRuntimeOnRenderThread(final IJeiRuntime jeiRuntime, final Operation<Void> original) {
        AsyncJeiStart.onRenderThread(() -> original.call(jeiRuntime));
    }

    // Client recipe verification runs on the render thread.
    @WrapOperation(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void fastjei$verifyOnRenderThread(final JeiStarter self, final Minecraft minecraft, final Operation<Void> original) {
        try {
            // Only this step swallows Abort. Aborts from the other wrapped steps still unwind the
            // worker.
            AsyncJeiStart.onRenderThread(() -> original.call(self, minecraft));
        } catch (final AsyncJeiStart.Abort abort) {
            // A cancelled start skips the verification.
        }
    }
}
