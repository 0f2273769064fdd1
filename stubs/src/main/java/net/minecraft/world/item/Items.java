// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, and those the vanilla smelting recipes and the mod's crafting recipes need. */
public final class Items {
    public static final Item AIR = reg("air", new Item(new Item.Properties()));
    /**
     * A plain item here, so it cannot be filled with water as vanilla's bottle can.
     */
    public static final Item GLASS_BOTTLE = reg("glass_bottle", new Item(new Item.Properties()));
    public static final Item REDSTONE = reg("redstone", new Item(new Item.Properties()));
    /**
     * Fire charge and flint and steel are plain items here, so using them lights nothing, unlike
     * vanilla's own item classes.
     */
    public static final Item FIRE_CHARGE = reg("fire_charge", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = reg("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item BONE_MEAL = reg("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item RAW_IRON = reg("raw_iron", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = reg("iron_ingot", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = reg("raw_gold", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = reg("gold_ingot", new Item(new Item.Properties()));
    public static final Item CHARCOAL = reg("charcoal", new Item(new Item.Properties()));
    /**
     * No food properties are set, so these meats cannot be eaten here as they can in vanilla.
     */
    public static final Item BEEF = reg("beef", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = reg("cooked_beef", new Item(new Item.Properties()));
    public static final Item PORKCHOP = reg("porkchop", new Item(new Item.Properties()));
    public static final Item COOKED_PORKCHOP = reg("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item MUTTON = reg("mutton", new Item(new Item.Properties()));
    public static final Item COOKED_MUTTON = reg("cooked_mutton", new Item(new Item.Properties()));
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item SMOOTH_STONE = block("smooth_stone", Blocks.SMOOTH_STONE);
    public static final Item DEEPSLATE = block("deepslate", Blocks.DEEPSLATE);
    public static final Item COBBLED_DEEPSLATE = block("cobbled_deepslate", Blocks.COBBLED_DEEPSLATE);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = block("spruce_log", Blocks.SPRUCE_LOG);
    public static final Item GOLD_ORE = block("gold_ore", Blocks.GOLD_ORE);
    public static final Item DEEPSLATE_GOLD_ORE = block("deepslate_gold_ore", Blocks.DEEPSLATE_GOLD_ORE);
    public static final Item GOLD_BLOCK = block("gold_block", Blocks.GOLD_BLOCK);
    public static final Item ICE = block("ice", Blocks.ICE);
    public static final Item SANDSTONE = block("sandstone", Blocks.SANDSTONE);
    public static final Item CALCITE = block("calcite", Blocks.CALCITE);

    private Items() {}

    private static Item reg(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    private static Item block(String id, Block block) { return reg(id, new BlockItem(block, new Item.Properties())); }
}
