// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AmethystClusterBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    private final float height, offset;

    public AmethystClusterBlock(float height, float aabbOffset, BlockBehaviour.Properties properties) {
        super(properties);
        this.height = height;
        this.offset = aabbOffset;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only facing is defined here. Minecraft's cluster also has a waterlogged property, set on
        // placement in water, and checks that the supporting block holds it.
        builder.add(FACING);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        double lo = offset / 16.0, hi = 1 - lo, h = height / 16.0;
        return switch (state.getValue(FACING)) {
            case UP -> Shapes.box(lo, 0, lo, hi, h, hi);
            case DOWN -> Shapes.box(lo, 1 - h, lo, hi, 1, hi);
            case NORTH -> Shapes.box(lo, lo, 1 - h, hi, hi, 1);
            case SOUTH -> Shapes.box(lo, lo, 0, hi, hi, h);
            case EAST -> Shapes.box(0, lo, lo, h, hi, hi);
            case WEST -> Shapes.box(1 - h, lo, lo, 1, hi, hi);
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }
}
