/*
 * Defines a see-through ice that works on adjacent fluids. On each random tick it checks its six
 * neighbours: water sources become ice, and lava becomes obsidian or cobblestone. It also renders
 * fully bright and lets skylight pass straight down.
 */
package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Ice that freezes neighbouring water sources and quenches neighbouring lava. */
public class CryoIceBlock extends HalfTransparentBlock {
    public CryoIceBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A shade brightness of 1.0 keeps faces next to this block from being darkened by ambient
        // occlusion.
        return 1.0f;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** Checks all six neighbours: water sources turn to ice, lava to obsidian (source) or cobblestone. */
    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState there = level.getBlockState(n);
            FluidState f = there.getFluidState();
            // Skips blocks with no fluid, and fluid-holding blocks that are not liquid blocks
            // themselves, so only actual liquid blocks get replaced.
            if (f.isEmpty() || !there.liquid()) continue;
            // Flowing water is left alone; only a water source freezes.
            if (f.is(Fluids.WATER) && f.isSource()) {
                level.setBlock(n, Blocks.ICE.defaultBlockState(), 3);
            } else if (f.is(Fluids.LAVA) || f.is(Fluids.FLOWING_LAVA)) {
                // A lava source becomes obsidian and flowing lava becomes cobblestone. The null
                // player in playSound means every nearby player hears the hiss.
                level.setBlock(n, f.isSource() ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState(), 3);
                level.playSound(null, n, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 1.6f);
            }
        }
    }
}
