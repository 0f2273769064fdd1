// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/** Armour: its material's defence, toughness and knockback resistance as modifiers for its slot; use puts it on. */
public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"), BOOTS(EquipmentSlot.FEET, 13, "boots"), BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int unitDurability;
        private final String name;

        Type(EquipmentSlot slot, int unitDurability, String name) {
            this.slot = slot;
            this.unitDurability = unitDurability;
            this.name = name;
        }

        public EquipmentSlot getSlot() { return slot; }
        public int getDurability(int multiplier) { return unitDurability * multiplier; }
        public String getName() { return name; }
    }

    protected final Type type;
    protected final Holder<ArmorMaterial> material;
    @Nullable private ItemAttributeModifiers defaultModifiers;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }
    public Holder<ArmorMaterial> getMaterial() { return material; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    public int getDefense() { return material.value().getDefense(type); }
    public float getToughness() { return material.value().toughness(); }

    /** Built on first use, when the material holder is bound. */
    @Override public ItemAttributeModifiers getDefaultAttributeModifiers() {
        if (defaultModifiers == null) {
            ArmorMaterial m = material.value();
            EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
            ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
            ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                    .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group)
                    .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
            if (m.knockbackResistance() > 0)
                b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
            defaultModifiers = b.build();
        }
        return defaultModifiers;
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(type.getSlot());
        // The game's swap fails when the worn piece has curse of binding outside creative, or when
        // it matches the held one; this stub always swaps.
        player.setItemSlot(type.getSlot(), held.copy());
        return InteractionResultHolder.sidedSuccess(worn.isEmpty() ? ItemStack.EMPTY : worn.copy(), level.isClientSide);
    }
}
