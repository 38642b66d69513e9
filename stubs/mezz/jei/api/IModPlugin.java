// Stands in for JEI's plugin interface.
package mezz.jei.api;

import java.util.List;

import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    /**
     * Unlike JEI's plugin interface, whose callbacks take registration objects, these take nothing
     * or a plain list of stacks.
     */
    default void registerItemSubtypes() {
    }

    default void registerIngredients(List<ItemStack> ingredients) {
    }

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }
}
