/*
 * Client-to-server record carrying a weapon index. On the main thread, handle finds the first hand
 * of the sender that holds an uplink and stores Weapon.byIndex of that index there through
 * UplinkItem.select. Nothing is stored if the sender is missing or neither hand holds an uplink.
 */
package dev.doomsday.network;

import dev.doomsday.Doomsday;
import dev.doomsday.core.Weapon;
import dev.doomsday.item.UplinkItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> Server: die gewaehlte Waffe - der Server schreibt sie in den
 *  ersten Uplink, den der Spieler in einer Hand haelt. */
public record SelectWeaponPacket(int weapon) implements CustomPacketPayload {

    public static final Type<SelectWeaponPacket> TYPE = new Type<>(Doomsday.id("select_weapon"));
    public static final StreamCodec<FriendlyByteBuf, SelectWeaponPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(p, buf), SelectWeaponPacket::decode);

    @Override
    public Type<SelectWeaponPacket> type() {
        return TYPE;
    }

    public static void encode(SelectWeaponPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.weapon);
    }

    public static SelectWeaponPacket decode(FriendlyByteBuf buf) {
        return new SelectWeaponPacket(buf.readVarInt());
    }

    public static void handle(SelectWeaponPacket p, IPayloadContext ctx) {
        // Resolved on the network thread. The queued task returns at once when this is null.
        ServerPlayer sender = ctx.player() instanceof ServerPlayer sp ? sp : null;
        ctx.enqueueWork(() -> {
            if (sender == null) return;
            // values() lists MAIN_HAND before OFF_HAND, so when both hands hold an uplink only the
            // main-hand one changes.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = sender.getItemInHand(hand);
                if (stack.getItem() instanceof UplinkItem) {
                    UplinkItem.select(stack, Weapon.byIndex(p.weapon));
                    // Stopping after the first match leaves the off-hand uplink untouched.
                    return;
                }
            }
        });
    }
}
