/*
 * Item that stores the selected Weapon in the stack's custom data under "weapon", as the enum
 * ordinal. Sneak-use opens the arsenal screen on the client. A plain use calls Strikes.call on the
 * server with the stored weapon and plays a click on both sides. The tooltip reads the same stored
 * value, and SelectWeaponPacket writes a new choice on the server through select.
 */
package dev.doomsday.item;

import dev.doomsday.client.ArsenalScreen;
import dev.doomsday.core.Weapon;
import dev.doomsday.strike.Strikes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Der Doomsday Uplink.
 *
 *  - Rechtsklick: ruft einen Schlag mit der gewaehlten Waffe (Strikes.call).
 *  - Sneak + Rechtsklick: Arsenal-Screen zum Wechseln.
 */
public class UplinkItem extends Item {

    public UplinkItem(Properties props) {
        super(props);
    }

    /** Welche Waffe ist gerade gewaehlt? Persistiert im ItemStack. */
    public static Weapon selected(ItemStack stack) {
        // copyTag works on a copy, so reading never changes the stack. getInt yields 0 for a
        // missing key, so a fresh uplink passes index 0 to Weapon.byIndex.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Weapon.byIndex(tag.getInt("weapon"));
    }

    public static void select(ItemStack stack, Weapon w) {
        // Stores the ordinal, so reordering the Weapon constants changes which weapon existing
        // stacks read back.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("weapon", w.ordinal()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // This branch returns before the strike code, so a sneak-use never fires, even on the
        // server.
        if (player.isShiftKeyDown()) {
            if (level.isClientSide) ArsenalScreen.open(hand);
            return InteractionResultHolder.success(stack);
        }

        // Both sides reach this line, but only the server triggers the strike. The client only
        // plays the click sound below.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            Strikes.call(sp, selected(stack));
        }
        player.playSound(SoundEvents.STONE_BUTTON_CLICK_ON, 0.6f, 1.6f);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint is suppressed in every case, even on an enchanted stack.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips, TooltipFlag flag) {
        Weapon w = selected(stack);
        tips.add(Component.translatable("tooltip.doomsday.armed",
                w.title().withStyle(s -> s.withColor(w.color))));
        tips.add(w.codename().withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        tips.add(Component.empty());
        tips.add(Component.translatable("tooltip.doomsday.use").withStyle(ChatFormatting.GRAY));
        tips.add(Component.translatable("tooltip.doomsday.sneak").withStyle(ChatFormatting.GRAY));
        tips.add(Component.translatable("tooltip.doomsday.warning").withStyle(ChatFormatting.DARK_RED));
    }
}
