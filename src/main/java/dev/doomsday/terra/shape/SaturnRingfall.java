package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.RingProfile;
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
 * A ring lands on the terrain.
 *
 * <p>Between the inner and outer radius the ground is sunk into an ice-lined band whose depth and surface follow
 * {@link RingProfile}. Rubble banks line both edges, the ground inside the ring is frozen and dusted, and the apron
 * outside gets thinned plants, scattered ice pits and dust. Columns are reached in order of their longitude's
 * distance from the contact point.
 */
public final class SaturnRingfall extends Cataclysm {

    public static final String ID = "saturn_ringfall";

    /** Delay at the longitude opposite the contact point. */
    public static final double SETTLE = 60;

    public final double outer;
    public final double inner;
    /** Band centre radius and half-width, in blocks. */
    public final double ring;
    public final double half;
    /** Greatest depth of the band's depression. */
    public final double depth;
    /** Outer edge of the affected area. */
    public final double reach;
    /** Angle of the contact point. */
    public final double contact;

    public SaturnRingfall(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        this.outer = 520 * scale;
        // The inner radius is about 0.51 of the outer. At scale 1, outer is 520 and inner ≈265, so
        // ring ≈393 and half ≈127.
        this.inner = outer * RingProfile.INNER / RingProfile.OUTER;
        this.ring = (inner + outer) / 2;
        this.half = (outer - inner) / 2;
        this.depth = 26 * scale;
        this.reach = 780 * scale;
        // Depends on the seed alone, so a rebuilt instance gets the same contact angle.
        this.contact = hash(seed, 3, 5, 81) * Math.PI * 2;
    }

    /**
     * Only the six constructor inputs are read. Every derived field is recomputed.
     */
    public SaturnRingfall(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }
    @Override public double reach() { return reach; }

    /** Landing delay at a longitude: zero at the contact point, rising along a cosine to {@link #SETTLE} opposite it. */
    public double landing(double theta) {
        // For example, 90° from the contact point: cos is 0, dip is 0.5, and the delay is 30.
        double dip = (1 - Math.cos(angle(theta, contact))) / 2;
        return SETTLE * dip;
    }

    /** Radial position across the band, 0 at the inner edge, 1 at the outer. */
    public double across(double r) { return (r - inner) / (outer - inner); }

