/*
 * Exposes the private getPrefixInfo of JEI's ElementPrefixParser, so ElementSearchMixin can cast
 * the parser to this interface and get the prefix info for each search index.
 */
package com.wellevo.fastjei.gen4.mixin;

import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.search.ElementPrefixParser;
import mezz.jei.gui.search.ElementSearchIndex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ElementPrefixParser.class, remap = false)
public interface ElementPrefixParserAccessor {
    @Invoker("getPrefixInfo")
    PrefixInfo<IListElementInfo<?>, IListElement<?>> fastjei$getPrefixInfo(final ElementSearchIndex searchIndex);
}
