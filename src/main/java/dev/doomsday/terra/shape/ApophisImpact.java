/*
 * Rewrites each column of a chunk as part of an asteroid impact and paints the impact-waste biome
 * out to the ejecta radius. apply measures each column's distance from the impact point and picks
 * the bowl, rim, blanket or ashfall routine. Only the crater and rim borders use a noise-jittered
 * radius, so the outer rings are plain circles. Each routine rewrites just its own column through
 * ChunkEditor; blanket and ashfall hand the ground blasting and the ejecta block choice to Blast.
 * Every radius is derived from scale in the constructor, and the tag constructor reads the same
 * six keys.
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Asteroid strike (Apophis-like). A crater with a central peak and a melt floor, a raised
 * rim, an ejecta blanket with radial rays, and a fading ash blanket far out.
 */
public final class ApophisImpact extends Cataclysm {

    public static final String ID = "apophis_impact";

    public final double crater;   // bowl radius
    public final double depth;    // bowl depth
    public final double rim;      // rim ring radius
    public final double ejecta;   // ejecta blanket radius
    public final double ash;      // fading ash blanket radius

    public ApophisImpact(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1: crater 260, depth 90, rim 317.2, ejecta 750 and ash 900 blocks.
        this.crater = 260.0F * scale;
        this.depth = 90.0F * scale;
        this.rim = crater * 1.22;
        this.ejecta = 750.0F * scale;
        this.ash = 900.0F * scale;
    }

    public ApophisImpact(CompoundTag tag) {
        this(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getLong("seed"),
                tag.getFloat("scale"), tag.getLong("start"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public double reach() {
        return ash;
    }

    @Override
    public double due(int stage, double dx, double dz) {
        // Ignores stage; the value grows by 1 for every 12 blocks from the impact point.
        return len(dx, dz) / 12.0;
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
                // The jitter is (fbm − 0.5)·20·scale and only moves the crater and rim borders.
                double ragged = r + (fbm(bx, bz, 36, 31) - 0.5) * 20.0 * scale;

                if (ragged < crater) {
                    // Clamping r just below crater keeps q under 1 for columns that noise pulled
                    // inside, so their bowl depth is near 0 at the edge.
                    bowl(e, bx, bz, Math.min(r, crater - 0.01));
                } else if (ragged < rim) {
                    // k runs from 0 at the crater edge to 1 at the outer rim edge.
                    rim(e, bx, bz, (ragged - crater) / (rim - crater));
                } else if (r < ejecta) {
                    blanket(e, bx, bz, dx, dz, r);
                } else if (r < ash) {
                    // k runs from 0 at the ejecta edge to 1 at the ash edge; columns beyond ash
                    // are untouched.
                    ashfall(e, bx, bz, (r - ejecta) / (ash - ejecta));
                }
            }
        }
        DoomBiomes.paintDisc(e, DoomBiomes.IMPACT_WASTE, x, z, ejecta);
    }

    /** The crater itself: a bowl with a central peak, floored with melt and slag. */
    private void bowl(ChunkEditor e, int bx, int bz, double r) {
        double q = r / crater;
        // The depth is a parabola in q: 90·scale at the centre and 67.5·scale at q 0.5.
        double d = depth * (1 - q * q);
        if (q > 0.55) {               // terraced outer slope
            double step = 7.0F * scale;
            // The depth is rounded down to a multiple of 7·scale: at scale 1, q 0.6 gives d 57.6,
            // which becomes 56.
            d = Math.floor(d / step) * step;
        }
        // Central peak near the middle of the bowl.
        double peak = q < 0.18 ? depth * 0.6 * Math.pow(1 - q / 0.18, 1.2) * (0.8 + 0.4 * vnoise(bx, bz, 6, 32)) : 0;
        // Worked case: at q 0 with noise factor 1, peak is 54, so the floor is y − 90 + 54 = y −
        // 36.
        int floor = (int) Math.round(y - d + peak);
        e.clear(bx, bz, floor + 1, e.maxY);
        // Re-materialises the top four blocks at and below the floor; air and unbreakable blocks
        // are skipped.
        for (int i = 0; i < 4; i++) {
            var was = e.get(bx, floor - i, bz);
            if (was.isAir() || Materials.isUnbreakable(was)) continue;
            BlockState s;
            if (peak > 0) {
                // Each peak block is picked at random: 55% fault rock, otherwise tuff or deepslate
                // evenly.
                s = e.random.nextFloat() < 0.55f ? DoomBlocks.FAULT_ROCK.get().defaultBlockState()
                        : e.random.nextFloat() < 0.5f ? Blocks.TUFF.defaultBlockState() : Blocks.DEEPSLATE.defaultBlockState();
            } else if (i == 0) {
                double melt = vnoise(bx, bz, 12, 33);
                // On the top layer, molten slag only occurs in the inner bowl (q < 0.55) where
                // melt < 0.5; elsewhere melt < 0.65 gives magma and the rest cooled slag.
                s = q < 0.55 && melt < 0.5 ? DoomBlocks.MOLTEN_SLAG.get().defaultBlockState()
                        : melt < 0.65 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : DoomBlocks.COOLED_SLAG.get().defaultBlockState();
            } else {
                s = DoomBlocks.COOLED_SLAG.get().defaultBlockState();
            }
            e.set(bx, floor - i, bz, s);
        }
    }

    /** The raised rim: a tapering pile of ejecta blocks. */
    private void rim(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);
        // The profile rises as a sine to 1 at k 0.25, then falls to 0 at k 1. At k 0.625 it is
        // 0.5^1.5 ≈ 0.354, about 16 blocks at scale 1 before noise.
        double profile = k < 0.25 ? Math.sin(k / 0.25 * Math.PI / 2) : Math.pow(1 - (k - 0.25) / 0.75, 1.5);
        int h = (int) Math.round(45.0F * scale * profile * (0.75 + 0.5 * vnoise(bx, bz, 12, 34)));
        for (int i = 1; i <= h; i++) {
            // The argument 1 − k is 1 at the crater edge and 0 at the outer rim.
            e.set(bx, ground + i, bz, Blast.ejecta(e, 1 - k));
        }
    }

