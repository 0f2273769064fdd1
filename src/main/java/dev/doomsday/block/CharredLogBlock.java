/*
 * Models a scorched log that adds a smouldering flag to the usual pillar axis. fresh() hands out a
 * hot state, and each random tick cools it with one chance in six. On the client, animateTick
 * decorates hot logs with flame and smoke. Once a log is cold, isRandomlyTicking returns false, so
 * the block costs no random ticks.
 */
package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Scorched timber. A fresh one smoulders for a while, giving off flame and smoke,
 * until it cools.
 */
public class CharredLogBlock extends RotatedPillarBlock {
    public static final BooleanProperty SMOULDERING = BooleanProperty.create("smouldering");

    public CharredLogBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state is vertical and cold, so a log obtained from defaultBlockState never
        // smoulders; only fresh() gives a hot one.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y).setValue(SMOULDERING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The property has to be declared here, or every setValue(SMOULDERING, ...) throws because
        // the state definition would lack it.
        builder.add(SMOULDERING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Starting from defaultBlockState makes a hand-placed log cold, with its axis taken from
        // the clicked face: clicking the top of a block gives Axis.Y.
        return defaultBlockState().setValue(AXIS, ctx.getClickedFace().getAxis());
    }

    /** Only hot timber ticks. Cold ones cost the world nothing. */
    @Override
    public boolean isRandomlyTicking(BlockState state) { return state.getValue(SMOULDERING); }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // One tick in six it cools and stops smouldering.
        if (random.nextInt(6) == 0) {
            // Flag 2 sends the new state to clients, so they stop drawing the particles once the
            // log has cooled.
            level.setBlock(pos, state.setValue(SMOULDERING, false), 2);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Cold logs show nothing. A hot one spawns, per client animate tick, a flame one time in
        // five at a random point inside the block, and smoke one time in three just above its top
        // centre.
        if (!state.getValue(SMOULDERING)) return;
        if (random.nextInt(5) == 0) {
            level.addParticle(ParticleTypes.SMALL_FLAME,
                    pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(), pos.getZ() + random.nextDouble(),
                    0, 0.01, 0);
        }
        if (random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.SMOKE,
                    pos.getX() + 0.5 + random.nextGaussian() * 0.2, pos.getY() + 1.0, pos.getZ() + 0.5 + random.nextGaussian() * 0.2,
                    0, 0.04, 0);
        }
    }

    /** A freshly scorched log is smouldering. */
    public static BlockState fresh() {
        return DoomBlocks.CHARRED_LOG.get().defaultBlockState().setValue(SMOULDERING, true);
    }
}
