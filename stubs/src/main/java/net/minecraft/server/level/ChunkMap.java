// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

/**
 * Which players see which chunks (those within the view distance), and the entity tracking: at the end of each level
 * tick every player's client is told of the entities within its view that it does not know yet (add and data), of
 * changed synched data and equipment (its own player's too), and of the entities that left or were removed.
 */
public class ChunkMap {
    public static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    /** Per player: the entities its client knows, with the data and equipment last sent. */
    private final Map<ServerPlayer, Map<Integer, Sent>> tracked = new HashMap<>();

    private static final class Sent {
        Map<Integer, Object> data = Map.of();
        final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    }

    ChunkMap(ServerLevel level) { this.level = level; }

    void tick() {
        List<ServerPlayer> players = level.players();
        tracked.keySet().retainAll(players);
        for (ServerPlayer p : players) {
            Map<Integer, Sent> known = tracked.computeIfAbsent(p, k -> new HashMap<>());
            Map<Integer, Entity> seen = new HashMap<>();
            for (Entity e : level.getAllEntities()) {
                if (e.isRemoved() || e != p && !inView(p, e.chunkPosition())) continue;
                seen.put(e.getId(), e);
                Sent sent = known.get(e.getId());
                if (sent == null) {
                    sent = new Sent();
                    known.put(e.getId(), sent);
                    if (e != p) p.connection.send(e.getAddEntityPacket(new ServerEntity(level, e)));
                }
                Map<Integer, Object> data = e.getEntityData().packAll();
                if (e != p && !data.equals(sent.data)) {
                    sent.data = data;
                    p.connection.send(new ClientboundSetEntityDataPacket(e.getId(), data));
                }
                if (e instanceof LivingEntity living) {
                    Map<EquipmentSlot, ItemStack> changed = new EnumMap<>(EquipmentSlot.class);
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        ItemStack now = living.getItemBySlot(slot);
                        ItemStack was = sent.equipment.getOrDefault(slot, ItemStack.EMPTY);
                        if (!ItemStack.matches(now, was)) changed.put(slot, now.copy());
                    }
                    if (!changed.isEmpty()) {
                        sent.equipment.putAll(changed);
                        p.connection.send(new ClientboundSetEquipmentPacket(e.getId(), changed));
                    }
                }
            }
            List<Integer> gone = new ArrayList<>();
            for (Integer id : known.keySet()) if (!seen.containsKey(id)) gone.add(id);
            if (!gone.isEmpty()) {
                gone.forEach(known::remove);
                p.connection.send(new ClientboundRemoveEntitiesPacket(gone));
            }
        }
    }

    private static boolean inView(ServerPlayer p, ChunkPos pos) {
        return Math.max(Math.abs((p.getBlockX() >> 4) - pos.x), Math.abs((p.getBlockZ() >> 4) - pos.z)) <= VIEW_DISTANCE;
    }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            int d = Math.max(Math.abs((p.getBlockX() >> 4) - pos.x), Math.abs((p.getBlockZ() >> 4) - pos.z));
            if (boundaryOnly ? d == VIEW_DISTANCE : d <= VIEW_DISTANCE) out.add(p);
        }
        return out;
    }
}
