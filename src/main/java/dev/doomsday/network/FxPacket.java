/*
 * Server-to-client record describing one visual effect: a kind, two points, entity ids, a float
 * parameter and a seed. encode and decode walk the fields in the same order, and handle queues
 * ClientPackets.fx on the client main thread. Senders usually build it with of and send it through
 * DoomNetwork.fx.
 */
package dev.doomsday.network;

import dev.doomsday.Doomsday;
import dev.doomsday.client.ClientPackets;
import dev.doomsday.core.FxType;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Clients: "Spiel mir diesen Effekt ab".
 * Ein Paket fuer alle Effektarten (FxType), mit zwei Punkten, Entity-IDs,
 * einem Parameter und einem Seed.
 */
public record FxPacket(FxType kind, Vec3 a, Vec3 b, int[] ids, float param, int seed)
        implements CustomPacketPayload {

    public static final Type<FxPacket> TYPE = new Type<>(Doomsday.id("fx"));
    public static final StreamCodec<FriendlyByteBuf, FxPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(p, buf), FxPacket::decode);

    @Override
    public Type<FxPacket> type() {
        return TYPE;
    }

    /**
     * The ids varargs come last so callers can list any number of entity ids. With none, ids is an
     * empty array.
     */
    public static FxPacket of(FxType type, Vec3 a, Vec3 b, float param, int seed, int... ids) {
        return new FxPacket(type, a, b, ids, param, seed);
    }

    public static void encode(FxPacket p, FriendlyByteBuf buf) {
        // The kind travels as its ordinal and is mapped back with FxType.byIndex, so both sides
        // need the same FxType constant order.
        buf.writeVarInt(p.kind.ordinal());
        buf.writeDouble(p.a.x);
        buf.writeDouble(p.a.y);
        buf.writeDouble(p.a.z);
        buf.writeDouble(p.b.x);
        buf.writeDouble(p.b.y);
        buf.writeDouble(p.b.z);
        // A VarInt length prefix is written first, then each id as a VarInt.
        buf.writeVarIntArray(p.ids);
        buf.writeFloat(p.param);
        buf.writeInt(p.seed);
    }

    public static FxPacket decode(FriendlyByteBuf buf) {
        FxType type = FxType.byIndex(buf.readVarInt());
        Vec3 a = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 b = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // Arrays longer than 64 ids make decoding fail instead of being cut short, so senders must
        // keep ids at 64 or fewer.
        int[] ids = buf.readVarIntArray(64);
        // Java evaluates arguments left to right, so the float is read before the int, matching
        // the param-then-seed write order.
        return new FxPacket(type, a, b, ids, buf.readFloat(), buf.readInt());
    }

    public static void handle(FxPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPackets.fx(p));
    }
}
