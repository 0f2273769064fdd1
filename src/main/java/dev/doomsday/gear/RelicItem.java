/*
 * Relic item that carries an optional Weapon; a null weapon marks the Cataclysm Core, which
 * renders with an enchantment glint and shows a single generic tooltip line instead of the weapon
 * lines.
 */
package dev.doomsday.gear;

import dev.doomsday.core.Weapon;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A relic tied to one weapon. The Cataclysm Core is the same item with no weapon. */
public class RelicItem extends Item {

    /** {@code null} for the Cataclysm Core. */
    @Nullable
    public final Weapon weapon;

    public RelicItem(@Nullable Weapon weapon, Properties props) {
        super(props);
        this.weapon = weapon;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return weapon == null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips, TooltipFlag flag) {
        if (weapon == null) {
            tips.add(Component.translatable("tooltip.doomsday.cataclysm_core")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The from line is tinted with the weapon's color; the description key reuses the same
        // relic string that GearItems registers this item under.
        tips.add(Component.translatable("tooltip.doomsday.relic.from", weapon.title())
                .withStyle(s -> s.withColor(weapon.color)));
        tips.add(Component.translatable("item.doomsday." + Gear.of(weapon).relic + ".desc")
                .withStyle(ChatFormatting.GRAY));
    }
}
