/*
 * A single-stack item whose only addition to a plain Item is a gray translated tooltip line; all
 * other behaviour comes from the Item base class.
 */
package dev.doomsday.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Der Geigerzaehler. */
public class GeigerCounterItem extends Item {

    public GeigerCounterItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.translatable("tooltip.doomsday.geiger").withStyle(ChatFormatting.GRAY));
    }
}
