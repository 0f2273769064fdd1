/*
 * Registers all gear items in one pass of init: plain parts, one relic and one star arm per Weapon
 * constant, the Cataclysm Core, four armor pieces per Suit constant and two tools. Every
 * registration but the drone goes through add, which also records the holder in ALL. The weapon
 * and suit maps back the relic, arm and piece lookups, which work only after init has run and the
 * holders are bound.
 */
package dev.doomsday.gear;

import dev.doomsday.core.Weapon;
import dev.doomsday.item.DoomItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Registers relics, star arms, suits and the related gear items.
 */
public final class GearItems {

    private GearItems() {
    }

    private static final Map<Weapon, DeferredHolder<Item, Item>> RELICS = new EnumMap<>(Weapon.class);
    private static final Map<Weapon, DeferredHolder<Item, Item>> ARMS = new EnumMap<>(Weapon.class);
    /**
     * Pieces are stored helmet, chestplate, leggings, boots, so piece index 0 is the helmet and 3
     * the boots.
     */
    private static final Map<Suit, List<DeferredHolder<Item, Item>>> SUITS = new EnumMap<>(Suit.class);
    /**
     * DRONE is registered directly through DoomItems.ITEMS, so it never appears here.
     */
    public static final List<DeferredHolder<Item, Item>> ALL = new ArrayList<>();

    public static DeferredHolder<Item, Item> MACHINE_SCRAP;
    public static DeferredHolder<Item, Item> STELLAR_HILT;
    public static DeferredHolder<Item, Item> CATACLYSM_CORE;
    public static DeferredHolder<Item, Item> RELIC_DOWSER;
    public static DeferredHolder<Item, Item> BOTTLED_NEBULA;
    public static DeferredHolder<Item, Item> DRONE;

    private static DeferredHolder<Item, Item> add(String id, Supplier<Item> make) {
        var h = DoomItems.ITEMS.register(id, make);
        ALL.add(h);
        return h;
    }

    /**
     * A second call would register each id again, which DeferredRegister rejects as a duplicate.
     */
    public static void init() {
        MACHINE_SCRAP = add("machine_scrap", () -> new Item(new Item.Properties()));
        STELLAR_HILT = add("stellar_hilt", () -> new Item(new Item.Properties()));

        for (Weapon w : Weapon.values()) {
            final Gear gear = Gear.of(w);
            // Weapons ordered before ANDROMEDA_COLLISION are RARE, except SAGITTARIUS_MAW, which
            // is EPIC like the later ones.
            Rarity rarity = w.ordinal() < Weapon.ANDROMEDA_COLLISION.ordinal()
                    && w != Weapon.SAGITTARIUS_MAW ? Rarity.RARE : Rarity.EPIC;
            RELICS.put(w, add(gear.relic, () -> new RelicItem(w,
                    new Item.Properties().rarity(rarity).fireResistant())));
        }
        // A null weapon makes RelicItem treat this as the Cataclysm Core, with glint and its own
        // tooltip.
        CATACLYSM_CORE = add("cataclysm_core", () -> new RelicItem(null,
                new Item.Properties().rarity(Rarity.EPIC).fireResistant()));

        for (Weapon w : Weapon.values()) {
            final Gear gear = Gear.of(w);
            ARMS.put(w, add(gear.arm, () -> new StarArmItem(gear,
                    new Item.Properties().rarity(Rarity.EPIC).fireResistant())));
        }

        for (Suit suit : Suit.values()) {
            List<DeferredHolder<Item, Item>> pieces = new ArrayList<>();
            for (ArmorItem.Type type : new ArmorItem.Type[]{ArmorItem.Type.HELMET,
                    ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
                // Built outside the supplier, so every call of that supplier shares this one
                // instance; SCARWALKER pieces are UNCOMMON and the only ones not made fire
                // resistant.
                Item.Properties pr = new Item.Properties()
                        .rarity(suit == Suit.SCARWALKER ? Rarity.UNCOMMON : Rarity.EPIC);
                if (suit != Suit.SCARWALKER) {
                    pr.fireResistant();
                }
                // A suit id s gives s_helmet, s_chestplate, s_leggings and s_boots.
                pieces.add(add(suit.id + "_" + type.getName(),
                        () -> new SuitItem(suit, type, pr)));
            }
            SUITS.put(suit, pieces);
        }
        RELIC_DOWSER = add("relic_dowser",
                () -> new RelicDowserItem(new Item.Properties().stacksTo(1)));
        BOTTLED_NEBULA = add("bottled_nebula",
                () -> new BottledNebulaItem(new Item.Properties().stacksTo(16)));
        DRONE = DoomItems.ITEMS.register("swarm_drone",
                () -> new Item(new Item.Properties()));
    }

    public static Item relic(Weapon w) {
        return RELICS.get(w).get();
    }

    public static Item arm(Weapon w) {
        return ARMS.get(w).get();
    }

    public static Item piece(Suit s, int index) {
        return SUITS.get(s).get(index).get();
    }
}
