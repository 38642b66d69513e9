// Stands in for JEI's runtime.
package mezz.jei.api.runtime;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IJeiRuntime {
    List<ItemStack> search(String filterText);
}
