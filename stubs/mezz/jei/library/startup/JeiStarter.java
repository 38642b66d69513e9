// Stands in for JEI's starter: calls the plugins, builds the search and hands out the runtime.
package mezz.jei.library.startup;

import java.util.*;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.forge.events.RuntimeEventSubscriptions;
import mezz.jei.gui.ingredients.*;
import mezz.jei.gui.search.*;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.render.batch.ItemStackBatchRendererCache;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.*;

public final class JeiStarter {
    private static final Logger LOGGER = LogManager.getLogger("JEI");
    private final List<IModPlugin> plugins;
    private final List<IStopCallback> stopCallbacks = new ArrayList<>();
    private boolean running;

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = plugins;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        ErrorUtil.assertMainThread();
        LOGGER.info("Starting JEI");
        List<ItemStack> ingredients = new ArrayList<>();
        PluginCaller.callOnPlugins("Registering item subtypes", plugins, IModPlugin::registerItemSubtypes);
        PluginCaller.callOnPlugins("Registering ingredients", plugins, plugin -> plugin.registerIngredients(ingredients));
        List<IListElementInfo<?>> infos = new ArrayList<>();
        ingredients.forEach(stack -> infos.add(new ListElementInfo(stack)));
        ElementSearch search = new ElementSearch(new ElementPrefixParser(), infos);

        RuntimeEventSubscriptions subscriptions = new RuntimeEventSubscriptions(MinecraftForge.EVENT_BUS);
        stopCallbacks.add(subscriptions::clear);
        ItemStackBatchRendererCache renderer = new ItemStackBatchRendererCache();
        subscriptions.register(ScreenEvent.class, event -> renderer.renderBatch(ingredients, event.drawn));

        IJeiRuntime runtime = text -> search.getSearchResults(text).stream()
                .map(element -> (ItemStack) element.getIngredient())
                .toList();
        stopCallbacks.add(() -> Internal.setRuntime(null));
        Internal.setRuntime(runtime);
        PluginCaller.callOnPlugins("Sending runtime", plugins, plugin -> plugin.onRuntimeAvailable(runtime));
        verifyClientRecipes(Minecraft.m_91087_());
        running = true;
    }

    private void verifyClientRecipes(Minecraft minecraft) {
        LOGGER.info("Verifying client recipes in {}", minecraft.f_91073_);
    }

    /**
     * Runs only the stop callbacks; JEI also tells each plugin the runtime is unavailable.
     */
    public void stop() {
        LOGGER.info("Stopping JEI");
        for (IStopCallback callback : stopCallbacks) {
            callback.onRuntimeStopped();
        }
        stopCallbacks.clear();
        running = false;
    }
}
