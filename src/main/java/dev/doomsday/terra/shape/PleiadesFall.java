/*
 * Carves seven scaled craters around the impact point, joins them with trenches along fixed index
 * pairs, and heat-damages the ground outside each rim. The constructor turns the STARS table into
 * absolute crater centres and radii, and reach, covers, due and apply all read that array. For
 * each column of a chunk, apply gives a bowl to the first crater whose noisy distance falls inside
 * its radius. Failing that, the first crater within 1.2 radii gets a rim; otherwise trench
 * distance and crater heat pick a trench, a trench edge or a thermal blast. Biome discs are
 * painted only after every column has been edited.
 */
package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Blast;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pleiades Fall: seven craters laid out like the constellation, joined in a chain by
 * shallow trenches, with heat damage in a field around each crater.
 */
public final class PleiadesFall extends Cataclysm {

    public static final String ID = "pleiades_fall";

    /** Per crater: x offset, z offset and radius, each multiplied by the scale. */
    private static final double[][] STARS = {
        {-180.4, 82.0, 114.8},
        {-672.4, 147.6, 91.8},
        { 582.2, 73.8, 89.5},
        { 303.4,-254.2, 82.7},
        { 155.8, 287.0, 71.2},
        { 483.8,-377.2, 66.6},
        {-680.6, 41.0, 51.7}};
    /** Pairs of crater indices joined by a trench. */
    private static final int[][] LINKS = {{6, 1}, {1, 0}, {0, 4}, {4, 2}, {2, 5}, {5, 3}, {3, 0}};

    /**
     * Delay per crater index in due, so crater i starts i * STEP after crater 0.
     */
    public static final int STEP = 14;

    public final double[][] craters; // [x, z, radius]
    public final double trench;

    public PleiadesFall(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // Offsets and radii are scaled, and offsets are then shifted by the impact point; at scale
        // 1 and x = z = 0, crater 0 sits at (-180.4, 82.0) with radius 114.8.
        this.craters = new double[STARS.length][];
        for (int i = 0; i < STARS.length; i++) {
            craters[i] = new double[] {
                x + STARS[i][0] * scale, z + STARS[i][1] * scale, STARS[i][2] * scale};
        }
        // Half-width of every trench, in blocks; at scale 1 a column within 9 blocks of a link
        // line is trenched.
        this.trench = 9.0F * scale;
    }

    /**
     * Only the impact fields are read back; crater positions are recomputed from them, so they
     * follow any change to STARS.
     */
    public PleiadesFall(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"),
            t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }

    /**
     * Each crater's heat field ends at 2.8 radii, so its extent is centre distance plus that; at
     * scale 1 crater 1 adds 91.8 * 2.8 = 257.04.
     */
    @Override public double reach() {
        double best = 0;
        for (double[] c : craters) {
            best = Math.max(best, len(c[0] - x, c[1] - z) + c[2] * 2.8);
        }
        return best;
    }

