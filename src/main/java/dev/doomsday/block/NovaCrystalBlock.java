package dev.doomsday.block;

import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A green crystal cluster grown out of a nova crater's floor. It faces the way FACING says, like
 * an amethyst cluster, and it is radioactive.
 */
public class NovaCrystalBlock extends AmethystClusterBlock implements Radioactive {

  /**
   * Chosen here, as nothing else sets it: above the ash block (0.3), below the Wolf-Rayet ore
   * (0.8). One crystal alone stays under the 0.6 threshold even right beside it.
   */
  private static final float DOSE = 0.5f;

  /**
   * Height 7 and inset 3, the shape of a full amethyst cluster.
   */
  public NovaCrystalBlock(BlockBehaviour.Properties props) {
    super(7, 3, props);
  }

  @Override
  public float dose() {
    return DOSE;
  }
}