    /** Ejecta blanket with radial rays over thermally blasted ground. */
    private void blanket(ChunkEditor e, int bx, int bz, double dx, double dz, double r) {
        // k runs from 0 at the rim to 1 at the ejecta edge.
        double k = (r - rim) / (ejecta - rim);
        int ground = Blast.column(e, bx, bz, k, Blast.Heat.THERMAL, 0);
        double phi = Math.atan2(dz, dx);
        // The noise is sampled on a circle of radius 40 by angle only, so it stays constant along
        // each radial line; cubing it narrows the bright rays.
        double ray = Math.pow(vnoise(Math.cos(phi) * 40, Math.sin(phi) * 40, 3, 35), 3) * 2.5;
        // At r = 2·rim the sheet is 10·scale·0.19 ≈ 1.9·scale blocks.
        double sheet = 10.0F * scale * Math.pow(rim / r, 2.4); // thins out with distance
        int t = (int) Math.round((sheet + ray * 6.0 * scale * (1 - k)) * (0.7 + 0.6 * vnoise(bx, bz, 5, 36)));
        int top = e.top(bx, bz);
        var capState = e.get(bx, top, bz);
        // If the top is air or fluid, the pile is stacked from ground instead.
        if (capState.isAir() || !capState.getFluidState().isEmpty()) top = ground;
        // The pile stops below maxY; its last block becomes scorched earth beyond k 0.3.
        for (int i = 1; i <= t && top + i < e.maxY; i++) {
            e.set(bx, top + i, bz, i == t && k > 0.3
                    ? DoomBlocks.SCORCHED_EARTH.get().defaultBlockState()
                    : Blast.ejecta(e, 0.4 * (1 - k)));
        }
    }

    /** Beyond the ejecta: shock-blasted ground under thin layers of volcanic ash. */
    private void ashfall(ChunkEditor e, int bx, int bz, double k) {
        // The blast strength passed runs from 0.7 at the ejecta edge to 1.0 at the ash edge.
        Blast.column(e, bx, bz, 0.7 + 0.3 * k, Blast.Heat.SHOCK, 0);
        int top = e.top(bx, bz);
        var under = e.get(bx, top, bz);
        // Ash is set only on a solid, non-fluid top with a sturdy upward face and room below maxY.
        if (top + 1 < e.maxY && !under.isAir() && under.getFluidState().isEmpty()
                && under.isFaceSturdy(e.chunk, new BlockPos(bx, top, bz), Direction.UP)) {
            // The noise cut-off falls from 0.85 to 0.35 outward, so coverage thins; layers reach
            // at most 4, at the inner edge.
            if (vnoise(bx, bz, 4, 37) < 0.85 - k * 0.5) {
                int layers = 1 + (int) Math.round((1 - k) * 3.0 * vnoise(bx, bz, 3, 38));
                e.set(bx, top + 1, bz, DoomBlocks.VOLCANIC_ASH.get().defaultBlockState()
                        .setValue(AshLayerBlock.LAYERS, Math.min(8, layers)));
            }
        }
    }
}
