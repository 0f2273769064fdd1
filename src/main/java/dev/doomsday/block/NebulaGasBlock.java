package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block of glowing nebula gas left by the galaxy strikes. It can be walked through, and a glass
 * bottle used on it bottles it.
 */
public class NebulaGasBlock extends Block {
    /**
     * The gas colour, 0 to 3; the strikes that place the gas pick it per column.
     */
    public static final IntegerProperty HUE = IntegerProperty.create("hue", 0, 3);

    public NebulaGasBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(defaultBlockState().setValue(HUE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HUE);
    }

    /**
     * A full outline, though the gas has no collision: the player's crosshair must hit it for the
     * glass-bottle right-click to reach it.
     */
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.block();
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes through, so a cloud of gas does not darken the ground beneath it.
        return true;
    }
}
