// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.protocol.Packet;

/** An entity's synched values (by data id), as the server holds them. */
public class ClientboundSetEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Map<Integer, Object> values;

    public ClientboundSetEntityDataPacket(int id, Map<Integer, Object> values) {
        this.id = id;
        this.values = Map.copyOf(values);
    }

    public int id() { return id; }

    public Map<Integer, Object> packedItems() { return values; }
}
