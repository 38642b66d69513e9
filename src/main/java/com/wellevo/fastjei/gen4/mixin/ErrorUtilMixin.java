package com.wellevo.fastjei.gen4.mixin;

import com.wellevo.fastjei.gen4.AsyncJeiStart;

import mezz.jei.common.util.ErrorUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ErrorUtil.class, remap = false)
public abstract class ErrorUtilMixin {
    /**
     * The start worker stands in for the main thread, so JEI's main-thread assertion is skipped
     * there.
     */
    @Inject(method = "assertMainThread", at = @At("HEAD"), cancellable = true)
    private static void fastjei$startThreadCountsAsMain(final CallbackInfo ci) {
        // Only the worker is exempt. Calls from any other thread still reach JEI's assertion.
        if (AsyncJeiStart.inWorker()) {
            ci.cancel();
        }
    }
}
