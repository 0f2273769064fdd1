// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads: each is written with its STREAM_CODEC, read back, and handed to the handler the mod
 * registered for that direction, on the receiving side's player. One client: the player whose name
 * matches the client's player receives client-bound payloads.
 */
public final class PacketDistributor {
    /** Host hook: the client's player, or null when there is no client. */
    public static volatile Supplier<Player> clientPlayer = () -> null;
    /** Host hook: the players on the server. */
    public static volatile Supplier<List<ServerPlayer>> serverPlayers = List::of;
    /** Host hook: told of each payload as it arrives (direction, payload), before its handler runs. */
    public static volatile BiConsumer<PayloadRegistrar.Direction, CustomPacketPayload> received = (dir, payload) -> {};

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        // Only the target named like the client player receives; NeoForge sends to each target's
        // own connection.
        toClient(player, payload);
        for (CustomPacketPayload p : more) toClient(player, p);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : players()) {
            if (p == excluded || p.level() != level) continue;
            double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
            if (dx * dx + dy * dy + dz * dz < radius * radius) sendToPlayer(p, payload, more);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : players()) sendToPlayer(p, payload, more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Player client = client();
        // No client player, or none of that name on the server, drops the payload; NeoForge sends
        // it over the client's connection.
        if (client == null) return;
        ServerPlayer sender = null;
        for (ServerPlayer p : players()) if (sameName(p, client)) sender = p;
        if (sender == null) return;
        deliver(PayloadRegistrar.Direction.TO_SERVER, payload, sender);
        for (CustomPacketPayload p : more) deliver(PayloadRegistrar.Direction.TO_SERVER, p, sender);
    }

    private static List<ServerPlayer> players() {
        List<ServerPlayer> list = serverPlayers.get();
        return list == null ? List.of() : List.copyOf(list);
    }

    @Nullable
    private static Player client() {
        Supplier<Player> s = clientPlayer;
        return s == null ? null : s.get();
    }

    private static boolean sameName(Player a, Player b) {
        return Objects.equals(a.getName().getString(), b.getName().getString());
    }

    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        Player client = client();
        if (client != null && sameName(target, client)) deliver(PayloadRegistrar.Direction.TO_CLIENT, payload, client);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Direction dir, CustomPacketPayload payload, Player receiver) {
        PayloadRegistrar.Entry<T> entry = (PayloadRegistrar.Entry<T>) PayloadRegistrar.find(dir, payload.type().id());
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + dir);
        // Null registry access here, unlike a NeoForge connection's buffer.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        try {
            entry.codec().encode(buf, (T) payload);
            T decoded = entry.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            received.accept(dir, decoded);
            entry.handler().handle(decoded, new IPayloadContext() {
                @Override public Player player() { return receiver; }

                // Runs the task at once on this thread; NeoForge queues it for the receiving
                // side's main thread.
                @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                    task.run();
                    return CompletableFuture.completedFuture(null);
                }
            });
        } finally {
            buf.release();
        }
    }
}
