/*
 * Registers six payload types under one protocol version, each with its TYPE, STREAM_CODEC and
 * handle method. Three go server to client (FxPacket, FilmPacket, ScarsPacket) and three go client
 * to server (FilmDonePacket, SelectWeaponPacket, GearActionPacket). The send helpers only choose
 * the target: nearby players, the server, one player or everyone.
 */
package dev.doomsday.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Paketregistrierung + Hilfen zum Senden. Das Protokoll ist versioniert.
 */
public final class DoomNetwork {

    /**
     * Handed to event.registrar. NeoForge matches peers by this string, so it must change whenever
     * any codec's byte layout changes.
     */
    private static final String VERSION = "2";

    private DoomNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar(VERSION);
        r.playToClient(FxPacket.TYPE, FxPacket.STREAM_CODEC,
                FxPacket::handle);
        r.playToClient(FilmPacket.TYPE, FilmPacket.STREAM_CODEC,
                FilmPacket::handle);
        r.playToServer(FilmDonePacket.TYPE, FilmDonePacket.STREAM_CODEC,
                FilmDonePacket::handle);
        r.playToServer(SelectWeaponPacket.TYPE, SelectWeaponPacket.STREAM_CODEC,
                SelectWeaponPacket::handle);
        r.playToClient(ScarsPacket.TYPE, ScarsPacket.STREAM_CODEC,
                ScarsPacket::handle);
        r.playToServer(GearActionPacket.TYPE, GearActionPacket.STREAM_CODEC,
                GearActionPacket::handle);
    }

    // --- Senden ------------------------------------------------------------

    /** FX an alle Spieler im Umkreis. */
    public static void fx(ServerLevel level, Vec3 at, double radius, FxPacket packet) {
        // Passing null as the excluded player excludes no one: every player in this level within
        // radius blocks of at receives the packet.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, radius, packet);
    }

    public static void toServer(CustomPacketPayload packet) {
        // Only meaningful on the client, which is where the playToServer packets are sent from.
        PacketDistributor.sendToServer(packet);
    }

    public static void toPlayer(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    public static void toAll(CustomPacketPayload packet) {
        PacketDistributor.sendToAllPlayers(packet);
    }
}
