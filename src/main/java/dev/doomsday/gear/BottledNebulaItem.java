package dev.doomsday.gear;

import net.minecraft.world.item.Item;

/** Nebula gas in a glass bottle, filled by using a bottle on the gas. */
public class BottledNebulaItem extends Item {

    public BottledNebulaItem(Properties props) {
        super(props);
    }
}
