// Stands in for Minecraft's client and its render thread's task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.multiplayer.ClientLevel;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Thread renderThread = Thread.currentThread();
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public ClientLevel f_91073_;
    public Overlay overlay;
    public volatile String resourcePack = "default";

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public Overlay m_91265_() {
        return overlay;
    }

    /**
     * Only queues the task; unlike Minecraft's render thread, nothing here runs queued tasks.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
