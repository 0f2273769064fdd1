/*
 * Terraforming work is spread across server ticks. The Pre handler records when each tick starts,
 * and the Post handler turns that into one shared deadline. For each level with jobs, it then does
 * three passes in order: check chunks that loaded since the last pass, retry missed chunks every
 * tenth tick, and drain each job's due queue entries. A chunk that is not loaded when its stage
 * falls due goes into the job's missed set. LOADED is filled by chunk load events, emptied for
 * levels without jobs, and cleared when the server stops.
 */
package dev.doomsday.terra;

import dev.doomsday.DoomConfig;
import dev.doomsday.Doomsday;
import dev.doomsday.gear.Relics;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Applies the stages of submitted cataclysms to chunks as they fall due.
 *
 * <p>Each server tick it works through newly loaded chunks, retries chunks
 * that were missed because they were not loaded, and drains each job's queue
 * of due stages, all within a per-tick time budget. Finished jobs are removed.
 */
@SuppressWarnings("unused")
@EventBusSubscriber(modid = "doomsday")
public final class Terraformer {
    private Terraformer() {
    }

    /**
     * Per dimension, the packed positions of chunks loaded since they were last consumed. The
     * linked set collapses duplicate loads and lets removeFirstLong take the oldest position
     * first.
     */
    private static final Map<ResourceKey<Level>, LongLinkedOpenHashSet> LOADED = new HashMap<>();

    private static final long TICK_TARGET_NANOS = 40_000_000L;
    private static final long FLOOR_NANOS = 3_000_000L;
    /**
     * Written by onServerTickStart and read by budgetNanos, so the budget reflects how much of the
     * current tick has already passed.
     */
    private static long tickStarted = System.nanoTime();

