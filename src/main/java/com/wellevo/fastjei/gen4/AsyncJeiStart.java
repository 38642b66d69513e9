package com.wellevo.fastjei.gen4;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs JEI's startup on a background worker thread. Steps that must run on the render thread go
 * through {@link #onRenderThread}, which runs them there while the worker waits.
 */
public final class AsyncJeiStart {

    private static final Logger LOGGER = LogManager.getLogger("FastJEI");

    /**
     * True only on the worker thread. Mixins use it to tell the background start apart from the
     * main thread.
     */
    private static final ThreadLocal<Boolean> IN_WORKER = ThreadLocal.withInitial(() -> false);

    private static volatile Thread worker;
    /**
     * Volatile because the main thread sets these in cancelAndWait and launch while the worker
     * reads them.
     */
    private static volatile boolean cancelled;

    /**
     * Set while the main thread runs the start synchronously after a background start failed, so
     * {@code JeiStarterMixin} lets it through instead of launching it in the background again.
     */
    private static boolean syncFallback;

    private AsyncJeiStart() {
    }

    /** Unwinds the worker when the start is cancelled. */
    public static final class Abort extends Error {
        private Abort() {
            // Without a stack trace or suppression, throwing is cheap. As an Error, it passes
            // through plugin code that catches RuntimeException.
            super("JEI start cancelled", null, false, false);
        }
    }

    public static boolean inWorker() {
        return IN_WORKER.get();
    }

    public static boolean syncFallback() {
        return syncFallback;
    }

    /**
     * Starts JEI on a worker thread, returning immediately.
     *
     * <p>If the start is cancelled, {@code abandon} runs. If it fails, {@code abandon} runs and,
     * unless cancelled, the start is queued on the main thread, where it runs if the start is
     * still not cancelled and {@code running} reports JEI as not running.
     */
    public static void launch(final Runnable start, final Runnable abandon, final BooleanSupplier running) {
        // Only one worker at a time. The old one is joined before the flag is reset; otherwise the
        // reset could un-cancel a worker still running.
        cancelAndWait();
        cancelled = false;
        final long begin = System.nanoTime();
        final Thread thread = new Thread(() -> {
            IN_WORKER.set(true);
            try {
                start.run();
                LOGGER.info("[FastJEI] JEI started in the background in {} ms", (System.nanoTime() - begin) / 1_000_000);
            } catch (final Abort e) {
                abandon.run();
                LOGGER.info("[FastJEI] Background JEI start cancelled");
            } catch (final Throwable t) {
                LOGGER.error("[FastJEI] Background JEI start failed, starting it on the main thread instead", t);
                // Runs before the start is queued again, so stop callbacks from the failed attempt
                // are cleared before the fresh start registers new ones.
                abandon.run();
                if (cancelled) {
                    return;
                }
                final Thread self = Thread.currentThread();
                Minecraft.m_91087_().execute(() -> {
                    // Checked again on the main thread, because a cancel, a new launch or another
                    // successful start can happen between queueing and running.
                    if (cancelled || worker != self || running.getAsBoolean()) {
                        return;
                    }
                    syncFallback = true;
                    try {
                        start.run();
                    } finally {
                        syncFallback = false;
                    }
                });
            } finally {
                IN_WORKER.remove();
            }
        }, "FastJEI start");
        // Daemon, so an unfinished start never keeps the JVM alive at exit.
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    /**
     * Marks the current start as cancelled and waits for the worker to finish. Does nothing when
     * there is no worker or when called from the worker itself.
     */
    public static void cancelAndWait() {
        final Thread thread = worker;
        // A worker that joined itself would wait forever.
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        cancelled = true;
        boolean interrupted = false;
        // Joining again after an interrupt guarantees the worker has ended. The interrupt is
        // restored afterwards.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (final InterruptedException e) {
                interrupted = true;
            }
        }
        worker = null;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs {@code task} on the render thread while the current worker blocks; direct elsewhere.
     *
     * @throws Abort when the start is cancelled while waiting
     */
    public static void onRenderThread(final Runnable task) {
        if (!inWorker()) {
            task.run();
            return;
        }
        // Fails fast rather than queueing a task for a start that is already cancelled.
        if (cancelled) {
            throw new Abort();
        }
        final FutureTask<Void> future = new FutureTask<>(task, null);
        Minecraft.m_91087_().execute(future);
        while (true) {
            try {
                // Polling every 50 ms means a cancel is noticed within about 50 ms. cancel(false)
                // succeeds only for a task that has not begun; a task already running is awaited
                // to completion.
                future.get(50, TimeUnit.MILLISECONDS);
                return;
            } catch (final TimeoutException e) {
                // Re-check for cancellation so the worker does not keep waiting on a task that
                // has not started yet.
                if (cancelled && future.cancel(false)) {
                    throw new Abort();
                }
            } catch (final ExecutionException e) {
                // Rethrows the task's own exception so the worker sees it unchanged. Only checked
                // causes get wrapped.
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            } catch (final InterruptedException e) {
                // An interrupt or a cancel from elsewhere unwinds the worker like a cancelled
                // start.
                throw new Abort();
            } catch (final CancellationException e) {
                throw new Abort();
            }
        }
    }
}
