/*
 * Confirms that the mod loads into the shared host the way NeoForge loads it. It counts the mod's
 * entries in each registry, its configs and its network payloads, then checks the event
 * subscribers the host recorded and that the /doomsday command answers. The counts are exact, so
 * adding or removing content means updating them here.
 */
package dev.doomsday;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.client.ClientEvents;
import dev.doomsday.client.DoomClient;
import dev.doomsday.command.DoomCommand;
import dev.doomsday.terra.Terraformer;
import host.HostExample;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

/** L1 and L2: the mod loads as NeoForge loads it. */
class LoadTest {

    /**
     * Only ids in the mod's namespace are counted, so vanilla and other entries never affect the
     * totals.
     */
    private static long ours(MappedRegistry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(Doomsday.MODID)).count();
    }

    @Test
    void registersItsContentConfigsAndPayloads() {
        // Starting the host fills the registries whether or not another test ran first.
        Hosted.host();
        assertEquals(60, ours(BuiltInRegistries.BLOCK));
        assertEquals(125, ours(BuiltInRegistries.ITEM));
        assertEquals(1, ours(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(18, ours(BuiltInRegistries.MOB_EFFECT));
        assertEquals(1, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(1, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(5, ours(BuiltInRegistries.ARMOR_MATERIAL));
        assertEquals(1, ours(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
        assertEquals(2, HostExample.container.getConfigs().size());
        // Payloads are summed over both directions, so moving a payload from one direction to the
        // other keeps the total at 6.
        assertEquals(6, PayloadRegistrar.count(PayloadRegistrar.Direction.TO_CLIENT)
                + PayloadRegistrar.count(PayloadRegistrar.Direction.TO_SERVER));
    }

    @Test
    void subscribersAreLiveOnTheirBuses() {
        Hosted.host();
        assertTrue(HostExample.SUBSCRIBERS.containsAll(java.util.List.of(DoomCommand.class, Terraformer.class,
                ClientEvents.class, DoomClient.class)));
        // The four named classes are part of the 16, so the remaining 12 subscribers are checked
        // only by this count.
        assertEquals(16, HostExample.SUBSCRIBERS.size());
        // DoomCommand's RegisterCommandsEvent listener put /doomsday on the dispatcher.
        assertTrue(Hosted.run("/doomsday jobs").contains("[chat] 0 terrain jobs pending"));
    }
}