    /**
     * Only the chunk's middle point is tested, so the 12-block clearance and the extra 16 on
     * trenches pad for columns up to about 10 blocks away from it.
     */
    @Override public boolean covers(ChunkPos c) {
        double px = c.getMiddleBlockX() + 0.5;
        double pz = c.getMiddleBlockZ() + 0.5;
        double clearance = 12.0;
        for (double[] cr : craters) {
            if (len(px - cr[0], pz - cr[1]) < cr[2] * 2.8 + clearance) {
                return true;
            }
        }
        for (int[] l : LINKS) {
            if (segment(px, pz, craters[l[0]], craters[l[1]])[0] < trench + 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the earliest arrival over all craters; a point 90 blocks from crater 0's centre is due
     * at 10 through crater 0 unless a later crater's STEP delay plus distance / 9 is smaller.
     */
    @Override public double due(int stage, double dx, double dz) {
        // Craters land one after another, STEP apart; each spreads outward from its centre.
        double px = x + dx;
        double pz = z + dz;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < craters.length; i++) {
            double d = len(px - craters[i][0], pz - craters[i][1]);
            best = Math.min(best, i * STEP + d / 9.0);
        }
        return best;
    }

    /** {distance to segment, position 0..1 from a to b} */
    private static double[] segment(double px, double pz, double[] a, double[] b) {
        // t is the projection clamped to 0..1, so past either end the distance is to the nearer
        // endpoint; a segment shorter than about 0.001 uses t = 0 to avoid dividing by near zero.
        // Example: a = (0,0), b = (10,0), p = (15,3) gives t = 1 and distance √34 ≈ 5.83.
        double vx = b[0] - a[0], vz = b[1] - a[1];
        double l2 = vx * vx + vz * vz;
        double t = l2 < 1e-6 ? 0 : Math.max(0, Math.min(1, ((px - a[0]) * vx + (pz - a[1]) * vz) / l2));
        double cx = a[0] + vx * t;
        double cz = a[1] + vz * t;
        return new double[] {Math.sqrt((px - cx) * (px - cx) + (pz - cz) * (pz - cz)), t};
    }

    @Override public void apply(ChunkEditor e, int from, int to) {
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double px = bx + 0.5;
                double pz = bz + 0.5;

                // First crater whose bowl or rim holds this column wins; outside them the
                // lowest heat from the surrounding fields applies (above 1 means no heat).
                double heat = 2.0;
                // -1 means no crater; lower indices win where craters overlap, and bowl beats rim
                // at the checks below.
                int inside = -1;
                double insideQ = 0;
                int onRim = -1;
                double rimK = 0;
                for (int i = 0; i < craters.length; i++) {
                    double[] c = craters[i];
                    // Each crater perturbs distance with its own noise seed (61 + i), so rims are
                    // ragged and differ per crater.
                    double d = len(px - c[0], pz - c[1])
                        + (fbm(bx, bz, 20, 61 + i) - 0.5) * 8.0 * scale;
                    if (d < c[2] && inside < 0) {
                        inside = i;
                        // Noise can push d below zero near the centre, so it is clamped and q runs
                        // from 0 at the centre toward 1 at the edge.
                        insideQ = Math.max(0, d) / c[2];
                    } else if (d < c[2] * 1.2 && onRim < 0) {
                        onRim = i;
                        // 0 at the crater edge, 1 at 1.2 radii.
                        rimK = (d - c[2]) / (c[2] * 0.2);
                    } else if (d < c[2] * 2.8) {
                        // 0 at 1.2 radii, 1 at 2.8 radii; with radius 100 and d = 200, heat is
                        // (200 - 120) / 160 = 0.5.
                        heat = Math.min(heat, (d - c[2] * 1.2) / (c[2] * 1.6));
                    }
                }

                if (inside >= 0) {
                    bowl(e, bx, bz, insideQ, craters[inside][2]);
                    continue;
                }
                if (onRim >= 0) {
                    rim(e, bx, bz, rimK, craters[onRim][2]);
                    continue;
                }

                // Trenches are only considered outside every bowl and rim, with a 4-block edge
                // band beyond each trench.
                double trenchD = Double.MAX_VALUE;
                for (int[] l : LINKS) {
                    trenchD = Math.min(trenchD, segment(px, pz, craters[l[0]], craters[l[1]])[0]);
                }
                if (trenchD < trench) {
                    trench(e, bx, bz, trenchD / trench);
                } else if (trenchD < trench + 4.0) {
                    edge(e, bx, bz);
                } else if (heat <= 1.0) {
                    Blast.column(e, bx, bz, heat, Blast.Heat.THERMAL, 0);
                }
            }
        }
        // The biome disc reaches 1.6 radii, narrower than the 2.8-radius heat field.
        for (double[] c : craters) {
            DoomBiomes.paintDisc(e, DoomBiomes.STARFALL, c[0], c[1], c[2] * 1.6);
        }
    }

