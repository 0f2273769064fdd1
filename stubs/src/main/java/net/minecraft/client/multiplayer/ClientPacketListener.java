// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client's side of the connection: commands typed by the player go to the host's server; game packets from it are applied. */
public class ClientPacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPacketListener");

    /** Host-set: runs a command (without the leading slash) on the server as this player. */
    public static volatile Consumer<String> commandSink;

    public void sendCommand(String command) {
        Consumer<String> sink = commandSink;
        if (sink == null) LOGGER.warn("No server for command /{}", command);
        else sink.accept(command);
    }

    /**
     * Host side: applies a packet from the server to the client's level and player: chunks and block changes land, entities appear (a copy of the
     * type at the packet's position, with the server's id), take their synched data and equipment, and go; block
     * entities take their update tag; the player is moved.
     */
    public void handle(Packet<?> packet) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null) return;
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk) {
            level.handleChunk(chunk);
        } else if (packet instanceof ClientboundBlockUpdatePacket update) {
            level.setBlock(update.getPos(), update.getBlockState(), 19);
        } else if (packet instanceof ClientboundAddEntityPacket add) {
            Entity e = add.getType().create(level);
            if (e == null) return;
            e.setId(add.getId());
            e.setUUID(add.getUUID());
            e.moveTo(add.getX(), add.getY(), add.getZ(), add.getYRot(), add.getXRot());
            e.setDeltaMovement(add.getMovement());
            level.removeEntity(add.getId());
            level.addEntity(e);
        } else if (packet instanceof ClientboundSetEntityDataPacket data) {
            Entity e = level.getEntity(data.id());
            if (e != null && e != player) e.getEntityData().assignValues(data.packedItems());
        } else if (packet instanceof ClientboundSetEquipmentPacket equipment) {
            if (level.getEntity(equipment.getEntity()) instanceof LivingEntity living) {
                equipment.getSlots().forEach(living::setItemSlot);
            }
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            for (int id : remove.getEntityIds()) {
                if (player == null || id != player.getId()) level.removeEntity(id);
            }
        } else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity be = level.getBlockEntity(data.getPos());
            if (be != null && be.getType() == data.getType()) be.loadWithComponents(data.getTag(), level.registryAccess());
        } else if (packet instanceof ClientboundPlayerPositionPacket pos && player != null) {
            player.moveTo(pos.getX(), pos.getY(), pos.getZ(), pos.getYRot(), pos.getXRot());
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        }
    }
}
