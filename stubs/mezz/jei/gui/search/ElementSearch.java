// Stands in for JEI's element search.
package mezz.jei.gui.search;

import java.util.*;

import mezz.jei.common.search.*;
import mezz.jei.gui.ingredients.*;

public class ElementSearch {
    private final Map<PrefixInfo<IListElementInfo<?>, IListElement<?>>, PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> prefixedSearchables = new LinkedHashMap<>();
    private final ElementPrefixParser elementPrefixParser;
    private List<PrefixedSearchable<?, IListElement<?>>> combinedSearchables = List.of();

    public ElementSearch(ElementPrefixParser elementPrefixParser, Collection<IListElementInfo<?>> allElementInfos) {
        this.elementPrefixParser = elementPrefixParser;
        for (ElementSearchIndex searchIndex : ElementSearchIndex.values()) {
            rebuildSearchIndex(searchIndex, allElementInfos);
        }
        updateCombinedSearchables();
    }

    public void rebuildSearchIndexes(Collection<IListElementInfo<?>> allElementInfos) {
        for (ElementSearchIndex searchIndex : ElementSearchIndex.values()) {
            rebuildSearchIndex(searchIndex, allElementInfos);
        }
        updateCombinedSearchables();
    }

    private void rebuildSearchIndex(ElementSearchIndex searchIndex, Collection<IListElementInfo<?>> allElementInfos) {
        var prefixInfo = elementPrefixParser.prefixInfos.get(searchIndex);
        var searchable = new PrefixedSearchable<>(prefixInfo.createStorage(), prefixInfo);
        for (var info : allElementInfos) {
            for (String string : searchable.getStrings(info)) {
                searchable.getSearchStorage().put(string, info.getElement());
            }
        }
        prefixedSearchables.put(prefixInfo, searchable);
    }

    private void updateCombinedSearchables() {
        combinedSearchables = List.copyOf(prefixedSearchables.values());
    }

    /**
     * Searches the trimmed, lowercased text as one token in every index and unions the hits,
     * unlike JEI, which splits terms, honours prefixes and exclusions, and requires every term to
     * match.
     */
    public Set<IListElement<?>> getSearchResults(String text) {
        Set<IListElement<?>> results = new LinkedHashSet<>();
        String token = text.trim().toLowerCase(Locale.ROOT);
        if (!token.isEmpty()) {
            for (var searchable : combinedSearchables) {
                searchable.getSearchStorage().getSearchResults(token, results::addAll);
            }
        }
        return results;
    }
}
