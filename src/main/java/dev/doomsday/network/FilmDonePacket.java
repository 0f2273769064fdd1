/*
 * Client-to-server record holding a cast token and a hold flag. handle captures the sender, then
 * on the main thread either extends the pending cast for that token by HOLD_STEP ticks or finishes
 * it. Senders that are not a ServerPlayer are ignored.
 */
package dev.doomsday.network;

import dev.doomsday.Doomsday;
import dev.doomsday.core.PendingCasts;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Meldet, dass der Film zu diesem Abwurf (token) fertig ist,
 * oder - mit hold - dass der wartende Abwurf verlaengert werden soll.
 */
public record FilmDonePacket(int token, boolean hold) implements CustomPacketPayload {

    public static final Type<FilmDonePacket> TYPE = new Type<>(Doomsday.id("film_done"));
    /**
     * Wire layout is an int token followed by a boolean, five bytes in all; decode reads in the
     * same order.
     */
    public static final StreamCodec<FriendlyByteBuf, FilmDonePacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(p, buf), FilmDonePacket::decode);

    /** Ticks, um die ein Hold-Paket den wartenden Abwurf verlaengert. */
    public static final int HOLD_STEP = 20;

    @Override
    public Type<FilmDonePacket> type() {
        return TYPE;
    }

    public static void encode(FilmDonePacket p, FriendlyByteBuf buf) {
        buf.writeInt(p.token);
        buf.writeBoolean(p.hold);
    }

    public static FilmDonePacket decode(FriendlyByteBuf buf) {
        return new FilmDonePacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(FilmDonePacket p, IPayloadContext ctx) {
        // The player is captured on the network thread, before the work is queued. A null sender
        // makes the queued task do nothing.
        ServerPlayer sender = ctx.player() instanceof ServerPlayer sp ? sp : null;
        ctx.enqueueWork(() -> {
            // Each hold packet adds HOLD_STEP ticks, so three hold packets push the cast back by
            // 60 ticks. Only a packet with hold false calls finish.
            if (sender != null && p.hold) {
                PendingCasts.extend(sender, p.token, HOLD_STEP);
            } else if (sender != null) {
                PendingCasts.finish(sender, p.token);
            }
        });
    }
}
