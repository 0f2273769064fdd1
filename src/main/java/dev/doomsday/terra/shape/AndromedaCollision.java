/*
 * Rewrites the columns of one chunk into a two-armed galactic spiral around the event point, then
 * paints the galactic-scar biome out to reach. apply jitters each column's radius with noise and
 * picks a route: inside the core it calls bulge; outside, it takes the column's phase on the
 * spiral from armPhase and calls arm, lane or between. armPhase is static and depends only on the
 * offset, core and seed, so the same seed and scale always give the same arm layout. arm and lane
 * first call strip, which clears plants, snow, leaves and logs, and then lay their decks at the
 * ground height that strip returns.
 */
package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.block.NebulaGasBlock;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Galactic collision. A bulging core of starmatter and core matter sits at the centre,
 * with two logarithmic spiral arms (pitch 14°) winding out from it. The arms carry a
 * matted dust deck, stardust, pockets of nebula gas and rare hanging sparks of starmatter;
 * a dust lane trails each arm, and the space between is sprinkled with starmatter and stardust.
 */
public final class AndromedaCollision extends Cataclysm {

    public static final String ID = "andromeda_collision";

    public static final int ARMS = 2;
    public static final double PITCH = Math.toRadians(14.0);

    public final double core;
    public final double reach;

    /**
     * Both radii grow linearly with scale: at scale 1 core is 90 blocks and reach is 900. They are
     * not stored in the tag and are rebuilt from scale each time.
     */
    public AndromedaCollision(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        this.core = 90.0F * scale;
        this.reach = 900.0F * scale;
    }

