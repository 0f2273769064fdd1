// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LAYERS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.box(0, 0, 0, 1, state.getValue(LAYERS) / 8.0, 1);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.box(0, 0, 0, 1, (state.getValue(LAYERS) - 1) / 8.0, 1);
    }

    /** A layer can be built over while it is less than full. */
    @Override
    public boolean replaceable(BlockState state) {
        // Here only a single layer is replaceable, while Minecraft also lets a placed snow layer
        // add onto any stack under eight.
        return state.getValue(LAYERS) == 1 || super.replaceable(state);
    }

    @Override
    public boolean solid(BlockState state) {
        return !properties.forceSolidOff && state.getValue(LAYERS) > 1 || properties.forceSolidOn;
    }
}
