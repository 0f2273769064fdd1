/*
 * Sorts block states into the groups that terrain work acts on: surface cover, trees, plants,
 * water, lava, unbreakable blocks, soil, sand and stone. It also makes weighted random picks for
 * stage palettes. Each predicate is a stateless test on block tags, specific blocks or fluid
 * state, and isCover builds on isTree and isPlant.
 */
package dev.doomsday.terra;

import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Block classification used by terrain work.
 */
public final class Materials {
    private Materials() {}

    /**
     * Blocks lying on the surface: trees, plants, snow layers (not snow blocks) and fluids
     * other than ice.
     */
    public static boolean isCover(BlockState s) {
        // && binds tighter than ||, so SNOW_BLOCK is excluded only from the snow-tag test and ICE
        // only from the fluid test. Any block with a non-empty fluid state, such as a waterlogged
        // one, counts as cover.
        return isTree(s) || isPlant(s) || s.is(Blocks.SNOW) || s.is(BlockTags.SNOW) && !s.is(Blocks.SNOW_BLOCK) || !s.getFluidState().isEmpty() && s.getBlock() != Blocks.ICE;
    }

    /** Trunks, canopies and the growths attached to them. */
    public static boolean isTree(BlockState s) {
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(Blocks.MUSHROOM_STEM)
                || s.is(Blocks.BROWN_MUSHROOM_BLOCK) || s.is(Blocks.RED_MUSHROOM_BLOCK)
                || s.is(Blocks.VINE) || s.is(Blocks.BEE_NEST) || s.is(Blocks.COCOA)
                || s.is(Blocks.MANGROVE_ROOTS) || s.is(Blocks.MUDDY_MANGROVE_ROOTS)
                || s.is(BlockTags.WART_BLOCKS);
    }

    /**
     * Surface vegetation, including any replaceable, non-fluid, non-air block.
     */
    public static boolean isPlant(BlockState s) {
        // The first clause makes any replaceable, fluid-free block a plant even when it is not
        // listed below. Air is excluded so that empty space never counts as vegetation.
        return s.canBeReplaced() && s.getFluidState().isEmpty() && !s.isAir() || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
                || s.is(BlockTags.CROPS) || s.is(Blocks.CACTUS) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.BAMBOO)
                || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)
                || s.is(BlockTags.CORAL_PLANTS) || s.is(Blocks.KELP) || s.is(Blocks.KELP_PLANT)
                || s.is(Blocks.SEAGRASS) || s.is(Blocks.TALL_SEAGRASS);
    }

    public static boolean isWater(BlockState s) {
        // Checks both the source and the flowing variant, so any water block matches.
        return s.getFluidState().is(Fluids.WATER) || s.getFluidState().is(Fluids.FLOWING_WATER);
    }

    public static boolean isLava(BlockState s) {
        return s.getFluidState().is(Fluids.LAVA) || s.getFluidState().is(Fluids.FLOWING_LAVA);
    }

    /** Indestructible and technical blocks. */
    public static boolean isUnbreakable(BlockState s) {
        return s.is(Blocks.BEDROCK) || s.is(Blocks.END_PORTAL_FRAME) || s.is(Blocks.BARRIER)
                || s.is(Blocks.COMMAND_BLOCK) || s.is(Blocks.CHAIN_COMMAND_BLOCK)
                || s.is(Blocks.REPEATING_COMMAND_BLOCK) || s.is(Blocks.STRUCTURE_BLOCK) || s.is(Blocks.JIGSAW);
    }

    public static boolean isSoil(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(Blocks.FARMLAND) || s.is(Blocks.DIRT_PATH) || s.is(Blocks.CLAY) || s.is(Blocks.MUD);
    }

    public static boolean isSand(BlockState s) {
        return s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL);
    }

    /** Stone, in the world-generation sense. */
    public static boolean isStone(BlockState s) {
        return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
                || s.is(Blocks.COBBLESTONE) || s.is(Blocks.MOSSY_COBBLESTONE)
                || s.is(BlockTags.TERRACOTTA) || s.is(Blocks.SANDSTONE) || s.is(Blocks.RED_SANDSTONE);
    }

    /** Weighted pick for stage palettes: pairs of (block, weight) alternate in varargs. */
    public static BlockState pick(RandomSource random, Object... blockWeightPairs) {
        float total = 0;
        // Weights sit at odd indices and may be any Number; they are summed as floats.
        for (int i = 1; i < blockWeightPairs.length; i += 2) total += ((Number) blockWeightPairs[i]).floatValue();
        // x is uniform in [0, total). For the pairs (stone, 3, dirt, 1), total is 4: x = 2.5 drops
        // to -0.5 and picks stone, while x = 3.5 drops to 0.5, then -0.5, and picks dirt.
        float x = random.nextFloat() * total;
        for (int i = 0; i + 1 < blockWeightPairs.length; i += 2) {
            x -= ((Number) blockWeightPairs[i + 1]).floatValue();
            if (x <= 0) return state(blockWeightPairs[i]);
        }
        // Fallback for when float rounding leaves x just above zero after every weight is
        // subtracted; it returns the last block.
        return state(blockWeightPairs[blockWeightPairs.length - 2]);
    }

    private static BlockState state(Object o) {
        // Entries may be a BlockState, used as is, or a Block, converted to its default state. Any
        // other type throws ClassCastException.
        return o instanceof BlockState bs ? bs : ((Block) o).defaultBlockState();
    }

}