    @Override
    public double due(int stage, double dx, double dz) {
        double theta = Math.atan2(dz, dx);
        double off = len(dx, dz);
        // Distance outside the band, adding a delay on top of the longitude's landing time.
        double r0 = off < inner ? inner - off : (off > outer ? off - outer : 0);
        // Every 8 blocks off the band add 1. The centre, ≈265 blocks inside the band at scale 1,
        // gets about 33 extra. The stage argument is ignored.
        return landing(theta) + r0 / 8.0;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        double rim = 30 * scale; // width of the banks on either side of the band
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double dx = bx + 0.5 - x, dz = bz + 0.5 - z;
            double r = len(dx, dz);
            if (r >= reach + 20 * scale) continue;

            double theta = Math.atan2(dz, dx);
            // Wobble the radius so the band's edges are not perfect circles.
            double wobble = (vnoise(bx, bz, 40, 82) - 0.5) * 3 * scale + Math.sin(theta * 7 + seed % 13) * 1.5 * scale;
            double rr = r + wobble;

            if (rr >= inner && rr <= outer) {
                band(e, bx, bz, across(rr));
            } else if (rr > outer && rr < outer + rim) {
                bank(e, bx, bz, (rr - outer) / rim, true);
            } else if (rr < inner && rr > inner - rim) {
                bank(e, bx, bz, (inner - rr) / rim, false);
            } else if (rr < inner) {
                // toward is 1 at the centre and 0 where the inner bank begins (rr = inner − rim).
                frost(e, bx, bz, 1.0 - rr / (inner - rim)); // inside the ring
            } else if (r < reach) {
                // Tests the unwobbled r, so the apron ends exactly at reach. k is 0 at the outer
                // bank's edge and 1 at reach.
                apron(e, bx, bz, (rr - outer - rim) / (reach - outer - rim));
            }
        }
        // Painted on every call, whatever the stage range.
        DoomBiomes.paintDisc(e, DoomBiomes.RING_SCAR, x, z, reach);
    }

    /** The band: a depression lined with ice, deeper where the ring is more opaque. */
    private void band(ChunkEditor e, int bx, int bz, double u) {
        float o = RingProfile.opacity(u), l = RingProfile.luma(u);
        int ground = e.ground(bx, bz);
        // Ground above the impact height is cut to y before the depression is measured.
        int surface = (int) Math.round(Math.min(ground, y));

        if (o < 0.30f) { // faint parts of the ring: plants stripped and a layer of dust only
            strip(e, bx, bz, ground);
            // For example, opacity 0.1 gives 1 + 2 = 3 layers.
            if (e.get(bx, ground + 1, bz).isAir()) e.set(bx, ground + 1, bz, dust(1 + (int) ((0.30f - o) * 10)));
            return;
        }

        // Opacity 0.3 gives about 0.8 block. Opacity 1 gives the full depth, varied by ±8%.
        double d = depth * Math.pow((o - 0.25) / 0.75, 1.3) * (0.92 + 0.16 * vnoise(bx, bz, 10, 83));
        int floor = surface - (int) Math.round(d);
        e.clear(bx, bz, floor + 1, e.maxY);

        // Lines up to six blocks from the floor down. It stops at the first unbreakable block,
        // leaving that block and everything below it.
        for (int i = 0; i < 6; i++) {
            int by = floor - i;
            BlockState s = e.get(bx, by, bz);
            if (Materials.isUnbreakable(s)) break;
            BlockState put;
            if (i == 0) { // top layer: mostly dirty ice where dark, some blue ice where bright and dense
                double n = hash(bx, bz, 84);
                if (l < 0.42) put = n < 0.7 ? dirtyIce() : ringIce();
                else put = l > 0.5 && o > 0.85 ? (n < 0.8 ? ringIce() : Blocks.BLUE_ICE.defaultBlockState()) : ringIce();
            } else if (i < 3) put = Blocks.PACKED_ICE.defaultBlockState();
            else put = hash(bx, by, bz) < 0.5 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
            e.set(bx, by, bz, put);
        }

        // Occasional dust on the floor.
        if (hash(bx, bz, 85) < 0.05)
            e.set(bx, floor + 1, bz, dust(1 + (int) (hash(bx, bz, 86) * 2)));
    }

    private void strip(ChunkEditor e, int bx, int bz, int ground) {
        for (int by = e.top(bx, bz); by > ground; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isPlant(s) || s.is(Blocks.SNOW) || s.is(BlockTags.LEAVES))
                e.set(bx, by, bz, ChunkEditor.AIR);
        }
    }

    /** Rubble bank along an edge of the band, higher on the outside, topped with dust. */
    private void bank(ChunkEditor e, int bx, int bz, double k, boolean outside) {
        int ground = e.ground(bx, bz);
        // Everything above the ground is cleared first, so the bank replaces trees and plants.
        e.clear(bx, bz, ground + 1, e.maxY);
        // Falls off with the square of k. At k = 0.5 an outer bank is 11 × 0.25 ≈ 2.75 blocks at
        // scale 1, before noise.
        double h = (outside ? 11 : 7) * scale * (1 - k) * (1 - k) * (0.7 + 0.6 * vnoise(bx, bz, 8, 87));
        int top = ground + (int) Math.round(h);
        for (int by = ground + 1; by <= top; by++) {
            // Feeding by into the x argument varies the rubble up the column.
            double t = hash(bx * 17 + by, bz, 88);
            e.set(bx, by, bz, t < 0.35 ? ringIce() : t < 0.6 ? Blocks.GRAVEL.defaultBlockState()
                    : t < 0.85 ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState());
        }
        e.set(bx, top + 1, bz, dust(2 + (int) (hash(bx, bz, 89) * 3)));
    }

    /** Inside the ring: plants and snow cleared, water frozen, grass turned to dirt and dusted over. */
    private void frost(ChunkEditor e, int bx, int bz, double toward) {
        int ground = e.ground(bx, bz);
        for (int by = e.top(bx, bz); by > ground; by--) { // clear plants, snow and some leaves
            BlockState s = e.get(bx, by, bz);
            if (Materials.isPlant(s) || s.is(Blocks.SNOW)) e.set(bx, by, bz, ChunkEditor.AIR);
            else if (s.is(BlockTags.LEAVES) && hash(bx, by, bz) < 0.5) e.set(bx, by, bz, ChunkEditor.AIR);
        }
        BlockState top = e.get(bx, ground, bz);
        // Frozen water gets no grass change and no dust.
        if (Materials.isWater(top)) {
            e.set(bx, ground, bz, Blocks.ICE.defaultBlockState());
            return;
        }
        if (top.is(Blocks.GRASS_BLOCK)) e.set(bx, ground, bz, Blocks.DIRT.defaultBlockState());
        // Dust is thicker toward the band.
        int layers = 1 + (int) Math.round(clamp01(1 - toward) * 3 * (0.6 + 0.8 * vnoise(bx, bz, 12, 90)));
        if (e.get(bx, ground + 1, bz).isAir()) e.set(bx, ground + 1, bz, dust(layers));
    }

    /** Outside the banks: thinned plants, scattered ice pits and dust, all fading outward. */
    private void apron(ChunkEditor e, int bx, int bz, double k) {
        int cell = 18, gx = Math.floorDiv(bx, cell), gz = Math.floorDiv(bz, cell);
        int ground = e.ground(bx, bz);
        for (int by = e.top(bx, bz); by > ground; by--) { // clear plants in some columns
            BlockState s = e.get(bx, by, bz);
            // Decided per column, not per block, so a column loses all its plants or none.
            if (Materials.isPlant(s) && hash(bx, bz, 91) < 0.7 * (1 - k)) e.set(bx, by, bz, ChunkEditor.AIR);
        }
        // At most one ice-lined pit per cell, rarer farther out. A pit can reach past its cell's
        // edges, so the cells around this one are tested too and the deepest dig is kept.
        int span = (int) Math.ceil(6 * scale / cell);
        int dig = -1;
        for (int ox = -span; ox <= span; ox++) for (int oz = -span; oz <= span; oz++) {
            int px = gx + ox, pz = gz + oz;
            if (hash(px, pz, 92) >= 0.45 * (1 - k)) continue;
            // The pit centre is kept at least 3 blocks in from the cell's edges.
            double cx = px * cell + 3 + hash(px, pz, 93) * (cell - 6);
            double cz = pz * cell + 3 + hash(px, pz, 94) * (cell - 6);
            double cr = (2 + hash(px, pz, 95) * 4) * scale * (1 - k * 0.5);
            double d = len(bx + 0.5 - cx, bz + 0.5 - cz);
            if (d < cr) {
                // Bowl profile: at the centre dig = round(0.6·cr), e.g. 4 for cr = 6.
                dig = Math.max(dig, (int) Math.round(cr * (1 - (d / cr) * (d / cr)) * 0.6));
            }
        }
        if (dig >= 0) {
            e.clear(bx, bz, ground - dig + 1, e.maxY);
            e.set(bx, ground - dig, bz, ringIce());
            // Pit columns get no dust.
            return;
        }
        if (hash(bx, bz, 96) < 0.5 * (1 - k) && e.get(bx, ground + 1, bz).isAir())
            e.set(bx, ground + 1, bz, dust(1));
    }

    private static BlockState ringIce() { return DoomBlocks.RING_ICE.get().defaultBlockState(); }
    private static BlockState dirtyIce() { return DoomBlocks.DIRTY_ICE.get().defaultBlockState(); }
    private static BlockState dust(int layers) {
        // Clamped to 1–8, the range of the snow-layer property.
        return DoomBlocks.RING_DUST.get().defaultBlockState().setValue(SnowLayerBlock.LAYERS, Math.max(1, Math.min(8, layers)));
    }
}
