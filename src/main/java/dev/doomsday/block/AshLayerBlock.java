package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A dusting of fallen ash: snow layers that never melt and carry a radiation dose. */
public class AshLayerBlock extends SnowLayerBlock implements Radioactive {
    private final float dose;

    public AshLayerBlock(BlockBehaviour.Properties props, float dose) {
        super(props);
        this.dose = dose;
    }

    /**
     * Snow layers melt on random ticks; this does nothing instead, so ash layers never shrink.
     */
    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // ash doesn't melt like snow, it falls and stays
    }

    @Override
    public boolean isRandomlyTicking(BlockState state) {
        // Stops random ticks entirely, so the empty randomTick above is never reached.
        return false;
    }

    @Override
    public float dose() {
        return dose;
    }
}