    /**
     * Reads the six keys the main constructor takes, so core and reach are recomputed rather than
     * loaded.
     */
    public AndromedaCollision(CompoundTag tag) {
        this(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getLong("seed"),
                tag.getFloat("scale"), tag.getLong("start"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public double reach() {
        return reach;
    }

    /** Phase along the two-armed spiral in [0, 1): 0 and 0.5 are the two arm spines. */
    public static double armPhase(double dx, double dz, double core, long seed) {
        // Clamping r to at least 1 keeps the logarithm finite at the centre. wind = ln(r / core) /
        // tan(14°), which is 0 at r = core and about 4.01 radians at r = e·core.
        double r = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        double theta = Math.atan2(dz, dx);
        double wind = Math.log(Math.max(1, r) / core) / Math.tan(PITCH);
        // seed % 628 / 100 turns the pattern by up to about 6.27 radians (negative for negative
        // seeds). Multiplying by ARMS / 2π makes one full turn of theta span 2 phase units, so the
        // wrapped phase passes 0 twice per turn.
        double phase = (theta - wind + (seed % 628) / 100.0) * ARMS / (2 * Math.PI);
        // Subtracting the floor wraps negative values too, so the result stays in [0, 1).
        phase -= Math.floor(phase);
        return phase;
    }

    @Override
    public double due(int stage, double dx, double dz) {
        // Ignores stage; the value grows by 1 for every 9 blocks from the centre, so a column 900
        // blocks out gets 100.
        return len(dx, dz) / 9.0;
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
                // Columns at or beyond reach are left as they are.
                if (r >= reach) continue;

                // The radius is shifted by (noise − 0.5)·14·scale, which makes the edge of the
                // core ragged.
                double ragged = r + (vnoise(bx, bz, 30, 301) - 0.5) * 14.0 * scale;
                if (ragged < core) {
                    bulge(e, bx, bz, ragged / core);
                } else {
                    // Jittering dx and dz by up to 30·scale before taking the phase makes the arm
                    // edges wavy.
                    double phase = armPhase(dx + (vnoise(bx, bz, 22, 302) - 0.5) * 30.0 * scale,
                            dz + (vnoise(bx, bz, 22, 303) - 0.5) * 30.0 * scale, core, seed);
                    // fromSpine is 0 at phase 0 and 1 at phase 0.5; phase 0.1 or 0.9 both give
                    // 0.2.
                    double fromSpine = Math.min(phase, 1 - phase) * ARMS; // 0..1
                    double out = r / reach;
                    // Width narrows from 0.22 at the centre to 0.121 at reach. At out 0.5 it is
                    // 0.1705, so fromSpine 0.1 calls arm with strength 1 − 0.1 / 0.1705 ≈ 0.41.
                    double width = 0.22 * (1 - 0.45 * out);
                    if (fromSpine < width) {
                        arm(e, bx, bz, 1 - fromSpine / width, out);
                    } else if (phase > 1 - width - 0.09 && phase < 1 - width) {
                        lane(e, bx, bz, out);
                    } else {
                        between(e, bx, bz, out);
                    }
                }
            }
        }
        DoomBiomes.paintDisc(e, DoomBiomes.GALACTIC_SCAR, x, z, reach);
    }

    /** The core bulge: a starmatter mound, crowned with core matter near the centre. */
    private void bulge(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        // The mound is built from the lower of the surface and the event height, and everything
        // above that base is cleared first.
        int base = (int) Math.round(Math.min(ground, y));
        e.clear(bx, bz, base + 1, e.maxY);
        // The profile is a half-ellipse: k 0 gives 24·scale and k 0.6 gives 24·0.8 = 19.2·scale,
        // each scaled by a noise factor of 0.9 + 0.2·noise.
        int h = (int) Math.round(24.0F * scale * Math.sqrt(Math.max(0, 1 - k * k))
                * (0.9 + 0.2 * vnoise(bx, bz, 9, 304)));
        // Starting 6 blocks below base roots the mound in starmatter; unbreakable blocks are
        // skipped, not replaced.
        for (int i = -6; i <= h; i++) {
            int by = base + i;
            if (Materials.isUnbreakable(e.get(bx, by, bz))) continue;
            // Only the top two layers (h − 1 and h) become core matter, and only where k < 0.45.
            boolean crown = i >= h - 1 && k < 0.45;
            e.set(bx, by, bz, crown ? coreMatter() : starmatter());
        }
    }

    /** Inside an arm: matted dust deck, stardust, nebula gas pockets and rare sparks. */
    private void arm(ChunkEditor e, int bx, int bz, double spine, double out) {
        int ground = strip(e, bx, bz);
        // Matted deck under the arm, deeper near the spine.
        int deep = 1 + (int) Math.round(spine * 4.0 * (1 - 0.5 * out));
        // deep is 5 on the spine at the centre, 3 on the spine at reach, and 1 at the arm edge.
        // The loop stops at the first unbreakable block instead of skipping it.
        for (int i = 0; i < deep; i++) {
            int by = ground - i;
            if (Materials.isUnbreakable(e.get(bx, by, bz))) break;
            // Above half spine strength the deck is all starmatter; elsewhere hash decides between
            // starmatter and dust lane.
            e.set(bx, by, bz, spine > 0.5 || hash(bx, bz, 305) < 0.7 ? starmatter() : dustLane());
        }
        // Stardust of 1 or 2 layers goes only on the outer part of the arm (spine < 0.6) and only
        // into air.
        if (spine < 0.6 && e.get(bx, ground + 1, bz).isAir()) {
            e.set(bx, ground + 1, bz, stardust(1 + (int) (hash(bx, bz, 306) * 2)));
        }
        // Nebula: where the cloud noise clears the threshold, a column of hued gas hangs in the air.
        double cloud = vnoise(bx, bz, 26, 307) * 0.65 + vnoise(bx, bz, 9, 308) * 0.35;
        // The threshold rises outward and falls toward the spine: 0.44 on the spine at the centre,
        // 0.74 at the arm edge at reach.
        double threshold = 0.56 + 0.18 * out - 0.12 * spine;
        if (cloud > threshold) {
            // thick scales the amount by which the cloud clears the threshold to the headroom left
            // above it, giving 0 to 1.
            double thick = (cloud - threshold) / (1 - threshold);
            // Gas starts at least 6 blocks above ground and is lifted up to 22·scale more by
            // noise; the column is at least 3 blocks tall.
            int bottom = ground + 6 + (int) Math.round(vnoise(bx, bz, 40, 309) * 22.0 * scale);
            int top = bottom + 2 + (int) Math.round(thick * 14.0 * scale);
            int hue = hue(bx, bz, out);
            // The loop stops below maxY and fills only air, so gas never replaces a block.
            for (int by = bottom; by <= top && by < e.maxY; by++) {
                if (e.get(bx, by, bz).isAir()) e.set(bx, by, bz, nebula(hue));
            }
        }
        // Rare single starmatter or core matter block hanging above the dust.
        if (hash(bx, bz, 310) < 0.004 * spine) {
            // The spark hangs 8 to 8 + 40·scale blocks above the ground.
            int by = ground + 8 + (int) (hash(bx, bz, 311) * 40.0 * scale);
            if (by < e.maxY && e.get(bx, by, bz).isAir()) {
                e.set(bx, by, bz, hash(bx, bz, 312) < 0.15 ? coreMatter() : starmatter());
            }
        }
    }

    /**
     * Chooses a hue from 0 to 3 by noise bands. At out 0.5 the cut-offs are 0.35 and 0.65, so n
     * 0.9 gives 3 and n 0.7 gives 1; hue 3 only appears beyond out 0.45.
     */
    private int hue(int bx, int bz, double out) {
        double n = vnoise(bx, bz, 60, 313);
        if (n < 0.45 - 0.2 * out) return 0;
        if (n < 0.65) return 2;
        if (out > 0.45 && n > 0.8) return 3;
        return 1;
    }

    /** The dust lane trailing each arm. */
    private void lane(ChunkEditor e, int bx, int bz, double out) {
        int ground = strip(e, bx, bz);
        // Depth is 3 at the centre and 1 at reach; out 0.5 gives 1 + round(1.0) = 2. Unbreakable
        // blocks are skipped here rather than ending the loop.
        int deep = 1 + (int) Math.round((1 - out) * 2.0);
        for (int i = 0; i < deep; i++) {
            if (!Materials.isUnbreakable(e.get(bx, ground - i, bz))) {
                e.set(bx, ground - i, bz, dustLane());
            }
        }
    }

    /** Between the arms: starmatter freckles and stardust. */
    private void between(ChunkEditor e, int bx, int bz, double out) {
        // Ground is read before any stripping. Past out 0.7 plants and snow are left in place.
        int ground = e.ground(bx, bz);
        if (out < 0.7) strip(e, bx, bz);
        // The freckle chance is 2% near the centre and fades to 0 at reach.
        if (hash(bx, bz, 314) < 0.02 * (1 - out) && !Materials.isUnbreakable(e.get(bx, ground, bz))) {
            e.set(bx, ground, bz, starmatter());
        }
        // Worked case: out 0.2 with noise 0.5 gives 0.8·1.0 = 0.8, which clears 0.25 and places 1
        // + (int) 2.0 = 3 layers.
        double dust = (1 - out) * (0.6 + 0.8 * vnoise(bx, bz, 14, 315));
        if (dust > 0.25 && e.get(bx, ground + 1, bz).isAir()) {
            e.set(bx, ground + 1, bz, stardust(1 + (int) (dust * 2.5)));
        }
    }

    /**
     * Walks from the column top down to just above ground and turns plants, snow, leaves and logs
     * to air, leaving all other blocks. It returns the ground height read before clearing.
     */
    private int strip(ChunkEditor e, int bx, int bz) {
        int ground = e.ground(bx, bz);
        for (int by = e.top(bx, bz); by > ground; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isPlant(s) || s.is(Blocks.SNOW) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)) {
                e.set(bx, by, bz, ChunkEditor.AIR);
            }
        }
        return ground;
    }

    private static net.minecraft.world.level.block.state.BlockState starmatter() {
        return DoomBlocks.STARMATTER.get().defaultBlockState();
    }

    private static net.minecraft.world.level.block.state.BlockState coreMatter() {
        return DoomBlocks.GALACTIC_CORE.get().defaultBlockState();
    }

    private static net.minecraft.world.level.block.state.BlockState dustLane() {
        return DoomBlocks.DUST_LANE.get().defaultBlockState();
    }

    private static net.minecraft.world.level.block.state.BlockState nebula(int hue) {
        return DoomBlocks.NEBULA_GAS.get().defaultBlockState().setValue(NebulaGasBlock.HUE, hue);
    }

    /**
     * The layer count is clamped to 1..8, the range of the snow-layer property.
     */
    private static net.minecraft.world.level.block.state.BlockState stardust(int layers) {
        return DoomBlocks.STARDUST.get().defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, Math.max(1, Math.min(8, layers)));
    }
}
