package dev.doomsday.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Rock split along a fault, lining the rifts and shafts that strikes tear open. A plain block. */
public class FaultRockBlock extends Block {

  public FaultRockBlock(BlockBehaviour.Properties props) {
    super(props);
  }
}
