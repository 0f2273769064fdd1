/*
 * Rewrites each column of a chunk for a nova blast: a fused crater bowl, a rim, a blast ring with
 * glass patches near the core, and a fallout plume downwind. apply picks bowl, rim or a blasted
 * ring column by distance, then, for every column beyond the rim, adds fallout weighted by
 * plumeWeight. The wind direction is fixed in the constructor, and covers uses the same plume test
 * so chunks past the blast ring are still processed. The nuclear-wasteland biome is painted only
 * out to the blast radius.
 */
package dev.doomsday.terra.shape;

import dev.doomsday.block.AshLayerBlock;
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

/**
 * Nova blast. The crater fuses the ground into trinitite glass and slag, nova crystals
 * grow out of the crater floor, a blast ring scorches the land around it with patches of
 * glass near the core, and fallout ash settles in a plume blown downwind.
 */
public final class BetelgeuseNova extends Cataclysm {

    public static final String ID = "betelgeuse_nova";

    public final double crater;
    public final double depth;
    public final double rim;
    public final double glass;
    public final double blast;
    public final double plume;
    private final double windX;
    private final double windZ;

    public BetelgeuseNova(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1: crater 150, depth 55, rim 187.5, glass 340, blast 760 and plume 1050 blocks.
        this.crater = 150.0F * scale;
        this.depth = 55.0F * scale;
        this.rim = crater * 1.25;
        this.glass = 340.0F * scale;
        this.blast = 760.0F * scale;
        this.plume = 1050.0F * scale;
        // The wind is a unit vector from a hash at fixed inputs; it is not saved and is recomputed
        // the same way on load.
        double angle = hash(0, 0, 77) * Math.PI * 2;
        this.windX = Math.cos(angle);
        this.windZ = Math.sin(angle);
    }

    public BetelgeuseNova(CompoundTag tag) {
        this(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getLong("seed"),
                tag.getFloat("scale"), tag.getLong("start"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public double reach() {
        return plume;
    }

    @Override
    public boolean covers(ChunkPos c) {
        // Only the chunk's middle block is tested, with a 12-block margin on the blast disc.
        double dx = c.getMiddleBlockX() + 0.5 - x;
        double dz = c.getMiddleBlockZ() + 0.5 - z;
        return len(dx, dz) <= blast + 12 || plumeWeight(dx, dz) > 0;
    }

    @Override
    public double due(int stage, double dx, double dz) {
        return len(dx, dz) / 11.0;
    }

    /** Downwind fallout plume weight at a point in [0, 1]; 0 outside the plume. */
    private double plumeWeight(double dx, double dz) {
        // u is the distance downwind and v the distance across the wind. Example at scale 1 with u
        // 500 and v 100: width 250, across 0.6, weight 0.6·(1 − 500/1050) ≈ 0.31.
        double u = dx * windX + dz * windZ;
        double v = -dx * windZ + dz * windX;
        if (u < crater * 0.5 || u > plume) return 0;
        double width = 90.0F * scale + u * 0.32;
        double across = 1 - Math.abs(v) / width;
        if (across <= 0) return 0;
        return across * (1 - u / plume);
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
                // Only the bowl and rim borders use the jittered radius; the blast ring uses plain
                // r.
                double ragged = r + (fbm(bx, bz, 30, 8) - 0.5) * 14.0 * scale;

                if (ragged < crater) {
                    bowl(e, bx, bz, Math.min(r, crater - 0.01));
                } else if (ragged < rim) {
                    rim(e, bx, bz, (ragged - crater) / (rim - crater));
                } else if (r < blast) {
                    // k is 0 at the rim and 1 at the blast edge.
                    double k = (r - rim) / (blast - rim);
                    int ground = Blast.column(e, bx, bz, k, Blast.Heat.NUCLEAR, 0.5);
                    // Glass patches on bare ground close to the core.
                    if (r < glass && vnoise(bx, bz, 7, 9) < 0.22 * (1 - (r - rim) / (glass - rim))) {
                        var g = e.get(bx, ground, bz);
                        if (!g.isAir() && g.getFluidState().isEmpty() && !Materials.isUnbreakable(g)) {
                            e.set(bx, ground, bz, DoomBlocks.TRINITITE.get().defaultBlockState());
                        }
                    }
                }

                double fall = plumeWeight(dx, dz);
                // Fallout is never placed on the crater or rim; in the blast ring it lands after
                // the column has been blasted.
                if (fall > 0 && r > rim) {
                    fallout(e, bx, bz, fall);
                }
            }
        }
        DoomBiomes.paintDisc(e, DoomBiomes.NUCLEAR_WASTELAND, x, z, blast);
    }

    private void bowl(ChunkEditor e, int bx, int bz, double r) {
        double q = r / crater;
        // The 0.7 exponent steepens the walls compared with a parabola: q 0.5 gives 55·0.75^0.7 ≈
        // 45 blocks.
        double d = depth * Math.pow(1 - q * q, 0.7);
        int floor = (int) Math.round(y - d);
        e.clear(bx, bz, floor + 1, e.maxY);
        var glassBlock = DoomBlocks.TRINITITE.get().defaultBlockState();
        for (int i = 0; i < 4; i++) {
            int by = floor - i;
            var was = e.get(bx, by, bz);
            // Air, fluid and unbreakable blocks are skipped.
            if (was.isAir() || !was.getFluidState().isEmpty() || Materials.isUnbreakable(was)) continue;
            // n depends only on bx and bz, so all four layers share one value.
            double n = vnoise(bx, bz, 8, 10);
            // The top layer is molten slag at the centre (q < 0.10) or where n < 0.10, otherwise
            // trinitite; the second layer is trinitite where n < 0.55; the rest is cooled slag.
            var s = i == 0
                    ? ((q < 0.10 || n < 0.10) ? DoomBlocks.MOLTEN_SLAG.get().defaultBlockState() : glassBlock)
                    : i == 1 ? (n < 0.55 ? glassBlock : DoomBlocks.COOLED_SLAG.get().defaultBlockState())
                    : DoomBlocks.COOLED_SLAG.get().defaultBlockState();
            e.set(bx, by, bz, s);
        }
        // Rare nova crystal grown out of the crater floor near the centre.
        if (q < 0.5 && hash(bx, bz, 3) < 0.035 * (1 - q)
                && e.get(bx, floor, bz).isFaceSturdy(e.chunk, new BlockPos(bx, floor, bz), Direction.UP)) {
            e.set(bx, floor + 1, bz, DoomBlocks.NOVA_CRYSTAL.get().defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, Direction.UP));
        }
    }

