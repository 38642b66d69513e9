// Stands in for JEI's plugin caller.
package mezz.jei.library.load;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;

import org.apache.logging.log4j.LogManager;

public final class PluginCaller {
    /**
     * Plugin exceptions propagate here; JEI catches each plugin's.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> func) {
        LogManager.getLogger("JEI").info("{}...", title);
        for (IModPlugin plugin : plugins) {
            func.accept(plugin);
        }
    }
}
