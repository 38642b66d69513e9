// Stands in for JEI's holder of the runtime.
package mezz.jei.common;

import java.util.Optional;

import mezz.jei.api.runtime.IJeiRuntime;

import org.apache.logging.log4j.LogManager;

public final class Internal {
    private static volatile IJeiRuntime runtime;

    public static void setRuntime(IJeiRuntime jeiRuntime) {
        LogManager.getLogger("JEI").info(jeiRuntime == null ? "Runtime cleared" : "Runtime set");
        runtime = jeiRuntime;
    }

    public static Optional<IJeiRuntime> getOptionalJeiRuntime() {
        return Optional.ofNullable(runtime);
    }
}
