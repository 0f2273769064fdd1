package dev.doomsday.block;

import dev.doomsday.core.Weapon;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The ore of one weapon's relic, seeded into that weapon's scars. Some of them are radioactive. */
public class RelicOreBlock extends RadiantBlock {

  /** The weapon whose relic this ore yields; the dowser and its FX read its colour. */
  public final Weapon weapon;

  /**
   * DoomBlocks gives the Betelgeuse ore 2.0, the Wolf-Rayet ore 0.8 and every other ore 0, which
   * Radiation skips.
   */
  public RelicOreBlock(BlockBehaviour.Properties props, Weapon weapon, float dose) {
    super(props, dose);
    this.weapon = weapon;
  }
}
