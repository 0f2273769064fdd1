// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. There is no wire: packets go to {@link #sink}, which the host may set (default: dropped). */
public class ServerGamePacketListenerImpl {
    public static BiConsumer<ServerPlayer, Packet<?>> sink = (p, packet) -> {};

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) { sink.accept(player, packet); }
}
