package dev.doomsday.block;

import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A shard of a fallen star standing in a Pleiades crater. It faces the way FACING says, like an
 * amethyst cluster; unlike the nova crystal it is not radioactive.
 */
public class StarShardBlock extends AmethystClusterBlock {

  /**
   * Height 9 and inset 4: a taller, narrower spike than an amethyst cluster (7 and 3).
   */
  public StarShardBlock(BlockBehaviour.Properties props) {
    super(9, 4, props);
  }
}
