package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A storm that scours a disc of land. The centre is dished out into a bowl, ringed by a heaped eyewall of debris; beyond it the
 * ground is split into spiral bands by {@code band}: scoured troughs, heaped windrows and stripped ground between them.
 * Fulgurite pipes are scattered on a grid, more likely nearer the eye.
 */
public final class JovianStorm extends Cataclysm {
    /**
     * Identifier string returned by id().
     */
    public static final String ID = "jovian_storm";

    public static final int ARMS = 4;
    public static final int HOLD = 6000;
    /**
     * Spiral pitch: tan(17°) ≈ 0.306, so each e-fold of distance from the eye winds the spiral by
     * about 3.27 radians.
     */
    public static final double PITCH = Math.toRadians(17);

    public final double eye;
    public final double reach;
    public final double bowl;

    public JovianStorm(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1 the eye is 140 blocks across in radius, the storm reaches 720 and the bowl is
        // 28 deep.
        this.eye = 140 * scale;
        this.reach = 720 * scale;
        this.bowl = 28 * scale;
    }

    public JovianStorm(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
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
        // Zero at the centre, 20 at the eye's edge, then 1 more per 5 blocks. At eye 140, r = 640
        // gives 20 + 100 = 120. Both pieces meet at r = eye.
        double r = len(dx, dz);
        return r < eye ? 20.0 * (r / eye) : 20.0 + (r - eye) / 5.0;
    }

