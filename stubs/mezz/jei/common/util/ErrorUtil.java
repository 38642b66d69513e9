// Stands in for JEI's error checks.
package mezz.jei.common.util;

import net.minecraft.client.Minecraft;

public final class ErrorUtil {
    public static void assertMainThread() {
        if (Thread.currentThread() != Minecraft.m_91087_().renderThread) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
