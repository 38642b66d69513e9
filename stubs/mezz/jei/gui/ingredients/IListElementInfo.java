// Stands in for JEI's list element info.
package mezz.jei.gui.ingredients;

import java.util.List;

public interface IListElementInfo<V> {
    IListElement<V> getElement();

    String getName();

    List<String> getTooltipStrings();
}
