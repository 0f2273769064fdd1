package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pluto's Winter: freezes water and ground within a ragged radius, raises an ice dome at
 * the centre, ice spikes around it and snow cover beyond.
 */
public final class PlutoWinter extends Cataclysm {

    /**
     * Identifier returned by id().
     */
    public static final String ID = "pluto_winter";

    public final double radius;
    public final double glacier;
    public final double glacierHeight;

    public PlutoWinter(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        this.radius = 750.0F * scale;
        this.glacier = 160.0F * scale;
        this.glacierHeight = 70.0F * scale;
    }

    public PlutoWinter(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"),
            t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }

    @Override public double reach() { return radius; }

    @Override public double due(int stage, double dx, double dz) {
        // The freeze spreads 7 blocks per time unit from the centre, whatever the stage.
        return len(dx, dz) / 7.0;
    }

    /** Spike-field cell size. */
    private static final int CELL = 22;

    @Override public void apply(ChunkEditor e, int from, int to) {
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double r = len(bx + 0.5 - x, bz + 0.5 - z);
                // Noise makes the outer boundary ragged instead of a clean circle.
                double ragged = r + (fbm(bx, bz, 50.0, 19) - 0.5) * 60.0 * scale;
                if (ragged >= radius) {
                    continue;
                }
                // Negative jittered distances near the centre are clamped to 0.
                double k = Math.max(0, ragged) / radius; // 0 at the centre, 1 at the edge
                freeze(e, bx, bz, k);

                // The dome uses its own, smaller jitter of up to 15 * scale on the true distance.
                // Spikes and snow appear only outside it.
                double g = r + (fbm(bx, bz, 20.0, 20) - 0.5) * 30.0 * scale;
                if (g < glacier) {
                    glacier(e, bx, bz, g / glacier);
                } else if (!spikes(e, bx, bz, k)) {
                    snow(e, bx, bz, k);
                }
            }
        }
        // The biome covers the full radius, not the ragged boundary.
        DoomBiomes.paintDisc(e, DoomBiomes.FROZEN_WASTE, x, z, radius);
    }

    /**
     * Scans down the column: freezes water to a depth, turns lava to obsidian, removes fire
     * and plants, turns some leaves to snow, and stops at the first solid ground, freezing it.
     */
    private void freeze(ChunkEditor e, int bx, int bz, double k) {
        int top = e.top(bx, bz);
        int deep = (int) Math.round(3.0 + (1.0 - k) * 18.0); // 3 blocks at the edge, up to 21 at the centre
        int frozen = 0;
        // frozen counts only water blocks. In deep water the scan stops after deep + 40 of them,
        // and water below deep is left liquid.
        for (int by = top; by > e.minY && frozen < deep + 40; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isWater(s)) {
                if (frozen < deep) {
                    e.set(bx, by, bz, frozen == 0 ? cryo()
                        : frozen < 3 ? Blocks.PACKED_ICE.defaultBlockState()
                        : Blocks.BLUE_ICE.defaultBlockState());
                }
                frozen++;
            } else if (Materials.isLava(s)) {
                e.set(bx, by, bz, Blocks.OBSIDIAN.defaultBlockState());
            } else if (s.is(Blocks.FIRE) || (Materials.isPlant(s) && !s.is(Blocks.SNOW))) {
                e.set(bx, by, bz, ChunkEditor.AIR);
            } else if (s.is(BlockTags.LEAVES)) {
                if (hash(bx, by, bz) < 0.35 * (1.0 - k)) {
                    e.set(bx, by, bz, Blocks.SNOW_BLOCK.defaultBlockState());
                }
            } else if (s.isAir() || s.is(BlockTags.LOGS)) {
                // keep scanning down
            } else if (Materials.isSoil(s)) {
                e.set(bx, by, bz, k < 0.6
                    ? DoomBlocks.PERMAFROST.get().defaultBlockState()
                    : Blocks.SNOW_BLOCK.defaultBlockState());
                return;
            } else if (s.is(Blocks.ICE)) {
                e.set(bx, by, bz, cryo());
                return;
            } else {
                // Other solid blocks stop the scan unchanged. Sand freezes only in the inner half.
                if (Materials.isSand(s) && k < 0.5) {
                    e.set(bx, by, bz, Blocks.PACKED_ICE.defaultBlockState());
                }
                return;
            }
        }
    }

    /** The dome: layered ice with a snow-dusted top and the odd crevasse. */
    private void glacier(ChunkEditor e, int bx, int bz, double q) {
        int ground = e.ground(bx, bz);
        // Nothing is built unless the crest rises above both the ground and the impact height.
        int surface = Math.max(ground, (int) Math.round(y));
        // At scale 1 the centre crest is 70 * (0.85 to 1.15), so 60 to 80 blocks above y.
        double crest = glacierHeight * Math.pow(Math.max(0.0, 1.0 - q * q), 0.8)
            * (0.85 + 0.3 * fbm(bx, bz, 16.0, 21));
        int top = (int) Math.round(y + crest);
        if (top <= surface) {
            return;
        }
        // Clearing happens only after the crest check, so columns without ice keep their terrain.
        e.clear(bx, bz, ground + 1, e.maxY);
        // Thin noisy bands away from the centre become crevasses.
        boolean crevasse = Math.abs(Math.sin(bx * 0.11 + bz * 0.07
            + vnoise(bx, bz, 25.0, 22) * 6.0)) < 0.05 && q > 0.25;
        for (int by = ground + 1; by <= top; by++) {
            BlockState s;
            // A crevasse opens only the top 14 * scale blocks, so the dome still has a floor.
            if (crevasse && by > top - 14 * scale) {
                s = ChunkEditor.AIR;
            } else if (by == top) {
                s = vnoise(bx, bz, 6.0, 23) < 0.55 ? Blocks.SNOW_BLOCK.defaultBlockState() : cryo();
            } else if (by > top - 3) {
                s = cryo();
            } else {
                s = vnoise(bx, by * 0.7, 9.0, 24) < 0.25 ? Blocks.BLUE_ICE.defaultBlockState()
                    : Blocks.PACKED_ICE.defaultBlockState();
            }
            e.set(bx, by, bz, s);
        }
    }

    /**
     * Ice spikes, at most one candidate per grid cell, taller toward the centre. Returns true
     * if this column got spike blocks.
     */
    private boolean spikes(ChunkEditor e, int bx, int bz, double k) {
        int cx = Math.floorDiv(bx, CELL);
        int cz = Math.floorDiv(bz, CELL);
        // Neighbouring cells are checked as well, so a spike centred near a cell border still
        // reaches columns in the next cell.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int gx = cx + ox;
                int gz = cz + oz;
                // Cells hold a spike less often toward the edge.
                if (hash(gx, gz, 30) > 0.42 * (1.0 - k * 0.8)) {
                    continue;
                }
                // Spike centres sit in the middle half of their cell, 0.25 to 0.75 of CELL.
                double sx = (gx + 0.25 + 0.5 * hash(gx, gz, 31)) * CELL;
                double sz = (gz + 0.25 + 0.5 * hash(gx, gz, 32)) * CELL;
                double base = (1.5 + hash(gx, gz, 33) * 3.5) * scale;
                double d = len(bx + 0.5 - sx, bz + 0.5 - sz);
                if (d > base) {
                    continue;
                }
                // At scale 1 and the centre this is 11.5 to 60 blocks. It shrinks to 0.15 of that
                // at the edge.
                int height = (int) Math.round((10.0 + hash(gx, gz, 34) * 42.0) * scale * (1.15 - k));
                int h = (int) Math.round(height * Math.pow(1.0 - d / base, 1.4));
                int top = e.top(bx, bz);
                for (int i = 1; i <= h && top + i < e.maxY; i++) {
                    // Cryo ice at the tip, packed ice with periodic blue ice bands below.
                    e.set(bx, top + i, bz, i > h - 3 ? cryo()
                        : i % 9 == 4 ? Blocks.BLUE_ICE.defaultBlockState()
                        : Blocks.PACKED_ICE.defaultBlockState());
                }
                // The first spike whose base covers the column decides. A zero height returns
                // false, so the column gets snow instead.
                return h > 0;
            }
        }
        return false;
    }

    /** Snow layers on sturdy tops or leaves, thicker toward the centre. */
    private void snow(ChunkEditor e, int bx, int bz, double k) {
        int top = e.top(bx, bz);
        BlockState under = e.get(bx, top, bz);
        // Snow is not stacked on existing snow layers. Leaves take snow even though their top face
        // is not sturdy.
        if (top + 1 >= e.maxY || under.isAir() || under.is(Blocks.SNOW)
            || (!under.isFaceSturdy(e.chunk, new BlockPos(bx, top, bz), Direction.UP)
            && !under.is(BlockTags.LEAVES))) {
            return;
        }
        int layers = 1 + (int) Math.round((1.0 - k) * 6.0 * vnoise(bx, bz, 6.0, 25));
        // Eight or more layers become a full snow block with the remainder on top. For example, 9
        // gives a block plus 2 layers.
        if (layers >= 8) {
            e.set(bx, top + 1, bz, Blocks.SNOW_BLOCK.defaultBlockState());
            if (top + 2 < e.maxY) {
                e.set(bx, top + 2, bz, Blocks.SNOW.defaultBlockState()
                    .setValue(SnowLayerBlock.LAYERS, Math.min(8, layers - 7)));
            }
        } else {
            e.set(bx, top + 1, bz, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers));
        }
    }

    private static BlockState cryo() {
        return DoomBlocks.CRYO_ICE.get().defaultBlockState();
    }
}
