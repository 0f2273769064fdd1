package dev.doomsday.client.fx;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Samples the terrain surface height on a coarse grid of cells.
 *
 * Each cell covers {@link #CELL} blocks on a side and reports the median ground height of
 * a few columns inside it. Cells re-sample every {@link #RESAMPLE_TICKS} ticks, within a
 * per-frame count and time budget, and the shown height eases toward the newest sample so
 * terrain changes do not pop. Lookups between cells are blended with cubic B-spline weights.
 */
public final class Surface {
    /**
     * Cell side in blocks. Cell (cx, cz) has its centre column at cx * 8 + 4, cz * 8 + 4.
     */
    private static final int CELL = 8;
    /** Ticks before a cell re-samples. */
    private static final int RESAMPLE_TICKS = 40;
    /** Time constant, in seconds, for a cell's shown height to ease toward its goal. */
    private static final float EASE_SECONDS = 0.7F;
    /** Hard cap on cells sampled in one frame. */
    private static final int BUDGET = 140;
    /** Wall-clock cap on sampling in one frame; the cost per sample varies. */
    private static final long BUDGET_NANOS = 500_000L;
    /** A solid run this tall is taken as the ground; anything shorter may be canopy or rubble. */
    private static final int THICK = 40;
    /** A gap narrower than this is not treated as open space below a solid run. */
    private static final int GAP = 8;

    private static final class Cell {
        float shown;
        float goal;
        boolean provisional = true;
        long sampledTick = Long.MIN_VALUE / 2;
        long easedNanos;
    }

    /**
     * Keyed by cell coordinates packed into a long. frame() empties it on a level change or past
     * 150,000 entries, and every cell then seeds afresh.
     */
    private static final Long2ObjectOpenHashMap<Cell> CELLS = new Long2ObjectOpenHashMap<>(65536);
    // Reused scratch position for block lookups.
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    private static Object levelRef;
    private static int budget = BUDGET;
    private static long frameNanos = System.nanoTime();
    private static long lastFrameNanos;
    private static float frameEase;
    private static long frameTick;
    private static long spentNanos;

    private Surface() {
    }

    public static void frame(ClientLevel level) {
        if (level != levelRef || CELLS.size() > 150_000) {
            CELLS.clear();
            levelRef = level;
        }
        budget = BUDGET;
        // Ease factor for cells that were last eased on the previous frame, computed once
        // from the real time between frames.
        lastFrameNanos = frameNanos;
        frameNanos = System.nanoTime();
        // The ease is exponential and independent of frame rate. At 60 fps the step is about 16.7
        // ms, so k is about 0.024, and after 0.7 s a cell has covered about 63% of its gap.
        frameEase = 1F - (float) Math.exp(-((frameNanos - lastFrameNanos) / 1_000_000_000F) / EASE_SECONDS);
        frameTick = level.getGameTime();
        spentNanos = 0L;
        // Cells may have eased, so the cached neighbourhood is stale.
        nearX = Integer.MIN_VALUE;
    }

    /**
     * Heights of the 4x4 cells around the last queried cell. They are gathered again only
     * when a query crosses into another cell or uses another reference height.
     */
    private static final float[] NEAR = new float[16];
    private static int nearX = Integer.MIN_VALUE, nearZ;
    private static double nearRef;

    /**
     * Surface height under (x, z), blended between cells with cubic B-spline weights so
     * the result is smooth in value and slope across cell edges. {@code ref} is used where
     * no ground can be read.
     */
    public static double at(double x, double z, double ref) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return ref;
        // The half-cell shift puts cell centres on whole grid coordinates: x = 36 gives gx = 4.0,
        // the centre of cell 4.
        double gx = x / CELL - 0.5, gz = z / CELL - 0.5;
        int ix = Mth.floor(gx), iz = Mth.floor(gz);
        double tx = gx - ix, tz = gz - iz;
        // ref is part of the key because column() falls back to it and bounds its scan with it, so
        // a new ref can change every neighbour.
        if (ix != nearX || iz != nearZ || ref != nearRef) {
            for (int j = 0; j < 4; j++)
                for (int i = 0; i < 4; i++) NEAR[j * 4 + i] = cell(level, ix - 1 + i, iz - 1 + j, ref);
            nearX = ix;
            nearZ = iz;
            nearRef = ref;
        }

        // The four weights sum to 1 for any t, so level ground comes out level.
        double h = 0;
        for (int j = 0; j < 4; j++) {
            double wz = weight(j, tz);
            for (int i = 0; i < 4; i++) h += weight(i, tx) * wz * NEAR[j * 4 + i];
        }
        // Keep the result within a band around the reference height.
        return Mth.clamp(h, ref - 16, ref + 160);
    }

    /** Whether the chunk under (x, z) is loaded. */
    public static boolean loaded(double x, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        // Shifting the floored block coordinate by 4 gives the chunk coordinate, for negative
        // positions too.
        return level != null && level.hasChunk(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
    }

    /**
     * Scale a path's alphas down where its points lie over unloaded chunks. The loaded
     * mask is blurred 1-2-1 along the path so the fade spreads over neighbouring points,
     * and a point over an unloaded chunk always ends up fully transparent.
     */
    public static void fadeUnloaded(double[] xz, float[] alphas, int n, boolean closed) {
        float[] ok = new float[n];
        for (int i = 0; i < n; i++) ok[i] = loaded(xz[i * 2], xz[i * 2 + 1]) ? 1 : 0;
        for (int i = 0; i < n; i++) {
            float prev = closed ? ok[(i - 1 + n) % n] : ok[Math.max(0, i - 1)];
            float next = closed ? ok[(i + 1) % n] : ok[Math.min(n - 1, i + 1)];
            float smooth = (prev + 2 * ok[i] + next) / 4;
            // Taking the minimum keeps an unloaded point at 0. A loaded point next to an unloaded
            // one keeps 0.75, as in the mask 1, 1, 0.
            alphas[i] *= Math.min(ok[i], smooth);
        }
    }

    /** Uniform cubic B-spline weights: continuous in value and slope across cell edges. */
    private static double weight(int i, double t) {
        // At t = 0 the weights are 1/6, 2/3, 1/6 and 0, so a cell centre gets a blend of its
        // neighbours rather than exactly its own height.
        double u = 1 - t;
        return switch (i) {
            case 0 -> u * u * u / 6;
            case 1 -> (3 * t * t * t - 6 * t * t + 4) / 6;
            case 2 -> (-3 * t * t * t + 3 * t * t + 3 * t + 1) / 6;
            default -> t * t * t / 6;
        };
    }

    private static float cell(ClientLevel level, int cx, int cz, double ref) {
        long key = ChunkPos.asLong(cx, cz);
        Cell c = CELLS.get(key);
        long tick = frameTick;
        if (c == null) {
            // Seed a new cell from its centre column so it does not ease up from zero.
            c = new Cell();
            CELLS.put(key, c);
            c.shown = c.goal = column(level, cx * CELL + CELL / 2, cz * CELL + CELL / 2, ref);
            // Marks the cell as eased this frame, so the seed is returned unchanged.
            c.easedNanos = frameNanos;
        }
        // Sampling stops for the frame once 140 cells or 0.5 ms are used. Skipped cells keep their
        // goal and are tried again on a later frame.
        if (tick - c.sampledTick >= RESAMPLE_TICKS && budget > 0 && spentNanos < BUDGET_NANOS) {
            budget--;
            long t0 = System.nanoTime();
            c.goal = sample(level, cx, cz, ref);
            spentNanos += System.nanoTime() - t0;
            c.sampledTick = tick;
            // The first full sample replaces the seed outright when it is far off.
            if (c.provisional && Math.abs(c.goal - c.shown) > CELL * 3F) c.shown = c.goal;
            c.provisional = false;
        }
        // A cell queried many times in one frame eases only once.
        if (c.easedNanos != frameNanos) {
            if (c.shown != c.goal) {
                // Cells eased on the previous frame share the frame's factor; others ease by
                // the time since they were last eased.
                float k = c.easedNanos == lastFrameNanos ? frameEase
                        : 1F - (float) Math.exp(-((frameNanos - c.easedNanos) / 1_000_000_000f) / EASE_SECONDS);
                // For example, a cell last eased 0.35 s ago gets k = 1 - e^-0.5, about 0.39.
                c.shown += (c.goal - c.shown) * k;
            }
            c.easedNanos = frameNanos;
        }
        return c.shown;
    }

    private static float sample(ClientLevel level, int cx, int cz, double ref) {
        // The sampled columns sit at offsets 1, 4 and 7 inside the cell, all within it.
        int x = cx * CELL + CELL / 2, z = cz * CELL + CELL / 2;
        // Median of the centre and four diagonal columns, so a single hole or spike
        // cannot drag the cell.
        float[] h = {column(level, x, z, ref),
                column(level, x - 3, z - 3, ref), column(level, x + 3, z - 3, ref),
                column(level, x - 3, z + 3, ref), column(level, x + 3, z + 3, ref)};
        Arrays.sort(h);
        // Middle of five sorted values.
        return h[2];
    }

    private static float column(ClientLevel level, int bx, int bz, double ref) {
        if (!level.hasChunk(bx >> 4, bz >> 4)) return (float) ref;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A heightmap at the bottom of the world means the column is empty, so the reference is
        // used instead.
        if (top <= level.getMinBuildHeight() + 1) return (float) ref;

        // The scan never goes more than 64 blocks below ref. y starts at the top block, one below
        // the heightmap value.
        int floor = Math.max(level.getMinBuildHeight() + 1, Mth.floor(ref) - 64), y = top - 1;
        // Each pass walks down a solid run, then the open gap below it. A thick run, a
        // narrow gap or reaching the floor makes the top of that run the ground; otherwise
        // the search continues at the next solid block below the gap.
        for (int pass = 0; pass < 4; pass++) {
            // A 5-block canopy over 10 open blocks over ground runs down to the ground on the
            // first pass, and the second pass returns the ground's top.
            int runTop = y;
            while (y > floor && runTop - y < THICK && solid(level, bx, y, bz)) y--;
            if (runTop - y >= THICK || y <= floor) return runTop + 1;
            int gapTop = y;
            while (y > floor && gapTop - y < GAP && !solid(level, bx, y, bz)) y--;
            if (gapTop - y < GAP || y <= floor) return runTop + 1;
            while (y > floor && !solid(level, bx, y, bz)) y--;
            if (y <= floor) return runTop + 1;
        }
        // After four passes, the top of the solid block found below the last gap is used.
        return y + 1;
    }

    /** Non-air blocks that block motion, and fluids, count as ground. */
    private static boolean solid(ClientLevel level, int x, int y, int z) {
        // Fluids count, so a fluid surface reads as ground.
        BlockState s = level.getBlockState(POS.set(x, y, z));
        return !s.isAir() && (s.blocksMotion() || !s.getFluidState().isEmpty());
    }
}
