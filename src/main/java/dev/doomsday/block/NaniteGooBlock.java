package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Live nanite goo: charged nanites. It runs down into inert nanite; redstone charges it again. */
public class NaniteGooBlock extends Block {
    public NaniteGooBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Each random tick discharges it: the block becomes inert nanite. */
    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Flag 3 updates neighbours and sends the change to clients, as the charging in GearEvents
        // does.
        level.setBlock(pos, DoomBlocks.INERT_NANITE.get().defaultBlockState(), 3);
    }
}
