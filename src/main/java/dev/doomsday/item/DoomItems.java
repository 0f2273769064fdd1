/*
 * Registers the mod's items and its creative tab through two deferred registers in the "doomsday"
 * namespace. Static fields and the static block run in textual order: the three named items are
 * registered first, then GearItems.init() runs, then one BlockItem is registered per entry already
 * in DoomBlocks.BLOCKS, and TAB comes last. The tab's display lambda runs only later, when the tab
 * is filled, and reads all holders in a fixed order: uplink, field manual, Geiger counter, gear,
 * then block items.
 */
package dev.doomsday.item;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.gear.GearItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registrierungszentrale: Items, Block-Items und ein eigener Creative-Tab.
 * Tab-Reihenfolge:
 *  1. Doomsday Uplink
 *  2. Feldhandbuch     - auch am Login ausgehaendigt
 *  3. Geigerzaehler
 *  4. Ausruestung      - aus GearItems.ALL
 *  5. Bloecke          - ein Block-Item je Eintrag in DoomBlocks
 */
public final class DoomItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "doomsday");

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "doomsday");

    public static final DeferredHolder<Item, Item> UPLINK = ITEMS.register("doomsday_uplink",
            () -> new UplinkItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final DeferredHolder<Item, Item> GEIGER = ITEMS.register("geiger_counter",
            () -> new GeigerCounterItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> FIELD_MANUAL = ITEMS.register("field_manual",
            () -> new FieldManualItem(new Item.Properties().stacksTo(1)));

    /**
     * Filled only by the static block below, in the order DoomBlocks.BLOCKS.getEntries() yields.
     * The tab lambda replays that order, so block items appear in the tab in block registration
     * order.
     */
    private static final List<DeferredHolder<Item, Item>> BLOCK_ITEMS = new ArrayList<>();

    static {
        GearItems.init();
        // BlockItems fuer jeden Block aus DoomBlocks - keine Pflege von Hand.
        for (DeferredHolder<Block, ? extends Block> b : DoomBlocks.BLOCKS.getEntries()) {
            // The item takes the block's id path as its name, so block "x" gets item "doomsday:x".
            // b.get() sits inside the supplier, so the block is resolved only when the item is
            // actually constructed, not during class init.
            BLOCK_ITEMS.add(ITEMS.register(b.getId().getPath(),
                    () -> new BlockItem(b.get(), new Item.Properties())));
        }
    }

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.doomsday"))
                    .icon(() -> UPLINK.get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        out.accept(UPLINK.get());
                        out.accept(FIELD_MANUAL.get());
                        out.accept(GEIGER.get());
                        for (DeferredHolder<Item, Item> i : GearItems.ALL) {
                            out.accept(i.get());
                        }
                        for (DeferredHolder<Item, Item> i : BLOCK_ITEMS) {
                            out.accept(i.get());
                        }
                    }).build());

    private DoomItems() {
    }
}
