/*
 * An armor piece bound to one Suit. Its durability is the suit's multiplier scaled for the piece
 * type. Doomsday pieces add max health through modifiers built once and kept, Nanoweave pieces
 * mend themselves while carried, and the tooltip shows the set bonus plus, for three suits, a
 * per-piece line.
 */
package dev.doomsday.gear;

import dev.doomsday.Doomsday;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * One piece of a suit, with its per-suit passives and tooltip.
 */
public class SuitItem extends ArmorItem {

    public final Suit suit;
    /**
     * Filled on first request for Doomsday pieces and reused after that; it stays null for every
     * other suit.
     */
    @Nullable private ItemAttributeModifiers withHealth;

    public SuitItem(Suit suit, ArmorItem.Type type, Item.Properties props) {
        // For example, a Nanoweave chestplate gets the chestplate base times 37.
        super(suit.material(), type, props.durability(type.getDurability(suit.durability())));
        this.suit = suit;
    }

    /** Each Doomsday piece adds 2 max health; the modifiers are built once and cached. */
    @Override public ItemAttributeModifiers getDefaultAttributeModifiers() {
        ItemAttributeModifiers base = super.getDefaultAttributeModifiers();
        if (suit != Suit.DOOMSDAY) return base;
        if (withHealth == null) {
            // The id includes the piece type, so the four pieces stack rather than replace each
            // other: a full set gives +8 max health. The slot group limits each bonus to the slot
            // where that piece is worn.
            withHealth = base.withModifierAdded(Attributes.MAX_HEALTH,
                new AttributeModifier(Doomsday.id("doomsday_plate." + type.getName()), 2.0,
                    AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.bySlot(type.getSlot()));
        }
        return withHealth;
    }

    @Override public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Nanoweave slowly mends itself while carried
        if (suit == Suit.NANOWEAVE && !level.isClientSide && holder.tickCount % 40 == 0
                && stack.isDamaged()) stack.setDamageValue(stack.getDamageValue() - 1);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips,
            TooltipFlag flag) {
        // The key comes from the suit id. Every piece shows the set header and the suit's
        // description, and only Scarwalker, Doomsday and Nanoweave add a per-piece line.
        String k = "tooltip.doomsday.suit." + suit.id;
        tips.add(Component.translatable("tooltip.doomsday.suit.set").withStyle(ChatFormatting.GOLD));
        tips.add(Component.translatable(k).withStyle(ChatFormatting.GRAY));
        if (suit == Suit.SCARWALKER)
            tips.add(Component.translatable("tooltip.doomsday.suit.scarwalker.piece").withStyle(ChatFormatting.DARK_AQUA));
        else if (suit == Suit.DOOMSDAY)
            tips.add(Component.translatable("tooltip.doomsday.suit.doomsday.piece").withStyle(ChatFormatting.DARK_AQUA));
        else if (suit == Suit.NANOWEAVE)
            tips.add(Component.translatable("tooltip.doomsday.suit.nanoweave.piece").withStyle(ChatFormatting.DARK_AQUA));
    }
}
