package dev.doomsday.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A plain solid block that is simply radioactive. (Ash blocks.) */
public class RadiantBlock extends Block implements Radioactive {

  private final float dose;

  /**
   * The dose is fixed per block type at construction; the ash block passes 0.3.
   */
  public RadiantBlock(BlockBehaviour.Properties props, float dose) {
    super(props);
    this.dose = dose;
  }

  @Override
  public float dose() {
    return dose;
  }
}
