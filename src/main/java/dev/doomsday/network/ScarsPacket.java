/*
 * Server-to-client record with a list of planet scars, each holding weapon, latitude, longitude,
 * seed and scale. encode writes a count, then five fields per scar. decode reads at most 4096
 * scars in the same field order, and handle passes the list to ClientPackets.scars on the client
 * main thread.
 */
package dev.doomsday.network;

import dev.doomsday.Doomsday;
import dev.doomsday.client.ClientPackets;
import dev.doomsday.world.PlanetScars;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> Client: die Narben der Planetenoberflaeche (Waffe, Breite,
 *  Laenge, Seed, Groesse). Beim Lesen auf 4096 Eintraege begrenzt. */
public record ScarsPacket(List<PlanetScars.Scar> scars) implements CustomPacketPayload {

    public static final Type<ScarsPacket> TYPE = new Type<>(Doomsday.id("scars"));
    public static final StreamCodec<FriendlyByteBuf, ScarsPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(p, buf), ScarsPacket::decode);

    @Override
    public Type<ScarsPacket> type() {
        return TYPE;
    }

    public static void encode(ScarsPacket p, FriendlyByteBuf buf) {
        // The count prefix is the full list size; the cap is applied only when reading.
        buf.writeVarInt(p.scars.size());
        for (PlanetScars.Scar s : p.scars) {
            buf.writeVarInt(s.weapon());
            buf.writeFloat(s.lat());
            buf.writeFloat(s.lon());
            buf.writeInt(s.seed());
            buf.writeFloat(s.scale());
        }
    }

    public static ScarsPacket decode(FriendlyByteBuf buf) {
        // If the header says 5000, only the first 4096 scars are read and the bytes of the
        // remaining 904 stay unread.
        int n = Math.min(buf.readVarInt(), 4096);
        List<PlanetScars.Scar> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, so the reads follow the write order: weapon,
            // lat, lon, seed, scale.
            list.add(new PlanetScars.Scar(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readInt(),
                    buf.readFloat()));
        }
        return new ScarsPacket(list);
    }

    public static void handle(ScarsPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPackets.scars(p.scars()));
    }
}