    /** Registers a cataclysm for terraforming, if terrain changes are enabled. */
    public static void submit(ServerLevel level, Cataclysm shape) {
        if (!DoomConfig.TERRAIN.get()) return;
        DoomJobs.of(level).add(new DoomJobs.Job(shape));
        Doomsday.LOGGER.info("[terra] {} at {} {} {} reaching {} blocks",
            shape.id(), (int) shape.x, (int) shape.y, (int) shape.z, (int) shape.reach());
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level
            && event.getChunk() instanceof LevelChunk chunk) {
            LOADED.computeIfAbsent(level.dimension(), k -> new LongLinkedOpenHashSet())
                .add(chunk.getPos().toLong());
        }
    }

    @SubscribeEvent
    public static void onServerTickStart(ServerTickEvent.Pre event) {
        tickStarted = System.nanoTime();
    }

    /**
     * Time this tick's jobs may spend: the configured budget, cut to what is left
     * of the tick target, but never below the smaller of the floor and the
     * configured budget.
     */
    static long budgetNanos(long now) {
        long configured = (long) DoomConfig.TICK_BUDGET_MS.get() * 1_000_000L;
        long left = TICK_TARGET_NANOS - (now - tickStarted);
        // Example with a configured 10 ms: after 35 ms elapsed, left is 5 ms and the result is
        // max(3, 5) = 5 ms. After 45 ms, left is -5 ms and the result is the 3 ms floor. With a
        // configured 2 ms, the result is always 2 ms.
        return Math.max(Math.min(FLOOR_NANOS, configured), Math.min(configured, left));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long began = System.nanoTime();
        // A single deadline covers all levels, so levels visited first can use up the whole
        // budget.
        long deadline = began + budgetNanos(began);
        for (ServerLevel level : event.getServer().getAllLevels()) {
            DoomJobs store = DoomJobs.ofIfPresent(level);
            LongLinkedOpenHashSet loaded = LOADED.get(level.dimension());
            if (store == null || store.jobs().isEmpty()) {
                // Positions are dropped while a level has no jobs, so the set cannot grow while
                // idle.
                if (loaded != null) loaded.clear();
                continue;
            }
            run(level, store, loaded, deadline);
        }
    }

    private static void run(ServerLevel level, DoomJobs store, @Nullable LongLinkedOpenHashSet loaded, long deadline) {
        // Game time, not wall time, decides which stages and queue entries are due.
        long now = level.getGameTime();
        List<DoomJobs.Job> jobs = store.jobs();

        if (loaded != null) {
            while (!loaded.isEmpty() && System.nanoTime() < deadline) {
                // The position is removed before it is checked, so positions left over when the
                // deadline passes are handled on a later tick.
                long pos = loaded.removeFirstLong();
                // getChunkNow yields null if the chunk has unloaded again since the event; that
                // case falls into the missed set.
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                for (DoomJobs.Job job : jobs) {
                    int due = job.latestDue(new ChunkPos(pos), now);
                    // Comparing against the applied stage makes repeated loads of the same chunk
                    // harmless.
                    if (due > job.applied(pos)) {
                        if (chunk != null) apply(level, store, job, chunk, due);
                        else job.missed.add(pos);
                    }
                }
            }
        }

        // Every tenth tick, retry missed chunks that have since loaded.
        if (now % 10 == 3) {
            for (DoomJobs.Job job : jobs) {
                LongIterator it = job.missed.iterator();
                while (it.hasNext() && System.nanoTime() < deadline) {
                    long pos = it.nextLong();
                    LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                    if (chunk == null) continue;
                    // Removal goes through the iterator so iteration stays valid; chunks that are
                    // still unloaded stay in the missed set for the next retry.
                    it.remove();
                    int due = job.latestDue(chunk.getPos(), now);
                    if (due > job.applied(pos)) apply(level, store, job, chunk, due);
                }
            }
        }

        // Queue entries are {due time, chunk pos, stage}.
        for (DoomJobs.Job job : jobs) {
            while (System.nanoTime() < deadline) {
                long[] next = job.queue.peek();
                // Draining stops at the first head entry that is not yet due; later entries wait
                // for a later tick.
                if (next == null || next[0] > now) break;
                job.queue.poll();
                long pos = next[1];
                int stage = (int) next[2];
                // Entries are skipped when the chunk already reached this stage through the load
                // or retry paths.
                if (stage <= job.applied(pos)) continue;
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                if (chunk != null) apply(level, store, job, chunk, stage);
                else job.missed.add(pos);
            }
        }

        Iterator<DoomJobs.Job> it = jobs.iterator();
        while (it.hasNext()) {
            DoomJobs.Job job = it.next();
            if (job.complete()) {
                it.remove();
                store.setDirty();
                Doomsday.LOGGER.info("[terra] {} complete", job.shape.id());
            }
        }
    }

    private static void apply(ServerLevel level, DoomJobs store, DoomJobs.Job job, LevelChunk chunk, int toStage) {
        long pos = chunk.getPos().toLong();
        int from = job.applied(pos);
        long t0 = System.nanoTime();
        ChunkEditor e = new ChunkEditor(level, chunk, job.shape.seed);
        try {
            // Every stage after from, up to toStage, is applied in one pass. Relics are seeded
            // only on the pass that first reaches the last stage: with 5 stages, a pass from 2 to
            // 4 seeds, and a pass from 4 does not.
            job.shape.apply(e, from, toStage);
            int last = job.shape.stages() - 1;
            if (toStage >= last && from < last) Relics.seed(e, job.shape);
        } catch (RuntimeException ex) {
            // A failure is logged; the chunk is still finished and marked applied.
            Doomsday.LOGGER.error("[terra] {} failed in chunk {}", job.shape.id(), chunk.getPos(), ex);
        }
        long t1 = System.nanoTime();
        // finish still runs after a caught failure, and markApplied follows, so a failed chunk is
        // not retried.
        e.finish();
        long t2 = System.nanoTime();
        job.markApplied(pos, toStage);
        store.setDirty();
        // Stage time and finish time are reported separately.
        job.stats(t1 - t0, t2 - t1);
    }

    public static int pending(ServerLevel level) {
        DoomJobs store = DoomJobs.ofIfPresent(level);
        if (store == null) return 0;
        int n = 0;
        // Only queued entries are counted; chunks waiting in a job's missed set are not.
        for (DoomJobs.Job job : store.jobs()) n += job.queue.size();
        return n;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static map would otherwise carry chunk positions over into the next server started
        // in the same process.
        LOADED.clear();
    }
}
