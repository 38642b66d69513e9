// Stands in for JEI's prefix info: the strings of one search index.
package mezz.jei.common.search;

import java.util.*;
import java.util.function.*;

public class PrefixInfo<I, E> {
    private final Function<I, Collection<String>> stringsGetter;

    public PrefixInfo(Function<I, Collection<String>> stringsGetter) {
        this.stringsGetter = stringsGetter;
    }

    /**
     * Matches keys by substring in a linked map, unlike JEI, which indexes the strings in a suffix
     * tree.
     */
    public ISearchStorage<E> createStorage() {
        Map<String, List<E>> entries = new LinkedHashMap<>();
        return new ISearchStorage<>() {
            @Override
            public void put(String key, E value) {
                entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }

            @Override
            public void getSearchResults(String token, Consumer<Collection<E>> resultsConsumer) {
                entries.forEach((key, values) -> {
                    if (key.contains(token)) {
                        resultsConsumer.accept(values);
                    }
                });
            }
        };
    }

    public Collection<String> getStrings(I info) {
        return stringsGetter.apply(info).stream().map(string -> string.toLowerCase(Locale.ROOT)).toList();
    }
}
