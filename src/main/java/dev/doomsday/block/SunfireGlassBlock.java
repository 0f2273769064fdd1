package dev.doomsday.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * By day, with open sky above, the glass drives the first growable plant up to six blocks below
 * it through a few extra random ticks. After dark the panes run quiet.
 */
public class SunfireGlassBlock extends TransparentBlock {

  /**
   * codec() returns this. simpleCodec rebuilds the block from its Properties alone.
   */
  public static final MapCodec<SunfireGlassBlock> CODEC = simpleCodec(SunfireGlassBlock::new);

  public SunfireGlassBlock(BlockBehaviour.Properties props) {
    super(props);
  }

  @Override
  public MapCodec<? extends TransparentBlock> codec() {
    return CODEC;
  }

  @Override
  public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    // Nothing happens at night, or when the block above cannot see the sky.
    if (!level.isDay() || !level.canSeeSky(pos.above())) {
      return;
    }
    // Descend the column; push the first growable plant we find, then stop.
    BlockPos.MutableBlockPos m = pos.mutable();
    // Looks at most six blocks down, d = 1 to 6.
    for (int d = 1; d <= 6; d++) {
      m.move(0, -1, 0);
      BlockState s = level.getBlockState(m);
      if (s.getBlock() instanceof BonemealableBlock && s.isRandomlyTicking()) {
        // Gives up to three extra ticks. The state is re-read each time because a tick may grow or
        // replace the plant, and once it stops random ticking the loop ends early.
        for (int k = 0; k < 3; k++) {
          s = level.getBlockState(m);
          if (!s.isRandomlyTicking()) {
            break;
          }
          // An immutable copy, so later moves of m cannot shift the position the plant keeps.
          s.randomTick(level, m.immutable(), random);
        }
        level.sendParticles(ParticleTypes.WAX_ON,
            m.getX() + 0.5, m.getY() + 0.8, m.getZ() + 0.5, 2, 0.25, 0.2, 0.25, 0);
        return;
      }
      if (!s.isAir() && !(s.getBlock() instanceof SunfireGlassBlock)) {
        return; // anything but air or more sunfire glass blocks the light
      }
    }
  }

  @Override
  public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    if (random.nextInt(60) == 0 && level.getBlockState(pos.above()).isAir()) {
      level.addParticle(ParticleTypes.SMALL_FLAME,
          pos.getX() + random.nextDouble(), pos.getY() + 1.02, pos.getZ() + random.nextDouble(),
          0, 0.01, 0);
    }
  }
}
