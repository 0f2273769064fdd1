package dev.doomsday.item;

import dev.doomsday.client.GuideScreen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Das Feldhandbuch: Rechtsklick oeffnet den Handbuch-Screen. Jeder
 *  Spieler bekommt es beim ersten Login einmal ausgehaendigt. */
@EventBusSubscriber(modid = "doomsday")
public class FieldManualItem extends Item {

    /** Marker in den persistierten Spielerdaten (PlayerPersisted). */
    private static final String GIVEN = "doomsday.manual_given";

    public FieldManualItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen opens only on the client. The server side just returns the result without
        // doing anything.
        if (level.isClientSide) GuideScreen.open();
        // Both sides use the same held stack, which is never consumed; sidedSuccess reports
        // success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.translatable("tooltip.doomsday.field_manual").withStyle(ChatFormatting.GRAY));
    }

    /** Erster Login -> Handbuch ins Inventar (oder vor die Fuesse,
     *  falls das Inventar voll ist). */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player p = event.getEntity();
        // getCompound hands back a new empty tag when "PlayerPersisted" is missing, and that tag
        // is not attached yet.
        CompoundTag persisted = p.getPersistentData().getCompound("PlayerPersisted");
        // Once the marker is set, every later login returns here with no item and no message.
        if (persisted.getBoolean(GIVEN)) return;
        // Marker zuerst setzen: so bekommt ein Spieler nie zwei
        // Handbuecher, auch wenn das erste auf den Boden fiel.
        persisted.putBoolean(GIVEN, true);
        // Needed on the very first login, because the tag above was detached and the marker would
        // otherwise be lost.
        p.getPersistentData().put("PlayerPersisted", persisted);

        ItemStack manual = new ItemStack(DoomItems.FIELD_MANUAL.get());
        // add returns false when the stack could not be placed; the manual is then dropped at the
        // player's position.
        if (!p.getInventory().add(manual)) {
            p.drop(manual, false);
        }
        p.sendSystemMessage(Component.translatable("message.doomsday.manual_given")
                .withStyle(ChatFormatting.GOLD));
    }
}
