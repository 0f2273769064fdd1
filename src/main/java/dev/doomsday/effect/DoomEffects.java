/*
 * Declares each mob effect of the mod as a lazy entry in one DeferredRegister. IRRADIATED is built
 * by IrradiatedEffect's no-argument constructor. Each zone entry is a ZoneEffect that carries its
 * Kind, category and RGB colour, and some have attribute modifiers chained on. The suppliers run
 * only when the register fills the MobEffect registry, so a holder's value can be read only after
 * that. Until then the static holders are what other code uses to refer to the effects.
 */
package dev.doomsday.effect;

import dev.doomsday.Doomsday;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's mob effects. */
public final class DoomEffects {

    /**
     * Every register call below adds to this one register, so the registry names become
     * doomsday:irradiated, doomsday:sunstroke and so on.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "doomsday");

    // -- Carried --

    public static final DeferredHolder<MobEffect, MobEffect> IRRADIATED = EFFECTS.register("irradiated", IrradiatedEffect::new);

    // -- Zone effects --

    public static final DeferredHolder<MobEffect, MobEffect> SUNSTROKE = EFFECTS.register("sunstroke",
        () -> new ZoneEffect(ZoneEffect.Kind.SUNSTROKE, MobEffectCategory.HARMFUL, 0xFFB040)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, Doomsday.id("effect.sunstroke.movement_speed"), -0.10,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final value by one plus the amount. While this effect is
     * active, a player's base speed of 0.1 becomes 0.065 and an attack speed of 4.0 becomes 2.8.
     */
    public static final DeferredHolder<MobEffect, MobEffect> TIME_DILATION = EFFECTS.register("time_dilation",
        () -> new ZoneEffect(ZoneEffect.Kind.TIME_DILATION, MobEffectCategory.HARMFUL, 0x9A5AF2)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, Doomsday.id("effect.time_dilation.movement_speed"), -0.35,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.ATTACK_SPEED, Doomsday.id("effect.time_dilation.attack_speed"), -0.3,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> MAGNETIC_STORM = EFFECTS.register("magnetic_storm",
        () -> new ZoneEffect(ZoneEffect.Kind.MAGNETIC_STORM, MobEffectCategory.HARMFUL, 0x8AD8FF));
    public static final DeferredHolder<MobEffect, MobEffect> LOW_GRAVITY = EFFECTS.register("low_gravity",
        () -> new ZoneEffect(ZoneEffect.Kind.LOW_GRAVITY, MobEffectCategory.BENEFICIAL, 0xC8D8FF));
    public static final DeferredHolder<MobEffect, MobEffect> DEEP_FREEZE = EFFECTS.register("deep_freeze",
        () -> new ZoneEffect(ZoneEffect.Kind.DEEP_FREEZE, MobEffectCategory.HARMFUL, 0xCFF4FF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, Doomsday.id("effect.deep_freeze.movement_speed"), -0.20,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> NANITE_SWARM = EFFECTS.register("nanite_swarm",
        () -> new ZoneEffect(ZoneEffect.Kind.NANITE_SWARM, MobEffectCategory.HARMFUL, 0x7AE6F8));
    /**
     * Each modifier id is built from the effect and attribute names, so effects that change the
     * same attribute, such as this one and gale on movement speed, keep separate modifiers instead
     * of replacing each other. Here attack damage drops by 20% and speed by 15%.
     */
    public static final DeferredHolder<MobEffect, MobEffect> IMPACT_WINTER = EFFECTS.register("impact_winter",
        () -> new ZoneEffect(ZoneEffect.Kind.IMPACT_WINTER, MobEffectCategory.HARMFUL, 0x9A9088)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, Doomsday.id("effect.impact_winter.attack_damage"), -0.20,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, Doomsday.id("effect.impact_winter.movement_speed"), -0.15,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> SULPHUR_FUMES = EFFECTS.register("sulphur_fumes",
        () -> new ZoneEffect(ZoneEffect.Kind.SULPHUR_FUMES, MobEffectCategory.HARMFUL, 0xE8C040));
    /**
     * Each ADD_MULTIPLIED_TOTAL modifier multiplies on its own, so with deep freeze also active,
     * speed becomes 0.1 × 0.7 × 0.8 = 0.056.
     */
    public static final DeferredHolder<MobEffect, MobEffect> CRUSHING_GRAVITY = EFFECTS.register("crushing_gravity",
        () -> new ZoneEffect(ZoneEffect.Kind.CRUSHING_GRAVITY, MobEffectCategory.HARMFUL, 0x9CC8FF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, Doomsday.id("effect.crushing_gravity.movement_speed"), -0.30,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> STARLIT = EFFECTS.register("starlit",
        () -> new ZoneEffect(ZoneEffect.Kind.STARLIT, MobEffectCategory.BENEFICIAL, 0x7FB2FF));
    public static final DeferredHolder<MobEffect, MobEffect> GALE = EFFECTS.register("gale",
        () -> new ZoneEffect(ZoneEffect.Kind.GALE, MobEffectCategory.HARMFUL, 0xE0A070)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, Doomsday.id("effect.gale.movement_speed"), -0.20,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final DeferredHolder<MobEffect, MobEffect> RING_HAIL = EFFECTS.register("ring_hail",
        () -> new ZoneEffect(ZoneEffect.Kind.RING_HAIL, MobEffectCategory.HARMFUL, 0xE6E0C8));
    /**
     * Among the zone effects, only LOW_GRAVITY and STARLIT are BENEFICIAL. OUTGASSING,
     * HEAVY_METAL, GALACTIC_TIDE and TIDAL_PULSE are NEUTRAL, and every other one is HARMFUL.
     */
    public static final DeferredHolder<MobEffect, MobEffect> OUTGASSING = EFFECTS.register("outgassing",
        () -> new ZoneEffect(ZoneEffect.Kind.OUTGASSING, MobEffectCategory.NEUTRAL, 0xB8E8F0));
    public static final DeferredHolder<MobEffect, MobEffect> STERILIZED = EFFECTS.register("sterilized",
        () -> new ZoneEffect(ZoneEffect.Kind.STERILIZED, MobEffectCategory.HARMFUL, 0xE8E4D8));
    public static final DeferredHolder<MobEffect, MobEffect> HEAVY_METAL = EFFECTS.register("heavy_metal",
        () -> new ZoneEffect(ZoneEffect.Kind.HEAVY_METAL, MobEffectCategory.NEUTRAL, 0xFFC060));
    public static final DeferredHolder<MobEffect, MobEffect> GALACTIC_TIDE = EFFECTS.register("galactic_tide",
        () -> new ZoneEffect(ZoneEffect.Kind.GALACTIC_TIDE, MobEffectCategory.NEUTRAL, 0xC8B4FF));
    public static final DeferredHolder<MobEffect, MobEffect> TIDAL_PULSE = EFFECTS.register("tidal_pulse",
        () -> new ZoneEffect(ZoneEffect.Kind.TIDAL_PULSE, MobEffectCategory.NEUTRAL, 0xFFD2B4));

    /**
     * Holds only static holders and is never instantiated.
     */
    private DoomEffects() {}
}
