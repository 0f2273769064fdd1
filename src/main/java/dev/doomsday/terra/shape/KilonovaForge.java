/*
 * Reshapes one chunk's columns inside a disc of radius reach around the impact point, with the
 * disc edge made ragged by noise. Columns inside the crater radius are dug into a slag-lined bowl
 * with a central lava pool, and columns outside it are scorched and spattered. Every column in the
 * disc then gets gold veins in the rock below, before the biome is painted over the disc. A
 * normalised distance k, from 0 at the centre towards 1 at the edge, sets how strong each effect
 * is.
 */
package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A crater lined with slag and gold, with a lava pool at its centre, surrounded by a disc of scorched, slag-spattered ground
 * and crossed by gold-bearing veins.
 */
public final class KilonovaForge extends Cataclysm {
    public static final String ID = "kilonova_forge";

    public final double crater;
    public final double depth;
    public final double reach;

    public KilonovaForge(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        this.crater = 110 * scale;
        this.depth = 34 * scale;
        this.reach = 700 * scale;
    }

    public KilonovaForge(CompoundTag t) {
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
        // Arrival grows linearly with distance: the centre is due at 0 and a column 120 blocks out
        // at 20.
        return len(dx, dz) / 6.0;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double r = len(bx + 0.5 - x, bz + 0.5 - z);
            // Only the cut-off and k use the noisy distance; the crater test uses the true r, so
            // the crater stays round while the outer edge is ragged.
            double ragged = r + (fbm(bx, bz, 44, 141) - 0.5) * 44 * scale;
            if (ragged >= reach) continue;
            // The value is clamped at zero, and ragged stays below reach, so k lies in [0, 1); for
            // example, with reach 700 a ragged distance of 350 gives k 0.5.
            double k = Math.max(0, ragged) / reach;

            if (r < crater) bowl(e, bx, bz, r / crater);
            else spatter(e, bx, bz, k);
            vein(e, bx, bz, k);
        }
        DoomBiomes.paintDisc(e, DoomBiomes.TRANSMUTED_LAND, x, z, reach);
    }

    private void bowl(ChunkEditor e, int bx, int bz, double q) {
        int ground = e.ground(bx, bz);
        // The depth is full at the centre and zero at the rim, with ±10% noise; for example, with
        // depth 34 and q 0.5 this is 34·0.75^0.7 ≈ 27.8.
        double d = depth * Math.pow(1 - q * q, 0.7) * (0.9 + 0.2 * vnoise(bx, bz, 14, 142));
        int floor = (int) Math.round(Math.min(ground, y) - d);
        e.clear(bx, bz, floor + 1, e.maxY);
        for (int i = 0; i < 3; i++) {
            BlockState s = e.get(bx, floor - i, bz);
            // Stopping at unbreakable blocks keeps the lining off bedrock. Otherwise each of the
            // three layers is raw gold 6% of the time, gold 4%, and slag the rest.
            if (Materials.isUnbreakable(s)) break;
            double h = hash(bx, floor - i, bz);
            e.set(bx, floor - i, bz, h < 0.06 ? Blocks.RAW_GOLD_BLOCK.defaultBlockState()
                    : h < 0.10 ? Blocks.GOLD_BLOCK.defaultBlockState() : slag());
        }
        // The centre holds a lava pool over a gold block; just outside it the floor is gold.
        if (q < 0.24) {
            // The pool is 7 deep at q 0 and falls to 3 at q 0.24; q 0.12 gives 5. It overwrites
            // the lining from the floor down.
            int pool = (int) Math.round(3 + 4 * (1 - q / 0.24));
            for (int i = 0; i < pool; i++) e.set(bx, floor - i, bz, Blocks.LAVA.defaultBlockState());
            e.set(bx, floor - pool, bz, Blocks.GOLD_BLOCK.defaultBlockState());
        } else if (q < 0.30) {
            e.set(bx, floor, bz, Blocks.GOLD_BLOCK.defaultBlockState());
        }
    }

    private void spatter(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        for (int by = e.top(bx, bz); by > ground; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isPlant(s) || s.is(BlockTags.LEAVES) || s.is(Blocks.SNOW)) {
                e.set(bx, by, bz, ChunkEditor.AIR);
            } else if (s.is(BlockTags.LOGS) && hash(bx, by, bz) < 0.5 * (1 - k)) {
                e.set(bx, by, bz, Blocks.BASALT.defaultBlockState());
            }
        }
        BlockState g = e.get(bx, ground, bz);
        double h = hash(bx, bz, 143);
        // The slag odds are 0.26 at the centre and fall to 0.04 at the edge.
        double wet = 0.22 * (1 - k) + 0.04;
        if (h < 0.003 * (1 - k)) e.set(bx, ground, bz, Blocks.GOLD_BLOCK.defaultBlockState()); // rare, and near
        else if (h < wet) e.set(bx, ground, bz, slag());
        else if (g.is(Blocks.GRASS_BLOCK) || g.is(Blocks.PODZOL) || g.is(Blocks.MYCELIUM)) {
            // Vegetated soil is burnt bare; water may turn to magma instead.
            e.set(bx, ground, bz, k < 0.5 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT.defaultBlockState());
        } else if (Materials.isWater(g) && h < wet * 3) e.set(bx, ground, bz, Blocks.MAGMA_BLOCK.defaultBlockState());
    }

    /** Gold veins in the rock below, along a noise contour, richer nearer the centre. */
    private void vein(ChunkEditor e, int bx, int bz, double k) {
        double v = Math.abs(fbm(bx, bz, 70, 144) - 0.5);
        // The band around the noise contour narrows outward, from about 0.021 at k 0 to 0.0048 at
        // k 1.
        double w = 0.016 * (1.3 - k);
        if (v > w) return;
        int ground = e.ground(bx, bz);
        // Richness is 1 on the contour and 0 at the edge of the band, scaling all three thresholds
        // below.
        double rich = 1 - v / w;
        for (int by = ground - 1; by > e.minY; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isUnbreakable(s)) break;
            // Air and fluids are skipped without ending the scan, so veins continue below caves
            // and water.
            if (s.isAir() || !s.getFluidState().isEmpty()) continue;
            double h = hash(bx * 7 + by, bz, 145);
            // The deepslate ore variant is used in deepslate, in tuff, or anywhere below y 0.
            boolean deep = s.is(Blocks.DEEPSLATE) || s.is(Blocks.TUFF) || by < 0;
            if (h < 0.01 * rich) e.set(bx, by, bz, Blocks.RAW_GOLD_BLOCK.defaultBlockState());
            else if (h < 0.20 * rich) e.set(bx, by, bz, deep
                    ? Blocks.DEEPSLATE_GOLD_ORE.defaultBlockState() : Blocks.GOLD_ORE.defaultBlockState());
            else if (h < 0.50 * rich) e.set(bx, by, bz, slag());
        }
    }

    private static BlockState slag() {
        return DoomBlocks.KILONOVA_SLAG.get().defaultBlockState();
    }
}
