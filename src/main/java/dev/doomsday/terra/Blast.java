package dev.doomsday.terra;

import dev.doomsday.block.AshLayerBlock;
import dev.doomsday.block.CharredLogBlock;
import dev.doomsday.block.DoomBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared blast effects, applied one terrain column at a time, and the material picks for ejecta.
 */
public final class Blast {
    private Blast() {}

    /** The thermal character of the source: nuclear and thermal sources char, shock mostly does not. */
    public enum Heat { NUCLEAR, THERMAL, SHOCK }

    /**
     * Blast one column at intensity {@code k} (0 at ground zero, growing outward): strip or char logs,
     * clear trees and plants, boil off shallow water, scorch soil, glass sand and melt snow and ice at
     * the ground, then drop fallout ash (nuclear) or fire on a solid surface. Returns the ground height
     * after the blast.
     */
    public static int column(ChunkEditor e, int x, int z, double k,
            Heat heat, double ashChance) {
        int top = e.top(x, z);
        int ground = e.ground(x, z);
        RandomSource r = e.random;

        // Only blocks above the ground are scanned here; the ground block gets a single pass of
        // its own after the loop.
        for (int y = top; y > ground; y--) {
            BlockState s = e.get(x, y, z);
            if (s.isAir()) continue;
            if (s.is(BlockTags.LOGS)) {
                // Drawn for every log, even when unused, so each chunk's random sequence stays the
                // same; reordering draws changes every later pick.
                boolean stump = y <= ground + 1 + r.nextInt(3);
                if (k < 0.25 && heat != Heat.SHOCK) {
                    e.set(x, y, z, stump && r.nextFloat() < 0.6F ? CharredLogBlock.fresh() : ChunkEditor.AIR);
                } else if (k < 0.85 && heat != Heat.SHOCK || r.nextFloat() < 1.2 - k) {
                    BlockState charred = CharredLogBlock.fresh();
                    if (s.hasProperty(RotatedPillarBlock.AXIS)) {
                        charred = charred.setValue(RotatedPillarBlock.AXIS, s.getValue(RotatedPillarBlock.AXIS));
                    }
                    // Past k = 0.4 a shock source keeps the original log, with its wood type and
                    // axis; it only chars closer in.
                    e.set(x, y, z, heat == Heat.SHOCK && k > 0.4 ? s : charred);
                }
            } else if (Materials.isTree(s)) {
                // Below 0.75 trees always go. From there a growing share survives: 45% at k = 0.75
                // and 70% at k = 1.0.
                if (k >= 0.75 && r.nextFloat() >= 1.3 - k) continue;
                e.set(x, y, z, ChunkEditor.AIR);
            } else if (Materials.isWater(s)) {
                if (heat != Heat.SHOCK && k < 0.35 && y > top - 4) e.set(x, y, z, ChunkEditor.AIR);
            } else if (Materials.isPlant(s) || s.is(Blocks.SNOW)) {
                e.set(x, y, z, ChunkEditor.AIR);
            }
        }

        // The ground block itself.
        if (ground >= e.minY) {
            BlockState g = e.get(x, ground, z);
            BlockState next = null;
            if (Materials.isSoil(g)) {
                // Soil turns scorched below 0.55. Below 0.85 it becomes 60% coarse dirt and 40%
                // scorched. Farther out it becomes coarse dirt with chance 1.2 - k (20% at k =
                // 1.0), and is otherwise unchanged.
                next = k < 0.55 ? DoomBlocks.SCORCHED_EARTH.get().defaultBlockState()
                        : k < 0.85
                                ? (r.nextFloat() < 0.6F
                                        ? Blocks.COARSE_DIRT.defaultBlockState()
                                        : DoomBlocks.SCORCHED_EARTH.get().defaultBlockState())
                                : (r.nextFloat() < 1.2 - k ? Blocks.COARSE_DIRT.defaultBlockState() : null);
                // Shock overrides the pick above, but the draw above has already been made, so the
                // sequence stays fixed.
                if (heat == Heat.SHOCK && k > 0.5) {
                    next = r.nextFloat() < 0.5F ? Blocks.COARSE_DIRT.defaultBlockState() : null;
                }
            } else if (Materials.isSand(g) && heat != Heat.SHOCK && k < 0.45) {
                next = heat == Heat.NUCLEAR ? DoomBlocks.TRINITITE.get().defaultBlockState()
                        : Blocks.GLASS.defaultBlockState();
            } else if (g.is(Blocks.SNOW_BLOCK) || g.is(Blocks.ICE) || g.is(Blocks.PACKED_ICE)) {
                // Snow and ice vanish close in and melt to water farther out.
                next = heat == Heat.SHOCK ? null : k < 0.5 ? ChunkEditor.AIR : Blocks.WATER.defaultBlockState();
            }
            if (next != null) {
                e.set(x, ground, z, next);
                // When the ground is aired, the returned height drops by exactly one; what lies
                // beneath is not rescanned.
                if (next.isAir()) ground--;
            }
        }
        // Ash and fire only land on a solid, non-fluid surface block.
        int surface = e.top(x, z);
        BlockState under = e.get(x, surface, z);
        boolean solid = !under.isAir() && under.getFluidState().isEmpty()
                && under.isSolidRender(e.chunk, new BlockPos(x, surface, z));
        // An empty column gives minY - 1, which reads as air and never counts as solid.
        if (solid && surface + 1 < e.maxY) {
            // Ash chance falls with distance: with ashChance 0.5 it is 55% at k = 0 and 5% at k =
            // 1.0.
            if (heat == Heat.NUCLEAR && r.nextFloat() < ashChance * (1.1 - k)) {
                // This gives 1 to 3 layers at ground zero, and always 1 from k = 2/3 outward.
                int layers = 1 + (int) ((1.0 - k) * 3.0 * r.nextFloat());
                e.set(x, surface + 1, z, DoomBlocks.FALLOUT_ASH.get().defaultBlockState()
                        .setValue(AshLayerBlock.LAYERS, Math.min(8, layers)));
            } else if (heat != Heat.SHOCK && k > 0.2 && k < 0.9 && r.nextFloat() < 0.035) {
                e.set(x, surface + 1, z, Blocks.FIRE.defaultBlockState());
                // The queued tick lets the fire burn and spread once finish() schedules it.
                e.wake(x, surface + 1, z);
            }
        }
        return ground;
    }

    /**
     * One block of ejecta; hot ejecta may be cooled slag. Uses the editor's seeded RandomSource, so
     * rerunning a strike on the same chunk picks the same rubble.
     */
    public static BlockState ejecta(ChunkEditor e, double heatK) {
        RandomSource r = e.random;
        // The slag roll is only made when heatK > 0.6, so hotter ejecta uses one more random draw.
        if (heatK > 0.6 && r.nextFloat() < 0.25F) return DoomBlocks.COOLED_SLAG.get().defaultBlockState();
        return Materials.pick(r,
                Blocks.COBBLESTONE, 3,
                Blocks.GRAVEL, 3,
                Blocks.TUFF, 2,
                Blocks.COBBLED_DEEPSLATE, 1.5,
                DoomBlocks.SCORCHED_EARTH.get(), 2,
                Blocks.ANDESITE, 1);
    }
}
