// Stands in for JEI's search storage.
package mezz.jei.common.search;

import java.util.Collection;
import java.util.function.Consumer;

public interface ISearchStorage<T> {
    void put(String key, T value);

    void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer);
}
