package dev.doomsday.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A scar in the ground that emits reverse-portal particles.
 *
 * <p>{@code placed=false} marks a generated scar; {@code placed=true} marks one placed by a
 * player. Only placed scars take part in {@link #rift}, which moves a player straight up or
 * down to another placed scar.
 */
public class VoidScarBlock extends Block {
	/**
	 * Defaults to false in the constructor; getStateForPlacement sets it to true, so only scars
	 * placed through placement can be rift endpoints.
	 */
	public static final BooleanProperty PLACED = BooleanProperty.create("placed");

	/** Maximum vertical distance searched for a target scar. */
	public static final int RIFT = 48;

	public VoidScarBlock(BlockBehaviour.Properties props) {
		super(props);
		registerDefaultState(defaultBlockState().setValue(PLACED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(PLACED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		return defaultBlockState().setValue(PLACED, true);
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Placed scars emit particles three times as often as generated ones.
		if (random.nextInt(state.getValue(PLACED) ? 4 : 12) == 0) {
			level.addParticle(ParticleTypes.REVERSE_PORTAL,
					pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble(),
					pos.getZ() + random.nextDouble(), 0, 0, 0);
		}
	}

	/**
	 * Moves the player from the placed scar at {@code from} to the nearest placed scar above
	 * or below it, up to {@link #RIFT} blocks away, whose two blocks above are free of
	 * collision. Returns whether the player was moved.
	 */
	public static boolean rift(ServerPlayer p, BlockPos from, boolean up) {
		Level level = p.level();
		BlockState here = level.getBlockState(from);
		// The starting block must itself be a placed scar, or nothing happens.
		if (!(here.getBlock() instanceof VoidScarBlock) || !here.getValue(PLACED)) {
			return false;
		}
		// The search runs nearest first, so the first scar that qualifies wins. Distance 1 is
		// skipped, so an adjacent scar is never a target.
		for (int d = 2; d <= RIFT; d++) {
			BlockPos to = from.above(up ? d : -d);
			BlockState s = level.getBlockState(to);
			if (!(s.getBlock() instanceof VoidScarBlock) || !s.getValue(PLACED)) {
				continue;
			}
			// Only collision shapes are tested, so blocks without collision above the target do
			// not block the rift.
			if (!level.getBlockState(to.above()).getCollisionShape(level, to.above()).isEmpty()
					|| !level.getBlockState(to.above(2)).getCollisionShape(level, to.above(2)).isEmpty()) {
				continue; // no room to stand on this scar
			}
			// The first sound is played at the departure point, because the player's position is
			// read before teleportTo moves them.
			level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.6F, 1.4F);
			// The player lands standing on top of the target scar, with X and Z unchanged.
			p.teleportTo(p.getX(), to.getY() + 1, p.getZ());
			// Clears fall distance so a long drop through the rift does not turn into fall damage.
			p.fallDistance = 0;
			level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.6F, 1.8F);
			((ServerLevel) level).sendParticles(ParticleTypes.REVERSE_PORTAL, p.getX(), p.getY() + 0.5, p.getZ(),
					30, 0.3, 0.6, 0.3, 0.05);
			return true;
		}
		return false;
	}
}
