package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Sky;
import dev.doomsday.core.Weapon;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A glassed core surrounded by a wide sterilized area. Outside the core, only columns with a
 * clear line toward the source in the sky are bleached; shadowed ones are left untouched.
 */
public final class Wr104Burst extends Cataclysm {

    public static final String ID = "wr104_burst";

    /** Distances, in blocks, sampled back along the direction of the source for the shadow test. */
    private static final double[] STEPS = {2, 4, 7, 11, 16, 24, 36, 54, 80, 120, 170};

    public final double core;
    public final double reach;
    private final double sx, sz;
    /** Rise over run of the incoming ray. */
    private final double slope;

    public Wr104Burst(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1 the core is 90 and the sterilized reach is 820.
        this.core = 90 * scale;
        this.reach = 820 * scale;

        double az = Sky.azimuth(seed);
        this.sx = Math.cos(az);
        this.sz = Math.sin(az);
        this.slope = Math.tan(Sky.elevation(Weapon.WR104_BURST));
    }

    public Wr104Burst(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }
    @Override public double reach() { return reach; }

    @Override
    public double due(int stage, double dx, double dz) {
        // At scale 1 the edge at 820 comes due at about 27.3.
        return len(dx, dz) / 30.0;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        // Each array holds 16x16 columns, indexed lx * 16 + lz.
        boolean[] seen = new boolean[256];
        int[] tops = new int[256];

        /** Exposure is decided for the whole chunk before any block changes, so edits cannot alter the shadows. */
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                int top = e.top(bx, bz);
                tops[lx * 16 + lz] = top;
                seen[lx * 16 + lz] = exposed(e, bx, bz, top);
            }
        }

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double r = len(bx + 0.5 - x, bz + 0.5 - z);
                double ragged = r + (fbm(bx, bz, 40, 131) - 0.5) * 40 * scale;
                if (ragged >= reach) continue;

                // The core uses unragged r and ignores shadow. Only the ring outside it is tested
                // for exposure.
                if (r < core) {
                    glass(e, bx, bz, r / core);
                } else if (seen[lx * 16 + lz]) {
                    bleach(e, bx, bz, tops[lx * 16 + lz], ragged / reach);
                }
            }
        }
        DoomBiomes.paintDisc(e, DoomBiomes.STERILE_WASTE, x, z, reach);
    }

    /**
     * Walks from this column toward the source and answers false if any sampled column rises
     * above the incoming ray.
     */
    private boolean exposed(ChunkEditor e, int bx, int bz, int top) {
        for (double d : STEPS) {
            int px = (int) Math.floor(bx + 0.5 + sx * d);
            int pz = (int) Math.floor(bz + 0.5 + sz * d);
            int h = height(e, px, pz);
            // The ray rises d * slope over d blocks, with a 0.5 tolerance. For example, at slope 1
            // and d = 16, a column is shadowed only above top + 16.5.
            if (h > top + d * slope + 0.5) return false;
        }
        return true;
    }

    private static int height(ChunkEditor e, int px, int pz) {
        if (px >= e.minX && px < e.minX + 16 && pz >= e.minZ && pz < e.minZ + 16) return e.top(px, pz);
        /** Outside this chunk the loaded neighbour's heightmap is used; an unloaded chunk casts no shadow. */
        LevelChunk c = e.level.getChunkSource().getChunkNow(px >> 4, pz >> 4);
        // getChunkNow returns null for a chunk that is not loaded, and MIN_VALUE then sits below
        // any ray.
        return c == null ? Integer.MIN_VALUE : c.getHeight(Heightmap.Types.WORLD_SURFACE, px & 15, pz & 15);
    }

    /**
     * Strips leaves, plants and vines above the ground, bleaches logs and grassy ground, and
     * turns dirt to coarse dirt nearer the center.
     */
    private void bleach(ChunkEditor e, int bx, int bz, int top, double k) {
        int ground = e.ground(bx, bz);
        // This scans from the top down to, but not including, the ground block.
        for (int by = top; by > ground; by--) {
            BlockState s = e.get(bx, by, bz);
            if (s.is(BlockTags.LEAVES) || Materials.isPlant(s) || s.is(Blocks.VINE)) {
                e.set(bx, by, bz, ChunkEditor.AIR);
            } else if (s.is(BlockTags.LOGS) && s.hasProperty(RotatedPillarBlock.AXIS)) {
                e.set(bx, by, bz, DoomBlocks.BLEACHED_LOG.get().defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, s.getValue(RotatedPillarBlock.AXIS)));
            }
        }
        BlockState g = e.get(bx, ground, bz);
        if (g.is(Blocks.GRASS_BLOCK) || g.is(Blocks.PODZOL) || g.is(Blocks.MYCELIUM) || g.is(Blocks.MOSS_BLOCK)) {
            e.set(bx, ground, bz, DoomBlocks.BLEACHED_GRASS.get().defaultBlockState());
        } else if (g.is(Blocks.DIRT) && k < 0.7) {
            e.set(bx, ground, bz, Blocks.COARSE_DIRT.defaultBlockState());
        }
        if (k < 0.6) {
            for (int i = 1; i <= 2; i++) {
                if (e.get(bx, ground - i, bz).is(Blocks.DIRT)) {
                    e.set(bx, ground - i, bz, Blocks.COARSE_DIRT.defaultBlockState());
                }
            }
        }
    }

    /**
     * The core: the ground sags, deepest at the center, and its top four blocks become burst
     * glass with occasional quartz on the surface.
     */
    private void glass(ChunkEditor e, int bx, int bz, double q) {
        int ground = e.ground(bx, bz);
        // The sag is 6 * scale at the centre and 0 at the core edge. At scale 1, q = 0.5 gives 5
        // (4.5 rounded).
        int sag = (int) Math.round(6 * scale * (1 - q * q));
        int surface = ground - sag;
        e.clear(bx, bz, surface + 1, e.maxY);
        for (int i = 0; i < 4; i++) {
            BlockState s = e.get(bx, surface - i, bz);
            if (s.isAir() || Materials.isUnbreakable(s)) continue;
            // Quartz is chosen by position hash on about 20% of surface blocks, so it is the same
            // on every pass.
            BlockState put = i == 0 && hash(bx, bz, 132) < 0.2
                ? Blocks.QUARTZ_BLOCK.defaultBlockState()
                : DoomBlocks.BURST_GLASS.get().defaultBlockState();
            e.set(bx, surface - i, bz, put);
        }
    }
}