    /**
     * The spiral, as a 0–1 phase: the column's angle about the eye minus a logarithmic winding of its distance, scaled by the
     * number of arms and wrapped.
     */
    public static double band(double dx, double dz, double eye) {
        // Clamped to at least 1 so the logarithm below stays finite at the centre.
        double r = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        double theta = Math.atan2(dz, dx);
        // The winding: tight close in and opening out, set by the pitch.
        double wind = Math.log(Math.max(1.0, r) / eye) / Math.tan(PITCH);
        // One full turn adds ARMS = 4 to the phase, so the wrapped phase repeats four times round
        // the eye, one cycle per arm.
        double phase = (theta - wind) * ARMS / (2.0 * Math.PI);
        return phase - Math.floor(phase);
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                double r = len(dx, dz);
                // Noise roughens the edge of the disc.
                double ragged = r + (fbm(bx, bz, 46, 61) - 0.5) * 50 * scale;
                if (ragged >= reach) continue;

                fell(e, bx, bz);
                if (r < eye) {
                    scourBowl(e, bx, bz, r / eye);
                } else if (r < eye * 1.22) {
                    // The eyewall is a ring 0.22·eye wide; q runs 0 to 1 across it.
                    eyeWall(e, bx, bz, (r - eye) / (eye * 0.22));
                } else {
                    double k = Math.max(0, ragged - eye) / (reach - eye);
                    // Jitters the phase by up to ±0.04, then rewraps it into [0, 1).
                    double b = band(dx, dz, eye) + (vnoise(bx, bz, 18, 62) - 0.5) * 0.08;
                    b -= Math.floor(b);
                    // Low phase is a scoured trough, the middle of the phase a windrow, the rest stripped ground.
                    if (b < 0.34) {
                        scour(e, bx, bz, k, b / 0.34);
                    } else if (b > 0.44 && b < 0.66) {
                        windrow(e, bx, bz, k, (b - 0.44) / 0.22, dx, dz);
                    } else {
                        strip(e, bx, bz, k);
                    }
                }
                fulgurite(e, bx, bz, r);
            }
        }
        DoomBiomes.paintDisc(e, DoomBiomes.STORM_SCAR, x, z, reach);
    }

    /** Clears trees, plants and snow above the ground. */
    private void fell(ChunkEditor e, int bx, int bz) {
        int top = e.top(bx, bz);
        int ground = e.ground(bx, bz);
        for (int by = top; by > ground; by--) {
            var s = e.get(bx, by, bz);
            if (Materials.isTree(s) || Materials.isPlant(s) || s.is(Blocks.SNOW)) {
                e.set(bx, by, bz, ChunkEditor.AIR);
            }
        }
    }

    /** The eye: cleared down into a bowl, deepest at the centre, floored with scoured stone. */
    private void scourBowl(ChunkEditor e, int bx, int bz, double q) {
        int ground = e.ground(bx, bz);
        // (1 − q²) gives full bowl depth at the centre, 75% at half radius and nothing at the rim;
        // noise varies it ±10%.
        double depth = bowl * (1 - q * q) * (0.9 + 0.2 * vnoise(bx, bz, 20, 63));
        // Measured down from the lower of the ground and the storm's own y, so high ground is cut
        // below that level.
        int floor = (int) Math.round(Math.min(ground, y) - depth);
        e.clear(bx, bz, floor + 1, e.maxY);
        // Relines the three blocks from the floor down, leaving air and unbreakable blocks as they
        // are.
        for (int by = floor; by > floor - 3; by--) {
            var s = e.get(bx, by, bz);
            if (!s.isAir() && !Materials.isUnbreakable(s)) {
                e.set(bx, by, bz, by == floor && hash(bx, bz, 64) < 0.18 ? Blocks.SMOOTH_STONE.defaultBlockState() : scoured());
            }
        }
    }

    /** The wall around the eye: a ridge of heaped debris. */
    private void eyeWall(ChunkEditor e, int bx, int bz, double q) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        // The sine peaks mid-ring at 12·scale (±30% noise) and falls to 0 at both edges. The loop
        // only places whole blocks, so h below 1 adds nothing.
        double h = 12 * scale * Math.sin(Math.PI * Math.min(1.0, q)) * (0.7 + 0.6 * vnoise(bx, bz, 9, 65));
        for (int i = 1; i <= h; i++) e.set(bx, ground + i, bz, debris(bx, ground + i, bz));
    }

    /** A trough: dug out a few blocks, deepest in the middle of the band and nearer the eye, floored with scoured stone. */
    private void scour(ChunkEditor e, int bx, int bz, double k, double across) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        // Mid-band depth is 6 at k = 0 and 1 at the outer edge, ±20%. At the band edges the sine
        // drops to 0, so nothing is dug and only the ground block is re-floored.
        double depth = (1.0 + (1 - k) * 5.0) * Math.sin(Math.PI * across) * (0.8 + 0.4 * vnoise(bx, bz, 7, 66));
        int bottom = ground - (int) Math.round(depth);
        for (int by = ground; by > bottom; by--) {
            var s = e.get(bx, by, bz);
            // Water and unbreakable blocks are left standing in the trough.
            if (Materials.isUnbreakable(s) || Materials.isWater(s)) continue;
            e.set(bx, by, bz, ChunkEditor.AIR);
        }
        var under = e.get(bx, bottom, bz);
        if (Materials.isStone(under) || Materials.isSoil(under) || Materials.isSand(under)) {
            e.set(bx, bottom, bz, scoured());
        }
    }

    /** Between bands: stripped, not gouged — soil turns to coarse dirt and gravel. */
    private void strip(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        var s = e.get(bx, ground, bz);
        if (Materials.isSoil(s)) {
            // Gravel chance falls from 60% beside the eye to 30% at the edge; only soil is
            // changed.
            e.set(bx, ground, bz, hash(bx, bz, 67) < 0.3 + 0.3 * (1 - k)
                    ? Blocks.GRAVEL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState());
        }
    }

    /** A windrow: a ridge of heaped debris, sometimes topped by a thrown log. */
    private void windrow(ChunkEditor e, int bx, int bz, double k, double across, double dx, double dz) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        // The base 2 is not scaled. At scale 1 and k = 0 the crest is 9 blocks, ±30%.
        double h = (2 + (1 - k) * 7.0 * scale) * Math.sin(Math.PI * across) * (0.7 + 0.6 * vnoise(bx, bz, 11, 68));
        int top = ground + (int) Math.round(h);
        for (int by = ground + 1; by <= top; by++) e.set(bx, by, bz, debris(bx, by, bz));
        // A thrown log lies across the direction from the eye.
        if (hash(bx, bz, 69) < 0.06 * (1 - k * 0.6)) {
            // A column mostly north or south of the eye gets an X-axis log, so the log lies across
            // the radial direction.
            var axis = Math.abs(dz) > Math.abs(dx) ? Direction.Axis.X : Direction.Axis.Z;
            var log = (hash(bx, bz, 70) < 0.5 ? Blocks.OAK_LOG : Blocks.SPRUCE_LOG).defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, axis);
            e.set(bx, top + 1, bz, log);
        }
    }

    /** Fulgurite, on a grid rather than the noise: a cell may root a pipe, more likely nearer the eye. */
    private void fulgurite(ChunkEditor e, int bx, int bz, double r) {
        int cell = 26;
        int gx = Math.floorDiv(bx, cell);
        int gz = Math.floorDiv(bz, cell);
        // 55% of cells root a pipe near the centre, falling to none at reach.
        double odds = 0.55 * (1 - Math.min(1.0, r / reach));
        if (hash(gx, gz, 71) > odds) return;
        // The site sits 4 to 21 into its 26-block cell, so the 3×3 pipe never crosses a cell edge.
        // It depends only on the cell, so columns in different chunks agree on it.
        int sx = gx * cell + 4 + (int) (hash(gx, gz, 72) * (cell - 8));
        int sz = gz * cell + 4 + (int) (hash(gx, gz, 73) * (cell - 8));
        // Chebyshev distance: the pipe is a 3×3 square.
        int d = Math.max(Math.abs(bx - sx), Math.abs(bz - sz));
        if (d > 1) return;
        int ground = e.ground(bx, bz);
        // The centre of a pipe reaches deeper than its margin.
        int tube = d == 0 ? 4 + (int) (hash(gx, gz, 74) * 7) : 1;
        for (int i = 0; i < tube; i++) {
            var s = e.get(bx, ground - i, bz);
            if (!s.isAir() && !Materials.isUnbreakable(s) && !Materials.isWater(s)) {
                e.set(bx, ground - i, bz, DoomBlocks.FULGURITE.get().defaultBlockState());
            }
        }
    }

    private BlockState debris(int bx, int by, int bz) {
        // Mixing by into the hash varies the block up the heap. The shares are gravel 34%,
        // cobblestone 22%, coarse dirt 22%, dirt 14%, andesite 5% and mossy cobblestone 3%.
        double h = hash(bx * 31 + by, bz, 75);
        if (h < 0.34) return Blocks.GRAVEL.defaultBlockState();
        if (h < 0.56) return Blocks.COBBLESTONE.defaultBlockState();
        if (h < 0.78) return Blocks.COARSE_DIRT.defaultBlockState();
        if (h < 0.92) return Blocks.DIRT.defaultBlockState();
        if (h < 0.97) return Blocks.ANDESITE.defaultBlockState();
        return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
    }

    private static BlockState scoured() {
        return DoomBlocks.SCOURED_STONE.get().defaultBlockState();
    }
}
