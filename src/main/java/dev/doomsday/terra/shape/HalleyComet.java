package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Sky;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A comet impact: an elliptical crater with a water and ice lake, a raised rim around it, and an
 * ejecta field of gravel, dirty ice and comet dust out to {@link #reach}, painted as the
 * comet_basin biome.
 *
 * <p>The crater is an ellipse stretched along the tail axis; the ejecta thins with distance from
 * it and is missing on the side behind the impact.
 */
public final class HalleyComet extends Cataclysm {

    public static final String ID = "halley_comet";

    /** Crater semi-axis along the tail direction. Plan blocks. */
    public final double along;

    /** Crater semi-axis across the tail. */
    public final double across;

    /** Depth of the crater centre. */
    public final double depth;

    /** Outer reach in plan of the ejecta field. */
    public final double reach;

    /** Tail axis in plan, opposite the sky azimuth for this seed. */
    public final double tx;
    public final double tz;

    public HalleyComet(double x, double y, double z, long seed, float scale, long startTick) {
        super(x, y, z, seed, scale, startTick);
        along = 215 * scale;
        across = 150 * scale;
        depth = 44 * scale;
        reach = 780 * scale;

        double az = Sky.azimuth(seed);
        // (tx, tz) is a unit vector, so frame() only rotates and shifts, and distances stay in
        // blocks.
        tx = -Math.cos(az);
        tz = -Math.sin(az);
    }

    public HalleyComet(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"),
                t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public double reach() {
        return reach;
    }

    @Override
    public double due(int stage, double dx, double dz) {
        return len(dx, dz) / 9.0;
    }

    /** Plan coordinates rotated so the tail axis is +u, with the origin moved 20 * scale along it. */
    private double[] frame(double dx, double dz) {
        // u runs along the tail and v across it. At scale 1, a column 20 blocks down the tail axis
        // from the impact gets u = 0.
        double u = dx * tx + dz * tz - 20 * scale;
        double v = -dx * tz + dz * tx;
        return new double[]{u, v};
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        int lake = (int) Math.round(y - 5 * scale);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                double r = len(dx, dz);
                // Columns at or past reach fall through every branch below, so this only skips
                // their work early.
                if (r >= reach + 30 * scale) continue;

                double[] f = frame(dx, dz);
                // Elliptical distance: below 1 is crater, 1 to 1.32 is rim, and beyond that is
                // ejecta. The noise moves the factor off 1 by (fbm - 0.5) * 0.12, e.g. fbm 0.75
                // gives 1.03, which roughens the crater edge.
                double rho = len(f[0] / along, f[1] / across)
                        * (1.0 + (fbm(bx, bz, 30, 101) - 0.5) * 0.12);

                if (rho < 1.0) {
                    crater(e, bx, bz, rho, lake);
                } else if (rho < 1.32) {
                    // Maps rho 1.0 to 1.32 onto k 0 to 1, from the inner edge to the outer edge.
                    rim(e, bx, bz, (rho - 1.0) / 0.32);
                } else if (r < reach) {
                    ejecta(e, bx, bz, rho, f[0], f[1], r);
                }
            }
        }

        DoomBiomes.paintDisc(e, DoomBiomes.COMET_BASIN, x, z, reach);
    }

    private void crater(ChunkEditor e, int bx, int bz, double rho, int lake) {
        int ground = e.ground(bx, bz);
        // Depth falls to zero at the edge. At rho 0.5 the profile is 0.75^0.8, about 0.79, or
        // about 35 of the 44 blocks at scale 1 before noise.
        double d = depth * Math.pow(1.0 - rho * rho, 0.8) * (0.9 + 0.2 * vnoise(bx, bz, 16, 102));
        // Measured from the lower of terrain and impact height, so a hill above y is cut down to
        // the same bowl instead of deepening it.
        int floor = (int) Math.round(Math.min(ground, y) - d);

        e.clear(bx, bz, floor + 1, e.maxY);
        for (int i = 0; i < 3; i++) {
            BlockState s = e.get(bx, floor - i, bz);
            // Lining stops at the first unbreakable block and leaves everything under it.
            if (Materials.isUnbreakable(s)) break;
            e.set(bx, floor - i, bz, i == 0 ? (hash(bx, bz, 103) < 0.25 ? dirtyIce() : cometDust())
                    : (i == 1 ? Blocks.MUD.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState()));
        }

        // Water fills from the floor up to the lake level. Where the floor is at or above that
        // level, the column stays dry.
        for (int by = floor + 1; by <= lake; by++) {
            e.set(bx, by, bz, Blocks.WATER.defaultBlockState());
        }
        // Floes form only where the water is at least three blocks deep, and they replace its top
        // block.
        if (lake > floor + 2 && vnoise(bx, bz, 9, 104) < 0.16) {
            e.set(bx, lake, bz, hash(bx, bz, 105) < 0.5 ? Blocks.PACKED_ICE.defaultBlockState() : dirtyIce());
        }
    }

    private void rim(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);

        // Tallest at the crater edge, falling with the square of k. At k 0.5 it is a quarter of 11
        // * scale before noise.
        double h = 11 * scale * (1 - k) * (1 - k) * (0.7 + 0.6 * vnoise(bx, bz, 8, 106));
        int top = ground + (int) Math.round(h);

        for (int by = ground + 1; by <= top; by++) {
            double t = hash(bx * 13 + by, bz, 107);
            e.set(bx, by, bz, t < 0.3 ? dirtyIce()
                    : t < 0.6 ? Blocks.COBBLESTONE.defaultBlockState()
                    : t < 0.85 ? Blocks.GRAVEL.defaultBlockState() : Blocks.STONE.defaultBlockState());
        }
        // With no rim blocks the dust replaces the ground block itself; otherwise it caps the
        // pile.
        e.set(bx, top + (top > ground ? 1 : 0), bz, cometDust());
    }

    private void ejecta(ChunkEditor e, int bx, int bz, double rho, double u, double v, double r) {
        double cos = u / Math.max(1, len(u, v));
        double forbidden = forbidden(u, v);

        // Thicker off to the sides of the axis, thinning with the cube of the elliptical distance.
        double sides = 0.55 + 0.65 * Math.abs(v) / Math.max(1, len(u, v));
        // Just outside the rim (rho 1.32) this gives 7 / 2.30, about 3 blocks times sides at scale
        // 1. At rho 2 it is under 1.
        double thick = 7 * scale * forbidden * sides / (rho * rho * rho);

        // Narrow radial rays on the +u side, fading toward the outer reach.
        double ray = 0;
        if (cos > 0.35) {
            double ang = Math.atan2(v, u);
            // |sin(23 * ang)| reaches zero every 180 / 23, about 7.8 degrees. Values under 0.08
            // make the thin rays, and the noise bends them.
            double rays = Math.abs(Math.sin(ang * 23 + vnoise(bx, bz, 60, 108) * 3));
            // Full strength until r reaches a tenth of reach, falling to 0.1 at reach.
            ray = rays < 0.08 ? (1.0 - rays / 0.08) * clamp01(1.1 - r / reach) : 0;
        }

        int ground = e.ground(bx, bz);

        // Strip plants where anything lands, and trees where the cover is thick.
        boolean covered = thick > 0.3 || ray > 0.2;
        if (covered) {
            for (int by = e.top(bx, bz); by > ground; by--) {
                if (Materials.isPlant(e.get(bx, by, bz)) || (Materials.isTree(e.get(bx, by, bz)) && thick > 1.5)) {
                    e.set(bx, by, bz, ChunkEditor.AIR);
                }
            }
        }

        int layers = (int) Math.round(Math.min(thick, 9) * (0.7 + 0.6 * vnoise(bx, bz, 7, 109)));
        for (int i = 1; i <= layers; i++) {
            BlockState s = e.get(bx, ground + i, bz);
            // Layers never overwrite a solid block other than cover standing above the ground.
            if (!s.isAir() && !Materials.isCover(s)) break;
            double t = hash(bx, ground + i, bz);
            e.set(bx, ground + i, bz, i == layers ? cometDust()
                    : t < 0.3 ? Blocks.GRAVEL.defaultBlockState()
                    : t < 0.55 ? dirtyIce() : Blocks.COBBLESTONE.defaultBlockState());
        }

        // Too thin for a layer: turn a soil, sand or grass surface into comet dust instead.
        if (layers == 0 && (thick > 0.3 || ray > 0.2)) {
            BlockState top = e.get(bx, ground, bz);
            if (Materials.isSoil(top) || Materials.isSand(top) || top.is(Blocks.GRASS_BLOCK)) {
                e.set(bx, ground, bz, cometDust());
            }
        }

        // Scattered dirty-ice boulders on top of the ejecta, at most one per 22-block cell.
        int cell = 22;
        int gx = Math.floorDiv(bx, cell);
        int gz = Math.floorDiv(bz, cell);
        // Every draw uses only the cell coordinates, so all columns of a cell, in any chunk, agree
        // on the same boulder. The chance is 0.5 / rho at the cell centre, e.g. 25% at rho 2.
        double[] g = frame(gx * cell + cell / 2.0 - x, gz * cell + cell / 2.0 - z);
        double grho = len(g[0] / along, g[1] / across);
        if (forbidden(g[0], g[1]) > 0.5 && hash(gx, gz, 110) < 0.5 / grho) {
            // The centre stays at least 4 blocks inside the cell edges.
            double cx = gx * cell + 4 + hash(gx, gz, 111) * (cell - 8);
            double cz = gz * cell + 4 + hash(gx, gz, 112) * (cell - 8);
            double br = (1.5 + hash(gx, gz, 113) * 2.5) * scale;
            double d = len(bx + 0.5 - cx, bz + 0.5 - cz);
            if (d < br) {
                // Height of a sphere of radius br over this column, so the boulder is a dome.
                int h = (int) Math.round(Math.sqrt(br * br - d * d));
                // Boulders sit on top of the ejecta layers.
                int base = ground + layers;
                for (int by = base + 1; by <= base + h; by++) {
                    e.set(bx, by, bz, dirtyIce());
                }
            }
        }
    }

    /** Ejecta fades out toward the -u side; "forbidden" is 0 there and 1 elsewhere. */
    private static double forbidden(double u, double v) {
        // Ramps linearly from 0 at cos -0.72 to 1 at cos -0.22, so the gap behind the impact has a
        // soft edge.
        return clamp01((u / Math.max(1, len(u, v)) + 0.72) / 0.5);
    }

    private static BlockState cometDust() {
        return DoomBlocks.COMET_DUST.get().defaultBlockState();
    }

    private static BlockState dirtyIce() {
        return DoomBlocks.DIRTY_ICE.get().defaultBlockState();
    }
}
