// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** What an entity holds and wears, by slot (copies of the server's stacks). */
public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final Map<EquipmentSlot, ItemStack> slots;

    public ClientboundSetEquipmentPacket(int entity, Map<EquipmentSlot, ItemStack> slots) {
        this.entity = entity;
        this.slots = Map.copyOf(slots);
    }

    public int getEntity() { return entity; }

    public Map<EquipmentSlot, ItemStack> getSlots() { return slots; }
}
