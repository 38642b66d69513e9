/*
 * When parallel build is on, each rebuildSearchIndex call in the constructor or in
 * rebuildSearchIndexes is only recorded. The later updateCombinedSearchables call turns the
 * recorded indexes into prefix infos, builds all their searchables in one SearchIndexBuilder call,
 * and stores them in prefixedSearchables before the original update runs. The two wrappers share
 * the two deferred fields, so each method must call rebuildSearchIndex before
 * updateCombinedSearchables.
 */
package com.wellevo.fastjei.gen4.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.wellevo.fastjei.FastJeiConfig;
import com.wellevo.fastjei.gen3.SearchIndexBuilder;
import com.wellevo.fastjei.gen4.AsyncJeiStart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearch;
import mezz.jei.gui.search.ElementSearchIndex;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Defers the per-index search index rebuilds and builds all deferred indexes together through
 * {@code SearchIndexBuilder} just before the combined searchables are updated.
 */
@Mixin(value = ElementSearch.class, remap = false)
public abstract class ElementSearchMixin {

    /**
     * Number of elements from which the unsliced build runs in parallel: 100 infos build
     * sequentially, while 128 or more build in parallel.
     */
    @Unique
    private static final int FASTJEI_MIN_PARALLEL_BATCH = 128;

    @Shadow
    @Final
    private Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables;

    @Shadow
    @Final
    private ElementPrefixParser elementPrefixParser;

    /**
     * Indexes recorded since the last combined update, in call order, or null when none are
     * pending; this order fixes the order of prefixInfos and of the built searchables.
     */
    @Unique
    private List<ElementSearchIndex> fastjei$deferredIndexes;

    /**
     * Only the most recent collection is kept, so every deferred index is built from the element
     * infos passed in the last call.
     */
    @Unique
    private Collection<IListElementInfo<?>> fastjei$deferredInfos;

    @WrapOperation(method = {"<init>", "rebuildSearchIndexes"}, at = @At(
            value = "INVOKE",
            target = "Lmezz/jei/gui/search/ElementSearch;rebuildSearchIndex(Lmezz/jei/gui/search/ElementSearchIndex;Ljava/util/Collection;)V"))
    private void fastjei$deferIndex(final ElementSearch self, final ElementSearchIndex searchIndex,
                                    final Collection<IListElementInfo<?>> allElementInfos, final Operation<Void> original) {
        if (!FastJeiConfig.PARALLEL_BUILD) {
            original.call(self, searchIndex, allElementInfos);
            return;
        }
        if (this.fastjei$deferredIndexes == null) {
            this.fastjei$deferredIndexes = new ArrayList<>();
        }
        this.fastjei$deferredIndexes.add(searchIndex);
        this.fastjei$deferredInfos = allElementInfos;
    }

    @WrapOperation(method = {"<init>", "rebuildSearchIndexes"}, at = @At(
            value = "INVOKE",
            target = "Lmezz/jei/gui/search/ElementSearch;updateCombinedSearchables()V"))
    private void fastjei$buildDeferred(final ElementSearch self, final Operation<Void> original) {
        final List<ElementSearchIndex> indexes = this.fastjei$deferredIndexes;
        final Collection<IListElementInfo<?>> infos = this.fastjei$deferredInfos;
        // Cleared before building, so a failed build leaves nothing pending for the next update.
        this.fastjei$deferredIndexes = null;
        this.fastjei$deferredInfos = null;

        if (indexes != null) {
            final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos = new ArrayList<>(indexes.size());
            for (final ElementSearchIndex index : indexes) {
                prefixInfos.add(((ElementPrefixParserAccessor) this.elementPrefixParser).fastjei$getPrefixInfo(index));
            }
            final boolean parallel = infos.size() >= FASTJEI_MIN_PARALLEL_BATCH;
            final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables;
            if (AsyncJeiStart.inWorker() && FastJeiConfig.PARALLEL_TOOLTIPS) {
                // On the start worker, build in slices that go through the render thread.
                searchables = SearchIndexBuilder.buildSliced(prefixInfos, infos, AsyncJeiStart::onRenderThread);
            } else {
                searchables = SearchIndexBuilder.build(prefixInfos, infos, parallel);
            }
            // Results are matched to prefix infos by position, so the builder must return them in
            // input order; put replaces any searchable already stored for the same prefix.
            for (int i = 0; i < searchables.size(); i++) {
                this.prefixedSearchables.put(prefixInfos.get(i), searchables.get(i));
            }
        }

        // The original update always runs after the map is filled, including when nothing was
        // deferred, for example with parallel build turned off.
        original.call(self);
    }
}
