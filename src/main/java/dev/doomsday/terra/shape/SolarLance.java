package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Blast;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A lava-filled shaft ringed by a slag wall. Around it lie a melted bowl and a glassed plain,
 * and beyond those a band of thermal burn.
 */
public final class SolarLance extends Cataclysm {

    public static final String ID = "solar_lance";

    public final double radius, melt, glass, burn;

    public SolarLance(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1 the zones are shaft 0–72, wall 72–75, bowl 75–132, plain 132–240 and burn
        // 240–650. With any positive scale they keep this order.
        this.radius = 72 * scale;
        this.melt = radius + 60 * scale;
        this.glass = 240 * scale;
        this.burn = 650 * scale;
    }

    public SolarLance(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }
    @Override public double reach() { return burn; }

    /** The shaft fills within 40 ticks, and the damage then spreads outward from its edge. */
    @Override
    public double due(int stage, double dx, double dz) {
        double r = len(dx, dz);
        // Timing is 0 at the centre and 40 at the shaft edge, then one more per 8 blocks. At scale
        // 1 the burn edge (r = 650) comes due at 40 + 578 / 8 = 112.25.
        return r < radius ? 40 * (r / radius) : 40 + (r - radius) / 8;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        int floor = e.minY + 6;
        // The lava is 9 blocks deep, floor through lavaTop inclusive.
        int lavaTop = floor + 8;

        /** A chunk lying wholly inside the shaft drops every section above the lava at once. */
        if (inside(e, radius - 1.5)) {
            // The section holding lavaTop is kept, and shaft() clears above lavaTop inside it. The
            // 1.5 margin puts every block centre of the chunk inside the radius, so every column
            // also takes the shaft branch.
            for (int i = e.sectionIndex(lavaTop) + 1; i < e.sectionCount(); i++) e.clearSection(i);
        }

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                double r = len(dx, dz);
                // Only the bowl and plain edges use ragged. The shaft, wall and burn edges test
                // plain r, so noise never eats into the wall.
                double ragged = r + (fbm(bx, bz, 24, 3) - 0.5) * 10 * scale;

                // The branches are tested in order. The bowl's k can exceed 1 and the burn's k can
                // dip below 0 where ragged and r fall on different sides of an edge.
                if (r < radius) shaft(e, bx, bz, r, floor, lavaTop);
                else if (r < radius + 3) wall(e, bx, bz, floor);
                else if (ragged < melt) meltBowl(e, bx, bz, (r - radius - 3) / (melt - radius - 3));
                else if (ragged < glass) glassPlain(e, bx, bz, (ragged - melt) / (glass - melt));
                else if (r < burn) Blast.column(e, bx, bz, (r - glass) / (burn - glass), Blast.Heat.THERMAL, 0);
            }
        }
        // The biome covers the plain out to glass, not the burn band.
        DoomBiomes.paintDisc(e, DoomBiomes.GLASSED_WASTE, x, z, glass);
    }

    /** The shaft: open above, lava from the floor up to lavaTop, with a slag crust near its edge. */
    private void shaft(ChunkEditor e, int bx, int bz, double r, int floor, int lavaTop) {
        e.clear(bx, bz, lavaTop + 1, e.maxY);
        for (int by = floor; by <= lavaTop; by++) {
            // Unbreakable blocks stay in place and the lava fills around them.
            if (Materials.isUnbreakable(e.get(bx, by, bz))) continue;
            // Only the top lava layer of the outer 3 blocks becomes a slag crust.
            BlockState s = r > radius - 3 && by == lavaTop ? molten() : Blocks.LAVA.defaultBlockState();
            e.set(bx, by, bz, s);
        }
    }

    /** The rim: molten slag, obsidian, sunfire glass and cooled slag, more molten toward the floor. */
    private void wall(ChunkEditor e, int bx, int bz, int floor) {
        int top = e.top(bx, bz);
        for (int by = floor; by <= top; by++) {
            BlockState s = e.get(bx, by, bz);
            if (s.isAir() || Materials.isUnbreakable(s)) continue;
            // deep runs from 1 at the floor to 0 at the top. The max() avoids dividing by zero
            // when top == floor.
            double deep = 1 - (by - floor) / Math.max(1.0, top - floor);
            float roll = e.random.nextFloat();
            // The molten chance falls from 0.38 at the floor to 0.08 at the top. Below about deep
            // 0.68 it passes 0.22, so there is no obsidian, and below about 0.86 there is no
            // sunfire glass either.
            BlockState put = roll < 0.08 + 0.3 * deep * deep ? molten()
                : roll < 0.22 ? Blocks.OBSIDIAN.defaultBlockState()
                : roll < 0.30 ? sunglass() : cooled();
            e.set(bx, by, bz, put);
        }
    }

    /** Just outside the rim: the ground sags, deepest next to the wall, and is capped with slag. */
    private void meltBowl(ChunkEditor e, int bx, int bz, double k) {
        int ground = e.ground(bx, bz);
        e.clear(bx, bz, ground + 1, e.maxY);

        // With the noise at 0.5 and scale 1, k = 0 sags 22 blocks and k = 0.5 sags 6 (5.5
        // rounded).
        int sag = (int) Math.round(Math.pow(1 - k, 2) * 22 * scale * (0.7 + 0.6 * vnoise(bx, bz, 9, 4)));
        for (int i = 0; i < sag; i++) {
            if (!Materials.isUnbreakable(e.get(bx, ground - i, bz))) e.set(bx, ground - i, bz, ChunkEditor.AIR);
        }

        int surface = ground - sag;
        // The cap is 7 blocks thick at the rim and 2 at the outer edge.
        int depth = 2 + (int) Math.round((1 - k) * 5);
        // Fusing starts just under the cap, so the two never overwrite each other.
        fuseDown(e, bx, bz, surface - depth, surface);

        for (int i = 0; i < depth; i++) {
            BlockState s = e.get(bx, surface - i, bz);
            if (s.isAir() || Materials.isUnbreakable(s)) continue;
            BlockState put;
            if (i == 0) {
                /** The top block is mostly still molten near the rim, patched with glass and cooled slag. */
                double n = vnoise(bx, bz, 6, 5);
                put = n < 0.75 - k * 0.6 ? molten() : n < 0.85 ? sunglass() : cooled();
            } else {
                // This uses e.random rather than position noise, so obsidian placement is not
                // reproducible by position.
                put = e.random.nextFloat() < 0.15F ? Blocks.OBSIDIAN.defaultBlockState() : cooled();
            }
            e.set(bx, surface - i, bz, put);
        }
    }

    /** The glassed plain: a scorched column topped with glass, thicker toward the bowl. */
    private void glassPlain(ChunkEditor e, int bx, int bz, double k) {
        // The value Blast.column returns is taken as this column's ground.
        int ground = Blast.column(e, bx, bz, k * 0.2, Blast.Heat.THERMAL, 0);
        e.clear(bx, bz, ground + 1, e.maxY);
        double n = fbm(bx, bz, 14, 6);
        // The glass is 20 blocks thick next to the bowl and 6 at the burn edge.
        int thick = 6 + (int) Math.round((1 - k) * 14);
        fuseDown(e, bx, bz, ground - thick, ground);

        for (int i = 0; i < thick; i++) {
            BlockState s = e.get(bx, ground - i, bz);
            // Unlike the bowl, this stops at the first unbreakable block and does not skip air.
            if (Materials.isUnbreakable(s)) break;
            BlockState put;
            if (i == 0 && n < 0.10 * (1 - k)) put = molten();
            else if (i == 0) put = n < 0.7 ? sunglass() : Blocks.GLASS.defaultBlockState();
            else put = fused();
            e.set(bx, ground - i, bz, put);
        }
    }

    /** Fuses the column down to the floor, with warped bands of obsidian and, near the surface, sunfire glass. */
    private void fuseDown(ChunkEditor e, int bx, int bz, int from, int surface) {
        // The band phase is shifted by 0–9 blocks per column, so the layers undulate.
        int warp = (int) Math.round(vnoise(bx, bz, 22, 7) * 9);
        // The bottom layer (minY) is never touched, and fusing stops at the first unbreakable
        // block.
        for (int by = from; by > e.minY; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isUnbreakable(s)) break;
            // Bands repeat every 21 blocks. Band 0 gives obsidian in 40% of 4x4 patches per layer.
            // Band 6 gives sunfire glass in 55% of 2x2 patches, only within 28 blocks of the
            // surface.
            int band = Math.floorMod(by + warp, 21);
            BlockState put;
            if (band == 0 && hash(bx >> 2, bz >> 2, by) < 0.4) put = Blocks.OBSIDIAN.defaultBlockState();
            else if (band == 6 && surface - by < 28 && hash(bx >> 1, bz >> 1, by) < 0.55) put = sunglass();
            else put = fused();
            e.set(bx, by, bz, put);
        }
    }

    /** True when all four corners of the chunk lie within r of the center. */
    private boolean inside(ChunkEditor e, double r) {
        double r2 = r * r;
        // Offsets of 0 and 16 reach the outer edges of the chunk, so the corners enclose all 256
        // columns.
        for (int cx = 0; cx <= 16; cx += 16) {
            for (int cz = 0; cz <= 16; cz += 16) {
                double dx = e.minX + cx - x;
                double dz = e.minZ + cz - z;
                if (dx * dx + dz * dz > r2) return false;
            }
        }
        return true;
    }

    private static BlockState molten() { return DoomBlocks.MOLTEN_SLAG.get().defaultBlockState(); }
    private static BlockState cooled() { return DoomBlocks.COOLED_SLAG.get().defaultBlockState(); }
    private static BlockState sunglass() { return DoomBlocks.SUNFIRE_GLASS.get().defaultBlockState(); }
    private static BlockState fused() { return DoomBlocks.FUSED_GLASS.get().defaultBlockState(); }
}
