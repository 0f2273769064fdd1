// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

/** The attributes of one living entity, keyed by attribute. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap() {
        for (Holder<Attribute> h : Attributes.ALL) instances.put(h.value(), new AttributeInstance(h));
    }

    @Nullable public AttributeInstance getInstance(Holder<Attribute> a) {
        return instances.computeIfAbsent(a.value(), k -> new AttributeInstance(a));
    }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a.value()); }
    public double getValue(Holder<Attribute> a) { return getInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getInstance(a).getBaseValue(); }
}