    private void rim(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        // The height is 0 at k 0, peaks near k 0.42, and is 0 again from k 1/1.2 ≈ 0.83, so the
        // outer sixth of the rim stays flat.
        int h = (int) Math.round(18.0F * scale * Math.pow(Math.sin(Math.PI * Math.min(1, k * 1.2)), 1.2)
                * (0.75 + 0.5 * vnoise(bx, bz, 10, 2)));
        for (int i = 1; i <= h; i++) {
            // Ejecta pile, sometimes topped with trinitite.
            e.set(bx, ground + i, bz, i == h && e.random.nextFloat() < 0.45f
                    ? DoomBlocks.TRINITITE.get().defaultBlockState()
                    : Blast.ejecta(e, 1 - k));
        }
    }

    private void fallout(ChunkEditor e, int bx, int bz, double weight) {
        // A column is skipped when noise exceeds weight·1.4 + 0.15, so at weight 0 only noise up
        // to 0.15 passes.
        if (vnoise(bx, bz, 5, 12) > weight * 1.4 + 0.15) return; // ragged plume edges / holes
        int top = e.top(bx, bz);
        var under = e.get(bx, top, bz);
        if (top + 1 < e.maxY && !under.isAir() && under.getFluidState().isEmpty()
                && under.isFaceSturdy(e.chunk, new BlockPos(bx, top, bz), Direction.UP)) {
            // Layers run from 1 up to 7 at full weight; the cap of 8 keeps the value in range.
            int layers = 1 + (int) Math.round(weight * 6.0 * vnoise(bx, bz, 4, 13));
            e.set(bx, top + 1, bz, DoomBlocks.FALLOUT_ASH.get().defaultBlockState()
                    .setValue(AshLayerBlock.LAYERS, Math.min(8, layers)));
        }
    }
}
