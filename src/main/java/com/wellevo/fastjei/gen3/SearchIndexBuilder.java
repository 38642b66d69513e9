package com.wellevo.fastjei.gen3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

/**
 * Builds several search indexes in one pass over the element infos. Entry i of the result is the
 * index of prefix info i, holding what JEI's own rebuild would put there, in the same order.
 */
public final class SearchIndexBuilder {

    /** How many infos have their strings computed in one render-thread call. */
    private static final int SLICE_SIZE = 64;

    private SearchIndexBuilder() {
    }

    /** When {@code parallel}, the strings are computed on the common fork-join pool. */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            final Collection<IListElementInfo<?>> infos, final boolean parallel) {
        final List<IListElementInfo<?>> list = List.copyOf(infos);
        return fill(prefixInfos, list, (parallel ? list.parallelStream() : list.stream())
                .map(info -> strings(prefixInfos, info))
                .toList());
    }

    /** Computes the strings of each slice inside one {@code onRenderThread} call, so frames are drawn between slices. */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildSliced(
            final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            final Collection<IListElementInfo<?>> infos, final Consumer<Runnable> onRenderThread) {
        final List<IListElementInfo<?>> list = List.copyOf(infos);
        final List<List<Collection<String>>> strings = new ArrayList<>(list.size());
        for (int start = 0; start < list.size(); start += SLICE_SIZE) {
            final List<IListElementInfo<?>> slice = list.subList(start, Math.min(start + SLICE_SIZE, list.size()));
            onRenderThread.accept(() -> slice.forEach(info -> strings.add(strings(prefixInfos, info))));
        }
        return fill(prefixInfos, list, strings);
    }

    private static List<Collection<String>> strings(final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
                                                    final IListElementInfo<?> info) {
        return prefixInfos.stream().map(prefixInfo -> prefixInfo.getStrings(info)).toList();
    }

    /** Fills the storages on the calling thread; strings.get(i).get(p) are the strings of info i for prefix info p. */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> fill(
            final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            final List<IListElementInfo<?>> infos, final List<List<Collection<String>>> strings) {
        final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = new ArrayList<>(prefixInfos.size());
        for (int p = 0; p < prefixInfos.size(); p++) {
            final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(p);
            final PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable = new PrefixedSearchable<>(prefixInfo.createStorage(), prefixInfo);
            for (int i = 0; i < infos.size(); i++) {
                for (final String string : strings.get(i).get(p)) {
                    searchable.getSearchStorage().put(string, infos.get(i).getElement());
                }
            }
            searchables.add(searchable);
        }
        return searchables;
    }
}
