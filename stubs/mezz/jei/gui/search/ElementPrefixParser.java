// Stands in for JEI's prefix parser.
package mezz.jei.gui.search;

import java.util.*;

import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.*;

public class ElementPrefixParser {
    Map<ElementSearchIndex, PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos = new EnumMap<>(ElementSearchIndex.class);

    public ElementPrefixParser() {
        // Only name and tooltip indexes, with no prefix characters, unlike JEI's parser.
        prefixInfos.put(ElementSearchIndex.NAME, new PrefixInfo<>(info -> List.of(info.getName())));
        prefixInfos.put(ElementSearchIndex.TOOLTIP, new PrefixInfo<>(IListElementInfo::getTooltipStrings));
    }

    private PrefixInfo<IListElementInfo<?>, IListElement<?>> getPrefixInfo(ElementSearchIndex searchIndex) {
        return prefixInfos.get(searchIndex);
    }
}
