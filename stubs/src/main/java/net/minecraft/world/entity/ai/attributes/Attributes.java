// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;

public final class Attributes {
    /** Every attribute, in registration order; a living entity starts with all of them at their defaults. */
    public static final List<Holder<Attribute>> ALL = new ArrayList<>();

    public static final Holder<Attribute> ARMOR = reg("armor", 0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = reg("armor_toughness", 0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = reg("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = reg("attack_knockback", 0, 0, 5);
    public static final Holder<Attribute> ATTACK_SPEED = reg("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = reg("block_interaction_range", 4.5, 0, 64);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = reg("entity_interaction_range", 3, 0, 64);
    public static final Holder<Attribute> GRAVITY = reg("gravity", 0.08, -1, 1);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = reg("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_HEALTH = reg("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = reg("movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = reg("safe_fall_distance", 3, -1024, 1024);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = reg("fall_damage_multiplier", 1, 0, 100);
    public static final Holder<Attribute> JUMP_STRENGTH = reg("jump_strength", 0.42, 0, 32);
    public static final Holder<Attribute> SCALE = reg("scale", 1, 0.0625, 16);

    private Attributes() {}

    private static Holder<Attribute> reg(String id, double def, double min, double max) {
        // The game registers each attribute and has more of them, such as follow range and luck;
        // this stub makes unregistered direct holders and collects them in ALL.
        Holder<Attribute> h = Holder.direct(new RangedAttribute("attribute.name.generic." + id, def, min, max));
        ALL.add(h);
        return h;
    }
}
