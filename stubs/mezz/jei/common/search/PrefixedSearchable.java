// Stands in for JEI's prefixed searchable.
package mezz.jei.common.search;

import java.util.Collection;

public record PrefixedSearchable<I, E>(ISearchStorage<E> getSearchStorage, PrefixInfo<I, E> prefixInfo) {
    public Collection<String> getStrings(I info) {
        return prefixInfo.getStrings(info);
    }
}
