package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.block.NebulaGasBlock;
import dev.doomsday.core.MergerSim;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>Milkomeda Merger</b> — two galaxies colliding. The ground is painted from the density
 * print of an N-body merger simulation ({@link MergerSim}); print coordinates are in units of
 * {@code reach} blocks from the centre.
 *
 * <ul>
 *   <li><b>Nuclei</b> — starmatter mounds, crowned with galactic core matter where densest.</li>
 *   <li><b>Star-cloud body</b> — starmatter with dust lanes, starburst crystals and nebula gas
 *       where the two streams overlap.</li>
 *   <li><b>Tidal fringe</b> — scattered starmatter and dust lanes under stardust.</li>
 *   <li><b>Halo</b> — a sparse drift of stardust.</li>
 * </ul>
 */
public final class MilkomedaMerger extends Cataclysm
{
    public static final String ID = "milkomeda_merger";
    /** Star count passed to the merger simulation. */
    public static final int STARS = 5000;

    public final double reach;        // rim of the composed field
    public final double core;

    private final CompletableFuture<MergerSim> sim;

    /**
     * Only the seed is saved, so the tag constructor reruns the simulation from it; the cast keeps
     * the low 32 bits of the seed.
     */
    public MilkomedaMerger(double x, double y, double z, long seed, float scale, long start)
    {
        super(x, y, z, seed, scale, start);
        this.reach = 1000F * scale;
        this.core  = 90F * scale;
        // The N-body print runs asynchronously; generation waits for it when needed.
        this.sim = MergerSim.async((int) seed, STARS, 0);
    }

    public MilkomedaMerger(CompoundTag t)
    {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"),
             t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }

    @Override public double reach() { return reach; }

    /**
     * At scale 1 the rim (r = 1000) is due at 100.
     */
    @Override
    public double due(int stage, double dx, double dz)
    {
        // A single stage, spreading outward from the centre as a radial wave.
        return len(dx, dz) / 10.0;
    }

    /**
     * Block offset from the centre of a nucleus ({@code 0} = first core, otherwise the second).
     * Blocks until the simulation has finished.
     */
    public double[] nucleus(int which)
    {
        // join() blocks the calling thread until the print exists, and rethrows a failed
        // simulation as a CompletionException.
        MergerSim.Print p = sim.join().print;
        double[] c = which == 0 ? p.core1 : p.core2;
        // Print coordinates are fractions of reach; for example, 0.1 at scale 1 is 100 blocks.
        return new double[] { c[0] * reach, c[1] * reach };
    }

    @Override
    public void apply(ChunkEditor e, int from, int to)
    {
        // The print is joined before any column is touched, so every chunk of this merger waits on
        // the simulation.
        MergerSim.Print p = sim.join().print;
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++)
        {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double dx = bx + 0.5 - x, dz = bz + 0.5 - z;
            double r = len(dx, dz);
            if (r >= reach) continue;

            // Break the smooth field edges with a cheap 2D value-noise warp, one per axis.
            double warpU = (vnoise(bx, bz, 14.0, 401) - 0.5) * 10.0 * scale;
            double warpV = (vnoise(bx, bz, 14.0, 402) - 0.5) * 10.0 * scale;
            // Dividing by reach matches the print's units. With noise in 0–1, each warp shifts the
            // sample by at most 5 * scale blocks.
            double u = (dx + warpU) / reach, v = (dz + warpV) / reach;

            double mw = p.density(u, v, 0), m31 = p.density(u, v, 1);
            double d = mw + m31;
            double out = r / reach;

            // Thresholds are checked densest first. Columns below 0.04 stay untouched, though the
            // biome below still covers the whole disc.
            if (d >= 8.0)                          // the nucleus — the two bulges, falling together
                nucleus(e, bx, bz, d);
            else if (d >= 0.30)                    // the star-cloud body
                tail(e, bx, bz, d, mw, m31, out);
            else if (d >= 0.10)                    // the tidal fringe — tails streaming out
                fringe(e, bx, bz, d, mw, m31, out);
            else if (d >= 0.04)                    // the very outskirts — a sparse drift
                halo(e, bx, bz, d);
        }

