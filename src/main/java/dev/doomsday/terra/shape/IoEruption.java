package dev.doomsday.terra.shape;

import dev.doomsday.block.AshLayerBlock;
import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Blast;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A volcanic eruption: a shield cone with a summit caldera of lava, lava channels down its flanks,
 * and an ash fall with lava pools over the surrounding country, painted as the volcanic waste
 * biome.
 *
 * <p>The cone rises over {@link #stages()} stages, each raising the surface toward its final
 * height. The caldera and the channels are cut only on the last stage.
 */
public final class IoEruption extends Cataclysm {

    public static final String ID = "io_eruption";

    private static final int STAGES = 4;

    /** Final shield radius at base level. Plan blocks. */
    public final double base;

    /** Final vent height above base level. */
    public final double height;

    /** Caldera radius. */
    public final double crater;

    /** Outer reach of the ash fall. Wider than the shield. */
    public final double ashReach;

    /** Flank azimuths, roughly even around the compass with jitter. Each can carry a channel. */
    private final double[] channels;

    public IoEruption(double x, double y, double z, long seed, float scale, long startTick) {
        super(x, y, z, seed, scale, startTick);
        base = 260 * scale;
        height = 150 * scale;
        crater = 30 * scale;
        ashReach = 800 * scale;

        // Seeded from the stored seed, so the same channels come back when the event is rebuilt
        // from its tag.
        Random r = new Random(seed);
        channels = new double[6];
        for (int i = 0; i < channels.length; i++) {
            // One channel per 60 degrees plus up to 0.7 rad (about 40 degrees) of jitter, so
            // neighbours lie 20 to 100 degrees apart.
            channels[i] = i * Math.PI / 3.0 + r.nextDouble() * 0.7;
        }
    }

    public IoEruption(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"),
                t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public double reach() {
        return ashReach;
    }

    @Override
    public int stages() {
        return STAGES;
    }

    @Override
    public double due(int stage, double dx, double dz) {
        // Stages follow each other 40 apart; distance adds to the delay.
        return 20 + stage * 40 + len(dx, dz) / 15.0;
    }

    /**
     * The shield's surface height above base level at this column: a power-law falloff with a
     * little noise, kept 12 blocks below the top of the world.
     */
    private double cone(double r, int bx, int bz, int maxY) {
        if (r >= base) return 0;
        // Capped so the vent stays 12 blocks under maxY.
        double h = Math.min(height, maxY - 12 - y);
        double q = r / base;
        // At half the radius (1 - 0.5)^1.6 is about 0.33, roughly 50 of the 150 blocks at scale 1.
        return h * Math.pow(1.0 - q, 1.6) * (0.9 + 0.1 * fbm(bx, bz, 14, 41));
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        // Fraction of the final height reached by stage to: 0.25 for stage 0, 1.0 for stage 3.
        double f = (to + 1) / (double) STAGES;
        boolean last = to == STAGES - 1;

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                double r = len(dx, dz);

                if (r < base) {
                    // On the first pass, scorch the ground under the shield before building.
                    if (from < 0) Blast.column(e, bx, bz, 0.1, Blast.Heat.THERMAL, 0);
                    build(e, bx, bz, r, f);
                    if (last) {
                        if (r < crater) caldera(e, bx, bz, r);
                        else channel(e, bx, bz, dx, dz, r);
                    }
                } else if (from < 0 && r < ashReach) {
                    country(e, bx, bz, dx, dz, r);
                }
            }
        }

        if (from < 0) DoomBiomes.paintDisc(e, DoomBiomes.VOLCANIC_WASTE, x, z, ashReach);
    }

    private void build(ChunkEditor e, int bx, int bz, double r, double f) {
        int ground = e.ground(bx, bz);
        int target = (int) Math.round(y + cone(r, bx, bz, e.maxY) * f);
        // The cone only ever adds. Each stage fills from the current ground to its target and
        // never lowers a column.
        if (target <= ground) return;

        e.clear(bx, bz, ground + 1, e.maxY);

        double fullTop = y + height;
        for (int by = ground + 1; by <= target; by++) {
            // Rock chosen by relative height in the finished cone, banded by noise.
            double strata = (by - y) / Math.max(1.0, fullTop - y);
            // Noise slow in x and fast in y makes the bands run horizontally.
            double band = vnoise(bx * 0.3, by * 1.7, 4, 42);
            BlockState s;
            if (by == target && band < 0.35) s = DoomBlocks.ASH_BLOCK.get().defaultBlockState();
            else if (band > 0.92) s = Blocks.YELLOW_TERRACOTTA.defaultBlockState();   // sulfur
            else if (band < 0.06) s = Blocks.MAGMA_BLOCK.defaultBlockState();
            else if (strata < 0.3) s = band < 0.6 ? Blocks.BASALT.defaultBlockState() : Blocks.TUFF.defaultBlockState();
            else if (strata < 0.7) s = band < 0.55 ? Blocks.BLACKSTONE.defaultBlockState() : Blocks.BASALT.defaultBlockState();
            else s = band < 0.6 ? Blocks.BLACKSTONE.defaultBlockState() : DoomBlocks.COOLED_SLAG.get().defaultBlockState();
            e.set(bx, by, bz, s);
        }
    }

    private void caldera(ChunkEditor e, int bx, int bz, double r) {
        // The rim is read from the surface just built rather than predicted.
        int rimTop = e.top(bx, bz);
        // Deepest at the centre at 26 * scale + 4, shrinking to 4 at the caldera edge. At scale 1
        // and half the radius, 23.5 rounds to 24.
        int depth = (int) Math.round(26 * scale * (1.0 - (r / crater) * (r / crater)) + 4);
        int floor = rimTop - depth;

        e.clear(bx, bz, floor + 1, e.maxY);

        // At least two blocks of lava, otherwise 55% of the depth, e.g. 13 for depth 24.
        int lavaTo = floor + Math.max(2, (int) Math.round(depth * 0.55));
        // Starts two blocks below the floor so slag lies under the lava.
        for (int by = floor - 2; by <= lavaTo; by++) {
            e.set(bx, by, bz, by < floor ? DoomBlocks.MOLTEN_SLAG.get().defaultBlockState()
                    : Blocks.LAVA.defaultBlockState());
        }
    }

    private void channel(ChunkEditor e, int bx, int bz, double dx, double dz, double r) {
        // Channels stop short of the shield foot.
        if (r > base * 0.95) return;
        double phi = Math.atan2(dz, dx);

        for (double a : channels) {
            // The channel meanders as it runs outward and widens down the slope.
            double wander = a + 0.22 * Math.sin(r / (17 * scale) + a * 3) + 0.08 * Math.sin(r / (5 * scale) + a);
            // Angle off the channel times r, taken as an arc length in blocks.
            double lateral = Math.abs(angle(phi, wander)) * r;
            // 1.5 * scale at the vent, widening to 5 * scale at the foot.
            double width = (1.5 + 3.5 * (r / base)) * scale;
            if (lateral < width) {
                int top = e.top(bx, bz);
                // Centreline cut two blocks deep, the edges one
                int cut = lateral < width * 0.5 ? 2 : 1;
                for (int i = 0; i < cut; i++) e.set(bx, top - i, bz, Blocks.LAVA.defaultBlockState());
                // Molten slag under the channel
                if (!Materials.isUnbreakable(e.get(bx, top - cut, bz))) {
                    e.set(bx, top - cut, bz, DoomBlocks.MOLTEN_SLAG.get().defaultBlockState());
                }
                // The first channel that claims a column wins, so each column is cut at most once.
                return;
            }

            // Just beyond the bank: a strip of molten slag on the surface.
            if (lateral < width + 2) {
                int top = e.top(bx, bz);
                e.set(bx, top, bz, DoomBlocks.MOLTEN_SLAG.get().defaultBlockState());
                return;
            }
        }
    }

    private void country(ChunkEditor e, int bx, int bz, double dx, double dz, double r) {
        // 0 at the shield foot, 1 at the edge of the ash fall.
        double k = (r - base) / (ashReach - base);

        // Scorch the column and take its surface height.
        int ground = Blast.column(e, bx, bz, k * 0.8, Blast.Heat.THERMAL, 0);

        // Lava pools just past the foot of the shield, one on the line of each channel.
        if (k < 0.18) {
            double phi = Math.atan2(dz, dx);
            for (double a : channels) {
                // Each pool is centred at 1.08 * base on its channel's azimuth. Weighting the
                // radial term by 1.4 makes the pool narrower radially than across.
                double lake = len(Math.abs(angle(phi, a)) * r, (r - base * 1.08) * 1.4);
                // Size is fixed per channel by its azimuth.
                double size = (14 + 10 * hash((int) (a * 100), 0, 43)) * scale;
                if (lake < size * (0.8 + 0.3 * vnoise(bx, bz, 6, 44))) {
                    e.clear(bx, bz, ground + 1, e.maxY);
                    e.set(bx, ground, bz, Blocks.LAVA.defaultBlockState());
                    if (!Materials.isUnbreakable(e.get(bx, ground - 1, bz))) {
                        e.set(bx, ground - 1, bz, DoomBlocks.MOLTEN_SLAG.get().defaultBlockState());
                    }
                    return;
                }
            }
        }

        // Ash layers on sturdy dry ground, sparser and thinner with distance.
        int top = e.top(bx, bz);
        BlockState under = e.get(bx, top, bz);
        // Ash needs room above and a solid, dry top with a sturdy upper face.
        if (top + 1 < e.maxY && !under.isAir() && under.getFluidState().isEmpty()
                && under.isFaceSturdy(e.chunk, new BlockPos(bx, top, bz), Direction.UP)
                && vnoise(bx, bz, 4, 45) < 0.9 - k * 0.6) {
            // 1 to 5 layers near the foot, down to exactly 1 at the edge.
            int layers = 1 + (int) Math.round((1.0 - k) * 4 * vnoise(bx, bz, 3, 46));
            e.set(bx, top + 1, bz, DoomBlocks.VOLCANIC_ASH.get().defaultBlockState()
                    .setValue(AshLayerBlock.LAYERS, Math.min(8, layers)));
        }
    }
}
