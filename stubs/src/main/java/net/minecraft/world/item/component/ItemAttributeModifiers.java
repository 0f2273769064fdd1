// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute modifiers an item gives, each for a group of equipment slots. */
public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        public boolean matches(Holder<Attribute> a, net.minecraft.resources.ResourceLocation id) {
            return a.value() == attribute.value() && modifier.is(id);
        }
    }

    public static Builder builder() { return new Builder(); }

    /** A copy with {@code modifier} added, replacing any modifier with the same attribute and id. */
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> l = new ArrayList<>();
        for (Entry e : modifiers) if (!e.matches(attribute, modifier.id())) l.add(e);
        l.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(l), showInTooltip);
    }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) if (e.slot.test(slot)) action.accept(e.attribute, e.modifier);
    }

    /** The value {@code base} becomes with the ADD_VALUE and multiplier modifiers that apply in {@code slot}. */
    public double compute(double base, EquipmentSlot slot) {
        double v = base;
        for (Entry e : modifiers) {
            if (!e.slot.test(slot)) continue;
            double a = e.modifier.amount();
            v += switch (e.modifier.operation()) {
                case ADD_VALUE -> a;
                case ADD_MULTIPLIED_BASE -> a * base;
                case ADD_MULTIPLIED_TOTAL -> a * v;
            };
        }
        return v;
    }

    public static class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries), true); }
    }
}
