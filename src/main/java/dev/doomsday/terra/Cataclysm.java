package dev.doomsday.terra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * One active cataclysm: its impact point, seed, scale and start time, plus shape helpers shared by
 * the concrete strikes. Shapes are pure functions of a block position and these fixed parameters.
 * <p>
 * A strike may have several {@link #stages() stages}, each with its own schedule given by
 * {@link #due(int, double, double)}.
 */
public abstract class Cataclysm {
    public final double x;
    public final double y;
    public final double z;
    public final long seed;
    public final float scale;
    public final long start;

    protected Cataclysm(double x, double y, double z, long seed, float scale, long start) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.seed = seed;
        this.scale = scale;
        this.start = start;
    }

    /**
     * Reads the keys written by save(); subclasses read their own extra keys after this.
     */
    protected Cataclysm(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"),
                t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    /** Stable identifier; saved as {@code "id"} and used to rebuild the strike on load. */
    public abstract String id();

    /** The farthest horizontal reach of the strike. */
    public abstract double reach();

    /** How many sequential stages this strike has. */
    public int stages() {
        return 1;
    }

    /**
     * Time after {@link #start} at which the column at horizontal offset {@code dx}/{@code dz} from the
     * impact becomes due in the given stage.
     *
     * @param stage stage within a multi-stage strike; a single-stage strike is always stage {@code 0}
     */
    public abstract double due(int stage, double dx, double dz);

    /**
     * Apply this strike's edits for the stages after {@code from} up to {@code to} to the chunk held by
     * {@code e}. Edits only; flushing is the caller's job.
     */
    public abstract void apply(ChunkEditor e, int from, int to);

    /** Whether any column of {@code c} is within reach. */
    public boolean covers(ChunkPos c) {
        // Clamping the impact into the chunk's block span gives the nearest point. The upper bound
        // is max + 1 because the last block reaches that far. An impact inside the chunk gives 0,
        // 0.
        double nx = Math.max(c.getMinBlockX(), Math.min(x, c.getMaxBlockX() + 1)) - x;
        double nz = Math.max(c.getMinBlockZ(), Math.min(z, c.getMaxBlockZ() + 1)) - z;
        // Comparing squared distances avoids a square root.
        return nx * nx + nz * nz <= reach() * reach();
    }

    /** Game time at which chunk {@code c} becomes due in the given stage, measured at its middle. */
    public long dueAt(int stage, ChunkPos c) {
        // Measured at the centre of the middle block. The ceil keeps the chunk from coming due
        // before that column does.
        return start + (long) Math.ceil(due(stage, c.getMiddleBlockX() + 0.5 - x, c.getMiddleBlockZ() + 0.5 - z));
    }

    public final CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", id());
        t.putDouble("x", x);
        t.putDouble("y", y);
        t.putDouble("z", z);
        t.putLong("seed", seed);
        t.putFloat("scale", scale);
        t.putLong("start", start);
        // Written after the common keys, so an extra key that reused one of those names would
        // overwrite it.
        saveExtra(t);
        return t;
    }

    protected void saveExtra(CompoundTag t) {}

    // ---- Shape helpers shared by the strikes ----

    protected static double len(double dx, double dz) {
        return Math.sqrt(dx * dx + dz * dz);
    }

    protected static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    protected static double smooth(double t) {
        t = clamp01(t);
        return t * t * (3 - 2 * t);
    }

    /** Hashed value noise over the world plane; {@code cell} is its size in blocks. */
    protected double vnoise(double bx, double bz, double cell, int salt) {
        double gx = bx / cell;
        double gz = bz / cell;
        // Uses floor rather than a cast, so negative coordinates fall into the cell below: -0.5
        // goes to -1, not 0.
        int x0 = (int) Math.floor(gx);
        int z0 = (int) Math.floor(gz);
        double fx = gx - x0;
        double fz = gz - z0;
        // This is the same curve as smooth() without the clamp, since fx and fz are already in [0,
        // 1).
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(x0, z0, salt);
        double b = hash(x0 + 1, z0, salt);
        double c = hash(x0, z0 + 1, salt);
        double d = hash(x0 + 1, z0 + 1, salt);
        // A bilinear blend of four hashes in [0, 1), so the result stays in that range.
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    protected double fbm(double bx, double bz, double cell, int salt) {
        // The finer layer uses its own salt so its lattice is unrelated to the coarse one. The
        // weights sum to 1.
        return vnoise(bx, bz, cell, salt) * 0.65 + vnoise(bx, bz, cell / 2.7, salt + 101) * 0.35;
    }

    /** Smallest signed angle from {@code b} to {@code a}, in {@code (-pi, pi]}. */
    protected static double angle(double a, double b) {
        // Wraps through sin and cos: a = 0.1 and b = 2π - 0.1 give 0.2, not about -6.08.
        return Math.atan2(Math.sin(a - b), Math.cos(a - b));
    }

    /** Deterministic hash of a column for this strike, scaled to [0, 1). */
    protected double hash(int bx, int bz, int salt) {
        return hash(seed, bx, bz, salt);
    }

    /** Deterministic hash of a column for any strike seed, scaled to [0, 1). */
    public static double hash(long seed, int bx, int bz, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + bx * 0xC2B2AE3D27D4EB4FL + bz * 0x165667B19E3779F9L
                + salt * 0x27D4EB2F165667C5L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The unsigned shift keeps the value non-negative before scaling.
        return (h >>> 11) * 1.1102230246251565E-16;
    }
}
