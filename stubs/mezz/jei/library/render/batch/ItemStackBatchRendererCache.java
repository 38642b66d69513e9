// Stands in for JEI's batch renderer, which keeps each item's model.
package mezz.jei.library.render.batch;

import java.util.List;

import com.google.common.cache.*;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public class ItemStackBatchRendererCache {
    private final LoadingCache<String, String> cache = CacheBuilder.newBuilder()
            .build(CacheLoader.from(name -> Minecraft.m_91087_().resourcePack + "/" + name));

    public void renderBatch(List<ItemStack> stacks, List<String> drawn) {
        for (ItemStack stack : stacks) {
            drawn.add(cache.getUnchecked(stack.name));
        }
    }
}
