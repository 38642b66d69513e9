// Stands in for JEI's list element info of an item stack.
package mezz.jei.gui.ingredients;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ListElementInfo(ItemStack getIngredient) implements IListElementInfo<ItemStack>, IListElement<ItemStack> {
    @Override
    public IListElement<ItemStack> getElement() {
        return this;
    }

    @Override
    public String getName() {
        return getIngredient.name;
    }

    @Override
    public List<String> getTooltipStrings() {
        return getIngredient.getTooltipLines();
    }
}