    /** Impact crater: melt profile, slag floor, shard clusters where the star hit hardest. */
    private void bowl(ChunkEditor e, int bx, int bz, double q, double radius) {
        // Depth is 0.42 radii at the centre, falling to 0 at the edge; with radius 114.8, q = 0
        // gives 48.2 and q = 0.5 gives about 39.4.
        double d = radius * 0.42 * Math.pow(1.0 - q * q, 0.7);
        int floor = (int) Math.round(y - d);
        e.clear(bx, bz, floor + 1, e.maxY);
        // Replaces the three blocks from the floor down, leaving air and unbreakable blocks.
        for (int i = 0; i < 3; i++) {
            BlockState was = e.get(bx, floor - i, bz);
            if (was.isAir() || Materials.isUnbreakable(was)) {
                continue;
            }
            // The noise picks the surface material only on the top layer; lower layers are always
            // cooled slag.
            double n = vnoise(bx, bz, 6.0, 62);
            BlockState s = i == 0
                ? (q < 0.12 ? DoomBlocks.MOLTEN_SLAG.get().defaultBlockState()
                    : n < 0.3 ? Blocks.BLUE_ICE.defaultBlockState()
                    : n < 0.55 ? Blocks.CALCITE.defaultBlockState()
                    : DoomBlocks.COMPRESSED_STONE.get().defaultBlockState())
                : DoomBlocks.COOLED_SLAG.get().defaultBlockState();
            e.set(bx, floor - i, bz, s);
        }
        // Occasional upright star shard on a sturdy floor, more often near the centre.
        if (q < 0.6 && hash(bx, bz, 63) < 0.05 * (1.0 - q)
            && e.get(bx, floor, bz).isFaceSturdy(e.chunk, new BlockPos(bx, floor, bz), Direction.UP)) {
            e.set(bx, floor + 1, bz, DoomBlocks.STAR_SHARD.get().defaultBlockState()
                .setValue(AmethystClusterBlock.FACING, Direction.UP));
        }
    }

    /** The rim: ejecta berm, sometimes capped with calcite. */
    private void rim(ChunkEditor e, int bx, int bz, double k, double radius) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        // The sine hump peaks at k = 0.5; with radius 100 and noise factor 1, the berm there is 12
        // blocks high.
        int h = (int) Math.round(radius * 0.12 * Math.pow(Math.sin(Math.PI * Math.min(1, k)), 1.3)
            * (0.7 + 0.6 * vnoise(bx, bz, 8.0, 64)));
        for (int i = 1; i <= h; i++) {
            // The top block is calcite 30% of the time; ejecta gets 1 - k, which is 1 at the inner
            // edge.
            e.set(bx, ground + i, bz, i == h && e.random.nextFloat() < 0.3F
                ? Blocks.CALCITE.defaultBlockState()
                : Blast.ejecta(e, 1.0 - k));
        }
    }

    /** Trench between two craters: a shallow gash with a slag or compressed stone floor. */
    private void trench(ChunkEditor e, int bx, int bz, double k) {
        int ground = Blast.column(e, bx, bz, 0.05, Blast.Heat.THERMAL, 0);
        // At scale 1, k = 0 gives depth 8 and k = 0.8 gives round(7 * 0.6) + 1 = 5.
        int depth = (int) Math.round(7F * scale * Math.sqrt(1.0 - k * k)) + 1;
        e.clear(bx, bz, ground - depth + 1, e.maxY);
        int floor = ground - depth;
        BlockState s = e.get(bx, floor, bz);
        if (!s.isAir() && !Materials.isUnbreakable(s)) {
            // Slag lines the inner 45% of the width; shards appear only past half-width, with a 6%
            // chance.
            e.set(bx, floor, bz, k < 0.45
                ? DoomBlocks.MOLTEN_SLAG.get().defaultBlockState()
                : DoomBlocks.COMPRESSED_STONE.get().defaultBlockState());
            if (k > 0.5 && hash(bx, bz, 65) < 0.06) {
                e.set(bx, floor + 1, bz, DoomBlocks.STAR_SHARD.get().defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, Direction.UP));
            }
        }
    }

    /** Trench edge: the surface block turns to cooled slag. */
    private void edge(ChunkEditor e, int bx, int bz) {
        int ground = Blast.column(e, bx, bz, 0.1, Blast.Heat.THERMAL, 0);
        BlockState s = e.get(bx, ground, bz);
        // Fluids are left alone, so only solid surface blocks turn to slag.
        if (!s.isAir() && s.getFluidState().isEmpty() && !Materials.isUnbreakable(s)) {
            e.set(bx, ground, bz, DoomBlocks.COOLED_SLAG.get().defaultBlockState());
        }
    }
}
