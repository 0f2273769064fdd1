/*
 * Armor suits, each carrying the stats for one armor material. The nested Materials class
 * registers one ArmorMaterial per suit under the "doomsday" namespace, and build() turns a suit's
 * stats into that material when registration asks for it. Repair ingredients are suppliers, so
 * block and item lookups wait until the material is built. Static helpers count a suit's worn
 * pieces and check for full sets and particular boots.
 */
package dev.doomsday.gear;

import dev.doomsday.Doomsday;
import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Weapon;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Armor suits and their registered materials. */
public enum Suit {
    /**
     * Arguments in order: id, durability multiplier, defense ordered
     * boots/leggings/chestplate/helmet, enchantability, toughness, knockback resistance, equip
     * sound, repair ingredient.
     */
    SCARWALKER ("scarwalker", 25, new int[]{2, 5, 6, 2}, 12, 1.0F, 0.00F, SoundEvents.ARMOR_EQUIP_IRON,
        () -> Ingredient.of(new ItemLike[]{DoomBlocks.INERT_NANITE.get()})),
    NANOWEAVE("nanoweave", 37, new int[]{3, 6, 8, 3}, 15, 2.5F, 0.05F, SoundEvents.ARMOR_EQUIP_NETHERITE,
        () -> Ingredient.of(new ItemLike[]{GearItems.MACHINE_SCRAP.get()})),
    SUNFORGED("sunforged", 37, new int[]{3, 6, 8, 3}, 18, 2.5F, 0.05F, SoundEvents.ARMOR_EQUIP_GOLD,
        () -> Ingredient.of(new ItemLike[]{GearItems.relic(Weapon.SOLAR_LANCE)})),
    STARMATTER("starmatter", 40, new int[]{3, 6, 8, 3}, 20, 3.0F, 0.10F, SoundEvents.ARMOR_EQUIP_DIAMOND,
        () -> Ingredient.of(new ItemLike[]{GearItems.relic(Weapon.ANDROMEDA_COLLISION)})),
    DOOMSDAY("doomsday", 50, new int[]{4, 7, 9, 4}, 22, 4.0F, 0.15F, SoundEvents.ARMOR_EQUIP_NETHERITE,
        () -> Ingredient.of(new ItemLike[]{GearItems.CATACLYSM_CORE.get()}));

    /** Registry id of the material, also used for its armor layer. */
    public final String id;
    /**
     * A multiplier rather than a total; SuitItem scales it per piece through
     * ArmorItem.Type.getDurability.
     */
    private final int durability;
    /**
     * Indexed by index(): 0 boots, 1 leggings, 2 chestplate, 3 helmet.
     */
    private final int[] defense;
    private final int enchantment;
    private final float toughness;
    private final float knockback;
    private final Holder<SoundEvent> sound;
    /**
     * Resolved only when the material is built, so enum setup never touches the block and item
     * holders.
     */
    private final Supplier<Ingredient> repair;

    Suit(String id, int durability, int[] defense, int enchantment, float toughness, float knockback,
            Holder<SoundEvent> sound, Supplier<Ingredient> repair) {
        this.id = id;
        this.durability = durability;
        this.defense = defense;
        this.enchantment = enchantment;
        this.toughness = toughness;
        this.knockback = knockback;
        this.sound = sound;
        this.repair = repair;
    }

    // ---- materials, registered via a nested holder class ----

    public static final class Materials {
        /**
         * Loading Materials, for example through material(), runs the static block that fills this
         * register.
         */
        public static final DeferredRegister<ArmorMaterial> REGISTER =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "doomsday");
        private static final Map<Suit, DeferredHolder<ArmorMaterial, ArmorMaterial>> BY_SUIT =
            new EnumMap<>(Suit.class);
        static {
            // One entry per suit, registered under the suit id; s::build defers construction until
            // the registry runs the supplier.
            for (Suit s : Suit.values())
                BY_SUIT.put(s, REGISTER.register(s.id, s::build));
        }
        private Materials() {}
    }

    /**
     * Returns the deferred holder, which is bound only once registration has happened.
     */
    public Holder<ArmorMaterial> material() { return Materials.BY_SUIT.get(this); }
    public int durability()                 { return durability; }

    private ArmorMaterial build() {
        // BODY reuses the chestplate value. DOOMSDAY therefore gives boots 4, leggings 7,
        // chestplate 9, helmet 4 and body 9.
        Map<ArmorItem.Type, Integer> def = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type t : ArmorItem.Type.values())
            def.put(t, t == ArmorItem.Type.BODY ? defense[2] : defense[index(t)]);
        // One armor layer whose texture id is the suit id.
        return new ArmorMaterial(def, enchantment, sound, repair,
            List.of(new ArmorMaterial.Layer(Doomsday.id(id))), toughness, knockback);
    }

    /**
     * The switch has to cover every Type, including BODY, to compile as an expression.
     */
    private static int index(ArmorItem.Type t) {
        return switch (t) {
            case BOOTS -> 0; case LEGGINGS -> 1; case CHESTPLATE -> 2;
            case HELMET -> 3; case BODY -> 2;
        };
    }

    /** Pieces of THIS suit currently worn. */
    public int worn(LivingEntity e) {
        // Counts the four armor slots only, so the result is 0 to 4. A piece of another suit, or
        // any non-SuitItem, is not counted.
        int n = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack st = e.getItemBySlot(s);
            if (st.getItem() instanceof SuitItem a && a.suit == this) n++;
        }
        return n;
    }

    /**
     * Full means all four slots hold this suit.
     */
    public boolean full(LivingEntity e) { return worn(e) == 4; }

    /** True when a full Scarwalker or Doomsday suit is worn. */
    public static boolean sealed(LivingEntity e) {
        return SCARWALKER.full(e) || DOOMSDAY.full(e);
    }

    /** True when the boots are Scarwalker, Doomsday or Sunforged. */
    public static boolean shod(LivingEntity e) {
        ItemStack feet = e.getItemBySlot(EquipmentSlot.FEET);
        return feet.getItem() instanceof SuitItem a
            && (a.suit == SCARWALKER || a.suit == DOOMSDAY || a.suit == SUNFORGED);
    }
}
