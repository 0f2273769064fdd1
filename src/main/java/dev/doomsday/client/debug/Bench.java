/*
 * Records client frame gaps and server tick durations in fixed-size buffers while a named phase is
 * active, then logs sorted statistics when the phase ends. listen() hooks the server tick events
 * once, and the caller must call frame() once per rendered frame. begin() closes any running phase
 * before starting the next one. The tick listener and end() share the phase and the tick count
 * under the TICKS lock.
 */
package dev.doomsday.client.debug;

import dev.doomsday.Doomsday;

import java.util.Arrays;
import java.util.Locale;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Captures client frame times and server tick durations while a phase is active, and logs a
 * summary when the phase ends.
 */
final class Bench {

    /**
     * Each buffer holds 262144 samples, and samples past that limit are dropped without notice.
     */
    private static final int CAP = 1 << 18;
    private static final long[] FRAMES = new long[CAP];
    private static final long[] TICKS = new long[CAP];
    private static int frames;
    private static volatile int ticks;
    private static long lastFrame, tickStart;
    private static String phase;
    private static boolean listening;

    private Bench() {}

    /** Idempotent: hook server tick timing once. */
    static void listen() {
        if (listening) {
            return;
        }
        listening = true;
        // HIGHEST..LOWEST brackets every other tick handler so the wall time spans the real work.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ServerTickEvent.Pre.class, e -> {
            tickStart = System.nanoTime();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ServerTickEvent.Post.class, e -> {
            if (phase != null) {
                synchronized (TICKS) {
                    // The phase is checked again under the lock because end() may clear it between
                    // the outer check and taking the lock.
                    if (phase != null && ticks < CAP) {
                        TICKS[ticks++] = System.nanoTime() - tickStart;
                    }
                }
            }
        });
    }

    /** Record the gap since the previous frame while a phase is active. */
    static void frame() {
        long now = System.nanoTime();
        // A zero lastFrame means no earlier timestamp exists, so the first call stores nothing.
        if (phase != null && lastFrame != 0 && frames < CAP) {
            FRAMES[frames++] = now - lastFrame;
        }
        // This updates even with no phase active, so the first frame of a new phase measures a
        // real gap.
        lastFrame = now;
    }

    static void begin(String name) {
        // Ending the old phase logs its summary and resets both counts, so every phase starts with
        // empty buffers.
        end();
        phase = name;
        Doomsday.LOGGER.info("[bench] begin {} {}", name, System.currentTimeMillis());
    }

    static void end() {
        if (phase == null) {
            return;
        }
        long[] f = Arrays.copyOf(FRAMES, frames);
        long[] t;
        String name;
        synchronized (TICKS) {
            t = Arrays.copyOf(TICKS, ticks);
            ticks = 0;
            name = phase;
            phase = null;
        }
        frames = 0;
        Arrays.sort(f);
        Arrays.sort(t);
        // Average fps is the frame count over total seconds, so 120 gaps summing 2e9 ns give 60
        // fps. The 1% low figure converts the 99th-percentile gap to fps.
        Doomsday.LOGGER.info(String.format(Locale.ROOT,
                "[bench] %-9s frames %5d  fps avg %6.1f  1%% low %6.1f  worst frame %6.1f ms  frames>50ms %3d | ticks %4d  mspt avg %5.1f  p95 %5.1f  max %6.1f  ticks>50ms %3d",
                name, f.length, f.length == 0 ? 0 : 1e9 * f.length / sum(f),
                f.length == 0 ? 0 : 1e9 / at(f, 0.99), ms(at(f, 1.0)), over(f, 50_000_000),
                t.length, t.length == 0 ? 0 : sum(t) / 1e6 / t.length, ms(at(t, 0.95)), ms(at(t, 1.0)),
                over(t, 50_000_000)));
        Doomsday.LOGGER.info("[bench] begin none {}", System.currentTimeMillis());
    }

    private static double sum(long[] s) {
        double t = 0;
        for (long v : s) {
            t += v;
        }
        return t;
    }

    private static long at(long[] s, double p) {
        // Nearest-rank lookup on sorted data: with 100 samples and p of 0.99, the index is
        // (int)(98.01 + 0.5), which is 98. A p of 1.0 returns the maximum.
        return s.length == 0 ? 0 : s[Math.min(s.length - 1, (int) (p * (s.length - 1) + 0.5))];
    }

    private static double ms(long ns) {
        return ns / 1e6;
    }

    /**
     * Only values strictly above the threshold are counted.
     */
    private static int over(long[] s, long ns) {
        int n = 0;
        for (long v : s) {
            if (v > ns) {
                n++;
            }
        }
        return n;
    }
}
