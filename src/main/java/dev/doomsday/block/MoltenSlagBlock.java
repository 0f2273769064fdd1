package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Slag still glowing from a strike. It cools into cooled slag; a fire charge melts it again. */
public class MoltenSlagBlock extends Block {
    public MoltenSlagBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Each random tick cools it: the block becomes cooled slag. */
    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Flag 3 updates neighbours and sends the change to clients. Registered with randomTicks,
        // so a block cools after about a minute at the default tick speed.
        level.setBlock(pos, DoomBlocks.COOLED_SLAG.get().defaultBlockState(), 3);
        // A null player plays the hiss to every nearby player.
        level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.3f, 1.4f);
    }
}
