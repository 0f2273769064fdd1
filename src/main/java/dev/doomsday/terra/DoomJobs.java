package dev.doomsday.terra;

import dev.doomsday.Doomsday;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved registry of terrain jobs. Per job, applied[chunk] = highest stage applied.
 *
 * "Complete" means every chunk in the shape's footprint reached the final stage.
 *
 * Each stage of each chunk is queued at its due time; a priority queue orders the entries by
 * that time.
 */
public final class DoomJobs extends SavedData {
    /**
     * Loading ignores the registry provider, and the data-fixer type is null.
     */
    private static final SavedData.Factory<DoomJobs> FACTORY = new SavedData.Factory<>(DoomJobs::new, (tag, registries) -> load(tag), null);
    private static final String NAME = "doomsday_jobs";

    private final List<Job> jobs = new ArrayList<>();

    public static DoomJobs of(ServerLevel level) {
        // This creates and registers empty data if none exists, so the store is saved from then
        // on.
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Peek variant: never creates the data as a side effect. */
    @Nullable
    public static DoomJobs ofIfPresent(ServerLevel level) {
        return level.getDataStorage().get(FACTORY, NAME);
    }

    /** Live view. Treat as read-only; mutate through add(). */
    public List<Job> jobs() { return jobs; }

    public void add(Job job) {
        jobs.add(job);
        setDirty();
    }

    /** A cataclysm being delivered: the shape plus its per-chunk progress. */
    public static final class Job {
        public final Cataclysm shape;
        /** chunk -> highest stage applied, defaultReturnValue(-1). The whole completion state. */
        private final Long2IntOpenHashMap applied = new Long2IntOpenHashMap();
        /**
         * Pending stage entries {dueTime, chunkPos, stage}, ordered by due time. Not saved;
         * rebuilt from applied on load.
         */
        final PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
        /** Due chunks that weren't loaded when reached; retried on a slow cadence. Not saved. */
        final LongOpenHashSet missed = new LongOpenHashSet();
        /**
         * Not saved; schedule() rederives both from applied.
         */
        private int covered, finished;
        // rolling stats window, reset every 200 chunks
        private int statChunks;
        private long statShape, statFinish, statWorst;

        public Job(Cataclysm shape) {
            this.shape = shape;
            // Must be set before schedule(), so unseen chunks read -1 and queue from stage 0.
            applied.defaultReturnValue(-1);
            schedule();
        }

        /** (Re)computes the footprint and the stage queue. Chunks already at the final stage count as finished. */
        private void schedule() {
            // The footprint radius in chunks, plus one for margin. For example, reach 40 gives
            // ceil(2.5)+1 = 4, a 9x9 chunk square.
            int r = (int) Math.ceil(shape.reach() / 16.0) + 1;
            // floor before >>4 keeps negative coordinates in the right chunk. For example, x=-0.5
            // gives -1, and -1>>4 gives chunk -1.
            int ccx = (int) Math.floor(shape.x) >> 4, ccz = (int) Math.floor(shape.z) >> 4;
            covered = 0;
            finished = 0;
            for (int cx = ccx - r; cx <= ccx + r; cx++) {
                for (int cz = ccz - r; cz <= ccz + r; cz++) {
                    ChunkPos c = new ChunkPos(cx, cz);
                    if (!shape.covers(c)) continue;
                    covered++;
                    int done = applied.get(c.toLong());
                    if (done >= shape.stages() - 1) {
                        finished++;
                        continue;
                    }
                    // Queues only the stages after the highest one applied, each at its own due
                    // time.
                    for (int s = done + 1; s < shape.stages(); s++) {
                        queue.add(new long[]{shape.dueAt(s, c), c.toLong(), s});
                    }
                }
            }
        }

        /**
         * Accumulates per-chunk timing of both phases and logs the averages every 200 chunks.
         */
        void stats(long shapeNs, long finishNs) {
            statChunks++;
            statShape += shapeNs;
            statFinish += finishNs;
            statWorst = Math.max(statWorst, shapeNs + finishNs);
            // The sums reset every 200 chunks, so dividing by 200 gives the window average.
            if (statChunks % 200 == 0) {
                Doomsday.LOGGER.info(
                        "[terra] {}: {} chunks done, {} of {} finished; avg program {} ms + finish {} ms, worst {} ms",
                        shape.id(), statChunks, finished, covered,
                        String.format("%.2f", statShape / 1e6 / 200),
                        String.format("%.2f", statFinish / 1e6 / 200),
                        String.format("%.1f", statWorst / 1e6));
                statShape = 0;
                statFinish = 0;
                statWorst = 0;
            }
        }

        public int applied(long chunk) { return applied.get(chunk); }

        void markApplied(long chunk, int stage) {
            int before = applied.get(chunk);
            applied.put(chunk, stage);
            // Counts the chunk only when it first crosses into the final stage, so reapplying
            // never double-counts.
            if (stage >= shape.stages() - 1 && before < shape.stages() - 1) finished++;
        }

        /** Highest stage already due by `now` at this chunk, or -1. */
        int latestDue(ChunkPos c, long now) {
            if (!shape.covers(c)) return -1;
            int best = -1;
            // Scans every stage and keeps the highest one already due.
            for (int s = 0; s < shape.stages(); s++) if (shape.dueAt(s, c) <= now) best = s;
            return best;
        }

        /**
         * A job whose footprint covers no chunks is complete from the start.
         */
        boolean complete() { return finished >= covered; }

        public int covered() { return covered; }
        public int finished() { return finished; }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Job job : jobs) {
            CompoundTag t = new CompoundTag();
            t.put("shape", job.shape.save());
            // Keys and values are filled in the same iteration, so index i pairs a chunk with its
            // stage.
            long[] keys = new long[job.applied.size()];
            int[] values = new int[keys.length];
            int i = 0;
            for (var e : job.applied.long2IntEntrySet()) {
                keys[i] = e.getLongKey();
                values[i] = e.getIntValue();
                i++;
            }
            t.putLongArray("chunks", keys);
            t.putIntArray("stages", values);
            list.add(t);
        }
        tag.put("jobs", list);
        return tag;
    }

    public static DoomJobs load(CompoundTag tag) {
        DoomJobs jobs = new DoomJobs();
        ListTag list = tag.getList("jobs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            Cataclysm shape = Cataclysms.load(t.getCompound("shape"));
            // A shape that cannot be loaded drops its job, and the job is gone from the next save.
            if (shape == null) continue;
            long[] keys = t.getLongArray("chunks");
            int[] values = t.getIntArray("stages");
            Job job = new Job(shape);
            // Pairs only up to the shorter array if the saved lengths differ.
            for (int k = 0; k < Math.min(keys.length, values.length); k++) job.applied.put(keys[k], values[k]);
            // Discards the entries the constructor queued from an empty applied map before
            // requeueing from the loaded progress.
            job.queue.clear();
            job.schedule(); // re-derive coverage + queue from applied[]
            jobs.jobs.add(job);
        }
        return jobs;
    }
}
