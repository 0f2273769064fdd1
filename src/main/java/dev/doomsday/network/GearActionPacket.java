/*
 * Client-to-server record carrying one action code. On the main thread, handle drops packets from
 * a missing or spectating sender. A leap needs a full Starmatter or Doomsday suit; it clears fall
 * distance, sends the LEAP spark and plays a chime. Rift codes are passed to VoidScarBlock.rift
 * with the block under the player and the direction.
 */
package dev.doomsday.network;

import dev.doomsday.Doomsday;
import dev.doomsday.block.VoidScarBlock;
import dev.doomsday.gear.Spark;
import dev.doomsday.gear.Suit;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: Aktionen aus der Ruestung, die der Server ausfuehrt -
 *  der Sprung (setzt die Fallhoehe zurueck) und der Riss nach oben oder
 *  unten. Der Server prueft selbst, ob der Anzug voll ist. */
public record GearActionPacket(int action) implements CustomPacketPayload {

    public static final Type<GearActionPacket> TYPE = new Type<>(Doomsday.id("gear_action"));
    public static final StreamCodec<FriendlyByteBuf, GearActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(p, buf), GearActionPacket::decode);

    /**
     * Codes sent as a VarInt. Any other value falls into the empty default branch and is ignored.
     */
    public static final int LEAP = 0, RIFT_UP = 1, RIFT_DOWN = 2;

    @Override
    public Type<GearActionPacket> type() {
        return TYPE;
    }

    public static void encode(GearActionPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.action);
    }

    public static GearActionPacket decode(FriendlyByteBuf buf) {
        return new GearActionPacket(buf.readVarInt());
    }

    public static void handle(GearActionPacket p, IPayloadContext ctx) {
        ServerPlayer sender = ctx.player() instanceof ServerPlayer sp ? sp : null;
        ctx.enqueueWork(() -> {
            if (sender == null || sender.isSpectator()) return;
            switch (p.action) {
                case LEAP -> {
                    // Sprung: nur mit vollem Starmatter- oder Doomsday-Anzug.
                    boolean starfall = Suit.STARMATTER.full(sender);
                    // Either full suit is enough: a full Starmatter suit passes at once, otherwise
                    // a full Doomsday suit is checked, and with neither the leap is dropped.
                    if (!starfall && !Suit.DOOMSDAY.full(sender)) return;
                    // Fall damage comes from fallDistance, so clearing it means height gained
                    // before the leap is not counted on landing.
                    sender.fallDistance = 0;
                    Spark.LEAP.send(
                            sender.serverLevel(), sender.position(), sender.position(), 0f, sender.getId());
                    // A null player argument means the chime is sent to everyone nearby, the
                    // leaping player included.
                    sender.level().playSound(null, sender.getX(), sender.getY(), sender.getZ(),
                            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.8f);
                }
                case RIFT_UP, RIFT_DOWN -> {
                    // getOnPos is the block the player stands on. The boolean is true for RIFT_UP
                    // and false for RIFT_DOWN.
                    VoidScarBlock.rift(sender, sender.getOnPos(), p.action == RIFT_UP);
                }
                default -> {
                }
            }
        });
    }
}