        // Paint the merger scar biome over the whole disc.
        DoomBiomes.paintDisc(e, DoomBiomes.MERGER_SCAR, x, z, reach);
    }

    // ── the density tiers ───────────────────────────────────────────────────────────

    /** A nucleus: a starmatter mound, crowned with galactic core matter where densest. */
    private void nucleus(ChunkEditor e, int bx, int bz, double d)
    {
        int ground = strip(e, bx, bz);
        // Height tracks density: mild at the edge, rising toward the densest crowns.
        double k = Math.min(1.0, (d - 8.0) / 40.0);
        // k runs from 0 at d = 8 to 1 at d = 48; d = 18 gives k = 0.25 and a mound about 16 *
        // scale high.
        int h = (int) Math.round((4 + 24 * Math.sqrt(k)) * scale * (0.9 + 0.2 * vnoise(bx, bz, 8.0, 403)));
        // The loop starts 5 below ground, so the mound replaces the top of the existing surface.
        for (int i = -5; i <= h; i++)                       // sunk a few blocks below the surface
        {
            int by = ground + i;
            if (by >= e.maxY || Materials.isUnbreakable(e.get(bx, by, bz))) continue;
            // Only the top two layers form the crown, and only where d > 22.
            boolean crown = i >= h - 1 && d > 22;
            e.set(bx, by, bz, crown ? coreMatter() : starmatter());
        }
        e.clear(bx, bz, ground + h + 1, e.maxY);
    }

    /** The star-cloud body — gently relieved, dust lanes running through, starbursts where the streams collide. */
    private void tail(ChunkEditor e, int bx, int bz, double d,
                      double mw, double m31, double out)
    {
        int ground = strip(e, bx, bz);
        // k = 0 at d = 0.3 and reaches 1 from d = 4.3.
        double k = Math.min(1.0, (d - 0.3) / 4.0);          // 0 at the fringe edge, 1 at the heart
        int raise = (int) Math.round(k * 5 * scale * (0.7 + 0.6 * vnoise(bx, bz, 10.0, 404)));
        int deep = 2 + (int) Math.round(k * 4);             // always starmatter well below
        for (int i = -deep; i <= raise; i++)
        {
            int by = ground + i;
            if (by >= e.maxY || Materials.isUnbreakable(e.get(bx, by, bz))) continue;
            // Dust lanes cut the higher surface — the dark filaments of every galaxy picture.
            boolean lane = vnoise(bx, bz, 18.0, 405) > 0.68 && i >= raise - 1;
            e.set(bx, by, bz, lane ? dustLane() : starmatter());
        }
        int top = ground + raise;

        // Impact: strongest where both galaxies contribute equally to the density.
        double mix = Math.min(mw, m31) / Math.max(1e-6, d);
        // Even at full burst with k = 1, the crystal chance below is under 0.7% per column.
        double burst = mix * Math.min(1.0, d / 1.5);

        // Rare starburst crystal columns where the streams collide.
        if (hash(bx, bz, 406) < 0.012 * burst + 0.0008 * k)
        {
            int tall = 3 + (int) (hash(bx, bz, 407) * 10 * scale * (0.5 + burst));
            for (int i = 1; i <= tall && top + i < e.maxY; i++)
                e.set(bx, top + i, bz, starburst());
        }

        // Nebula gas hangs above the cloud, more of it where the streams collide and near the heart.
        double cloud = vnoise(bx, bz, 24.0, 408) * 0.65 + vnoise(bx, bz, 8.0, 409) * 0.35;
        // The threshold runs from 0.62 on quiet ground down to 0.45 where burst and k peak.
        double threshold = 0.62 - 0.22 * burst - 0.06 * k;
        if (cloud > threshold)
        {
            double thick = (cloud - threshold) / (1.0 - threshold);
            int bottom = top + 5 + (int) Math.round(vnoise(bx, bz, 40.0, 410) * 18 * scale);
            int height = 2 + (int) Math.round(thick * 12 * scale);
            // Hues 0 and 3 mix where the streams meet; otherwise the hue is 2 or 1, by the larger
            // density.
            int hue = burst > 0.25 ? (vnoise(bx, bz, 30.0, 411) < 0.7 ? 0 : 3)   // collision hues
                    : (mw >= m31 ? 2 : 1);                                       // by dominant galaxy
            // Only air is filled, so crystals and terrain keep their blocks.
            for (int by = bottom; by <= bottom + height && by < e.maxY; by++)
                if (e.get(bx, by, bz).isAir()) e.set(bx, by, bz, nebula(hue));
        }
        // A light dusting of stardust toward the cloud's edge.
        if (k < 0.4 && e.get(bx, top + 1, bz).isAir() && hash(bx, bz, 412) < 0.5)
            e.set(bx, top + 1, bz, stardust(1 + (int) (hash(bx, bz, 413) * 2)));
    }

    /** The tidal fringe — a sparse drift of stripped stars strewn with stardust. */
    private void fringe(ChunkEditor e, int bx, int bz, double d,
                        double mw, double m31, double out)
    {
        int ground = strip(e, bx, bz);
        // k runs from 0 at d = 0.10 to just under 1 at 0.30, so the stardust is 1–3 layers.
        double k = (d - 0.10) / 0.20;
        if (hash(bx, bz, 414) < 0.25 + 0.6 * k && !Materials.isUnbreakable(e.get(bx, ground, bz)))
            e.set(bx, ground, bz, hash(bx, bz, 415) < 0.15 ? dustLane() : starmatter());
        if (e.get(bx, ground + 1, bz).isAir())              // the drift, powdered with stardust
            e.set(bx, ground + 1, bz, stardust(1 + (int) (k * 3)));
    }

    /** The faint outskirts — a whisper of stripped stars, mostly bare space. */
    private void halo(ChunkEditor e, int bx, int bz, double d)
    {
        int ground = e.ground(bx, bz);
        // The chance rises from 0 at d = 0.04 to 0.48 at d = 0.10. Halo does not strip, so only
        // columns with air above the ground get dust.
        if (hash(bx, bz, 416) < (d - 0.04) * 8.0 && e.get(bx, ground + 1, bz).isAir()
            && !e.get(bx, ground, bz).isAir() && !Materials.isPlant(e.get(bx, ground + 1, bz)))
            e.set(bx, ground + 1, bz, stardust(1));
    }

    // ── pieces ──────────────────────────────────────────────────────────────────────

    /**
     * Clear plants, snow, leaves and logs above the ground in this column and return the
     * ground height for the caller to paint.
     */
    private int strip(ChunkEditor e, int bx, int bz)
    {
        int ground = e.ground(bx, bz);
        // The scan stops just above ground; the ground block itself is left for the caller.
        for (int by = e.top(bx, bz); by > ground; by--)
        {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isPlant(s) || s.is(Blocks.SNOW) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS))
                e.set(bx, by, bz, ChunkEditor.AIR);
        }
        return ground;
    }

    private static BlockState starmatter()
    {
        return DoomBlocks.STARMATTER.get().defaultBlockState();
    }

    private static BlockState coreMatter()
    {
        return DoomBlocks.GALACTIC_CORE.get().defaultBlockState();
    }

    private static BlockState dustLane()
    {
        return DoomBlocks.DUST_LANE.get().defaultBlockState();
    }

    private static BlockState starburst()
    {
        return DoomBlocks.STARBURST_CRYSTAL.get().defaultBlockState();
    }

    /** A block of nebula gas in the given hue. */
    private static BlockState nebula(int hue)
    {
        return DoomBlocks.NEBULA_GAS.get().defaultBlockState().setValue(NebulaGasBlock.HUE, hue);
    }

    /** A stardust layer, clamped to 1–8 layers. */
    private static BlockState stardust(int layers)
    {
        // The clamp keeps the value inside LAYERS' 1–8 range, which setValue would otherwise
        // reject.
        return DoomBlocks.STARDUST.get().defaultBlockState()
            .setValue(SnowLayerBlock.LAYERS, Math.max(1, Math.min(8, layers)));
    }
}
