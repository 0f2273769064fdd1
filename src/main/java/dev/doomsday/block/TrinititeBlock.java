package dev.doomsday.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Green glass fused out of the ground by a nuclear blast. Like fused glass, but radioactive. */
public class TrinititeBlock extends TransparentBlock implements Radioactive {

  /**
   * Chosen here, as nothing else sets it: between fallout ash (0.12) and the ash block (0.3). A
   * single trinitite floor underfoot then sums to about 4.8 in Radiation, Irradiated IV.
   */
  private static final float DOSE = 0.2f;

  /**
   * codec() returns this. simpleCodec rebuilds the block from its Properties alone.
   */
  public static final MapCodec<TrinititeBlock> CODEC = simpleCodec(TrinititeBlock::new);

  public TrinititeBlock(BlockBehaviour.Properties props) {
    super(props);
  }

  @Override
  public MapCodec<? extends TransparentBlock> codec() {
    return CODEC;
  }

  @Override
  public float dose() {
    return DOSE;
  }
}
