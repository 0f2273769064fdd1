// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

/** Entities the client should forget: removed on the server or out of its view. */
public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final List<Integer> ids;

    public ClientboundRemoveEntitiesPacket(List<Integer> ids) {
        this.ids = List.copyOf(ids);
    }

    public List<Integer> getEntityIds() { return ids; }
}
