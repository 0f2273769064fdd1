package dev.doomsday.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Radiation poisoning: periodic radiation damage, more often at higher amplifiers,
 * plus food exhaustion for players.
 */
public class IrradiatedEffect extends MobEffect {

    public IrradiatedEffect() {
        super(MobEffectCategory.HARMFUL, 0x7CFF3A);
    }

    @Override
    public boolean applyEffectTick(LivingEntity e, int amplifier) {
        // Damage is dealt only on the server. Returning true keeps the effect alive on the client.
        if (e.level().isClientSide) return true;
        int interval = Math.max(8, 60 >> Math.min(3, amplifier)); // 60/30/15/8 ticks
        // This is timed by the entity's age, not the effect's. The first hit can land anywhere
        // within one interval after the effect starts.
        if (e.tickCount % interval == 0) {
            e.hurt(DoomDamage.source(e.level(), DoomDamage.RADIATION, null), 1.0F);
            // Players also lose food, faster at higher amplifiers.
            if (e instanceof Player p) {
                p.causeFoodExhaustion(0.6F * (amplifier + 1));
            }
        }
        // Returning false would remove the effect early.
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Runs every tick, because the damage interval is applied inside applyEffectTick.
        return true;
    }
}
