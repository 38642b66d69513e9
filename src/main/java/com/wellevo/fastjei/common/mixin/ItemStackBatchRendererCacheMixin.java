/*
 * Clears JEI's batch renderer cache at the start of a batch render whenever the shared resource
 * generation counter has changed since this cache last checked it, so models built from earlier
 * resources are not drawn again. The stored generation starts at the counter's value when the
 * cache object is created.
 */
package com.wellevo.fastjei.common.mixin;

import com.google.common.cache.LoadingCache;
import com.wellevo.fastjei.Fastjei;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mezz.jei.library.render.batch.ItemStackBatchRendererCache", remap = false)
public abstract class ItemStackBatchRendererCacheMixin {
    @Shadow
    @Final
    private LoadingCache<?, ?> cache;

    /**
     * The resource generation the cache was filled under; when it changes, the cached entries
     * come from old resources and are dropped.
     */
    @Unique
    private int fastjei$resourceGeneration = Fastjei.resourceGeneration;

    @Inject(method = "renderBatch", at = @At("HEAD"))
    private void fastjei$dropModelsFromOldResources(final CallbackInfo ci) {
        int generation = Fastjei.resourceGeneration;
        if (generation != fastjei$resourceGeneration) {
            // The new value is stored first, so later renders in the same generation skip the
            // invalidation.
            fastjei$resourceGeneration = generation;
            this.cache.invalidateAll();
        }
    }
}
