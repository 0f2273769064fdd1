/*
 * Wires the mod together at load time. The constructor hands both config specs from DoomConfig to
 * the mod container, then attaches each deferred register to the mod event bus so its entries are
 * created during registration, and finally subscribes the network payload setup. The static id()
 * builds resource locations in this mod's namespace for the rest of the code.
 */
package dev.doomsday;

import com.mojang.logging.LogUtils;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.block.device.Devices;
import dev.doomsday.effect.DoomEffects;
import dev.doomsday.entity.DoomEntities;
import dev.doomsday.gear.GearLoot;
import dev.doomsday.gear.Suit;
import dev.doomsday.item.DoomItems;
import dev.doomsday.network.DoomNetwork;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Mod entry point: registers the configs, the registries and the network payloads.
 */
@Mod(Doomsday.MODID)
public final class Doomsday {

    public static final String MODID = "doomsday";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Doomsday(IEventBus modEventBus, ModContainer container) {
        // COMMON is loaded on both sides, CLIENT only on a physical client, matching the split
        // between strike rules and per-machine options in DoomConfig.
        container.registerConfig(ModConfig.Type.COMMON, DoomConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, DoomConfig.CLIENT_SPEC);

        DoomBlocks.BLOCKS.register(modEventBus);
        Devices.BLOCK_ENTITIES.register(modEventBus);
        GearLoot.MODIFIERS.register(modEventBus);
        Suit.Materials.REGISTER.register(modEventBus);
        DoomItems.ITEMS.register(modEventBus);
        DoomItems.TABS.register(modEventBus);
        DoomEffects.EFFECTS.register(modEventBus);
        DoomEntities.TYPES.register(modEventBus);
        modEventBus.addListener(DoomNetwork::register);
    }

    /**
     * For example, id("charred_log") gives doomsday:charred_log.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
