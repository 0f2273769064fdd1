// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    private Util() {}

    /** Host hook: the game clock in milliseconds (the host example drives it, 50 ms a tick). */
    public static volatile java.util.function.LongSupplier clock = () -> System.nanoTime() / 1_000_000L;

    public static long getMillis() { return clock.getAsLong(); }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }

    /**
     * Host side: the host runs ticks faster than real time, so between ticks it gives the background workers the
     * time the game would: waits until they hold no work, at most maxMillis (none when it is 0 or less).
     */
    public static void awaitBackground(long maxMillis) {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) BACKGROUND;
        long end = System.nanoTime() + maxMillis * 1_000_000L;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.nanoTime() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }
}
