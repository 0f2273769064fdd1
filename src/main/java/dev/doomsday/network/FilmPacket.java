package dev.doomsday.network;

import dev.doomsday.Doomsday;
import dev.doomsday.client.ClientPackets;
import dev.doomsday.core.Weapon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client: "Spiel den Film zu diesem Abwurf". Waffe, Seed, das Token
 * fuer die Rueckmeldung (FilmDonePacket), Breite, Laenge und Groesse.
 */
public record FilmPacket(Weapon weapon, int seed, int token, float lat, float lon, float scale)
        implements CustomPacketPayload {

    public static final Type<FilmPacket> TYPE = new Type<>(Doomsday.id("film"));
    public static final StreamCodec<FriendlyByteBuf, FilmPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(p, buf), FilmPacket::decode);

    @Override
    public Type<FilmPacket> type() {
        return TYPE;
    }

    public static void encode(FilmPacket p, FriendlyByteBuf buf) {
        // Weapon goes over the wire as its ordinal, so both sides need the same enum order.
        buf.writeVarInt(p.weapon.ordinal());
        buf.writeInt(p.seed);
        buf.writeInt(p.token);
        buf.writeFloat(p.lat);
        buf.writeFloat(p.lon);
        buf.writeFloat(p.scale);
    }

    public static FilmPacket decode(FriendlyByteBuf buf) {
        // Arguments are read left to right: weapon, seed, token, lat, lon, scale, the same order
        // encode writes them.
        return new FilmPacket(Weapon.byIndex(buf.readVarInt()), buf.readInt(), buf.readInt(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(FilmPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPackets.film(p));
    }
}
