package dev.doomsday.effect;

import dev.doomsday.core.Weapon;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * One mark of the wastes (see {@link Zones}). Each {@link Kind} does its work every tick in
 * {@link #applyEffectTick}, for as long as the body carries the mark.
 */
public class ZoneEffect extends MobEffect {
	private final Kind kind;

	public enum Kind {
		SUNSTROKE, TIME_DILATION, MAGNETIC_STORM, LOW_GRAVITY, DEEP_FREEZE, NANITE_SWARM,
		IMPACT_WINTER, SULPHUR_FUMES, CRUSHING_GRAVITY, STARLIT, GALE, RING_HAIL,
		OUTGASSING, STERILIZED, HEAVY_METAL, GALACTIC_TIDE, TIDAL_PULSE
	}

	/**
	 * The gale's wind bearing, a pure function of world time so the server's shove and the
	 * client's streaks read the same turning wind without sending a packet each tick. The bearing
	 * drifts steadily under two sine wobbles, so the wind veers and backs instead of blowing
	 * straight.
	 */
	public static double galeBearing(long gameTime) {
		// The result is in radians and never wraps. The 0.0045 per tick drift alone turns the wind
		// a full circle in about 1400 ticks. At time 0 the bearing is sin(1.3) * 0.2, about 0.19.
		return gameTime * 0.0045 + Math.sin(gameTime * 0.013) * 0.5 + Math.sin(gameTime * 0.037 + 1.3) * 0.2;
	}

	/**
	 * The gale's gust strength this instant, about 1.0 in steady wind and surging in an
	 * occasional squall: a squared twin-wave envelope gives long lulls and short hard puffs
	 * rather than a flat drone.
	 */
	public static double galeGust(long gameTime) {
		// Both sines are clamped at zero, so a surge happens only while both are positive. The
		// surge stays within 0 to 1.
		double surge = Math.max(0.0, Math.sin(gameTime * 0.045)) * Math.max(0.0, Math.sin(gameTime * 0.0173 + 0.7));
		// The gust ranges from 0.75 in a lull to 2.85 at a full surge with the ripple at its peak.
		return 1.0 + 1.6 * surge * surge + 0.25 * Math.sin(gameTime * 0.31);
	}

	public ZoneEffect(Kind kind, MobEffectCategory category, int color) {
		super(category, color);
		this.kind = kind;
	}

	@Override
	public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
		// Every tick is accepted here, so each kind keeps its own cadence by testing the tick
		// count or game time against a modulus.
		return true;
	}

	@Override
	public boolean applyEffectTick(LivingEntity e, int amplifier) {
		if (kind == Kind.CRUSHING_GRAVITY) {
			// a jump barely lifts you, and a fall is pulled down harder
			Vec3 v = e.getDeltaMovement();
			if (v.y > 0.0) e.setDeltaMovement(v.x, v.y * 0.55, v.z);
			else if (!e.onGround()) e.setDeltaMovement(v.x, v.y - 0.03, v.z);
			// Crushing gravity, gale and galactic tide return early and never reach the server
			// switch below.
			return true;
		}
		if (kind == Kind.GALE) {
			// a steady push along the turning bearing, stronger on foot than airborne; a squall
			// surge on open ground lifts the body a touch, and fall distance is capped while
			// lifted or airborne
			long time = e.level().getGameTime();
			double a = galeBearing(time);
			double gust = galeGust(time);
			// For example, a gust of 2.6 on foot pushes 0.055 * 2.6, about 0.14 per tick.
			double push = (e.onGround() ? 0.055 : 0.042) * gust;
			Vec3 v = e.getDeltaMovement();
			// A gust above 2.0 needs a surge of roughly 0.68 or more. The id offset spreads the
			// one-in-23 lift tick so bodies are not all lifted on the same tick.
			double lift = (gust > 2.0 && e.onGround() && (time + e.getId()) % 23L == 0L) ? 0.22 : 0.0;
			e.setDeltaMovement(v.x + Math.cos(a) * push, v.y + lift, v.z + Math.sin(a) * push);
			// Holding fall distance at 3 keeps gale lifts and airborne drift from adding to it.
			if (lift > 0.0 || !e.onGround()) e.fallDistance = Math.min(e.fallDistance, 3.0F);
			if (e.level().isClientSide && e.tickCount % 2 == 0) {
				// streaks blown along the wind around the body, more and faster in a surge
				for (int i = 0; i < 3 + (int) (gust * 2.0); i++) {
					double ang = e.getRandom().nextDouble() * Math.PI * 2.0, dist = 5 + e.getRandom().nextDouble() * 12;
					// The centre is shifted 6 blocks upwind, so the streaks blow across the body.
					double ox = Math.cos(ang) * dist - Math.cos(a) * 6, oz = Math.sin(ang) * dist - Math.sin(a) * 6;
					double sp = 0.7 + 0.5 * gust;
					boolean scud = i % 6 == 0 && dist > 9;
					e.level().addParticle(scud ? ParticleTypes.CLOUD : ParticleTypes.WHITE_ASH,
							e.getX() + ox, e.getY() + e.getRandom().nextDouble() * 3.0, e.getZ() + oz,
							Math.cos(a) * sp, 0.02, Math.sin(a) * sp);
				}
			}
			return true;
		}
		if (kind == Kind.GALACTIC_TIDE) {
			// the tide lifts grounded bodies off the ground every 90 ticks, slows falls and
			// caps fall distance
			Vec3 v = e.getDeltaMovement();
			long time = e.level().getGameTime();
			// the lift runs on the game clock, offset per entity
			double lift = ((time + e.getId() * 7) % 90 == 0 && e.onGround()) ? 0.42 : 0.0;
			// Each airborne falling tick keeps 86% of the downward speed.
			e.setDeltaMovement(v.x, ((v.y < 0.0 && !e.onGround()) ? v.y * 0.86 : v.y) + lift, v.z);
			e.fallDistance = Math.min(e.fallDistance, 2.0F);
			if (e.level().isClientSide && e.tickCount % 5 == 0) {
				// end-rods rising around the body, so the zone reads from a distance
				double a = e.getRandom().nextDouble() * Math.PI * 2, d = 2.5 + e.getRandom().nextDouble() * 3;
				e.level().addParticle(ParticleTypes.END_ROD, e.getX() + Math.cos(a) * d,
						e.getY() + e.getRandom().nextDouble() * 1.2, e.getZ() + Math.sin(a) * d, 0.0, 0.015, 0.0);
			}
			// the tide outlines every host it holds
			if (e.level() instanceof ServerLevel && e.tickCount % 20 == 0) sub(e, MobEffects.GLOWING, 50, 0);
			return true;
		}
		// There is no return here, so heavy metal also falls through to its server case.
		if (kind == Kind.HEAVY_METAL && e.isInWater()) {
			// heavy metal drags the body down in water
			Vec3 v = e.getDeltaMovement();
			e.setDeltaMovement(v.x, v.y - 0.02, v.z);
		}
		if (e.level() instanceof ServerLevel level) {
			int t = e.tickCount;
			switch (kind) {
				case SUNSTROKE -> {
					// under open daytime sky the sun sets you alight every 2 seconds;
					// fire resistance prevents it
					if (t % 40 == 0 && level.isDay() && level.canSeeSky(e.blockPosition().above())
							&& !e.hasEffect(MobEffects.FIRE_RESISTANCE)) e.igniteForSeconds(2.0F);
					// the glare drains hunger every second
					if (t % 20 == 0 && e instanceof Player p) p.causeFoodExhaustion(0.4F);
				}
				case MAGNETIC_STORM -> {
					// A 50-tick effect refreshed every 20 ticks never flickers out while the mark
					// lasts. It lapses within 2.5 s after the mark goes.
					if (t % 20 == 0) sub(e, MobEffects.DIG_SLOWDOWN, 50, 1);
					if (t % 160 == 0) sub(e, MobEffects.CONFUSION, 120, 0);
					// a shove in a random direction
					if (t % 35 == 0) {
						double a = level.random.nextDouble() * Math.PI * 2;
						e.push(Math.cos(a) * 0.35, 0.05, Math.sin(a) * 0.35);
						// Marking the body makes the server send the push to clients.
						e.hurtMarked = true;
					}
				}
				case LOW_GRAVITY -> {
					if (t % 20 == 0) {
						sub(e, MobEffects.JUMP, 50, 2);
						sub(e, MobEffects.SLOW_FALLING, 50, 0);
					}
				}
				case DEEP_FREEZE -> {
					// freeze builds past the freezing threshold, capped a little beyond it
					if (e.canFreeze()) e.setTicksFrozen(Math.max(e.getTicksFrozen(), Math.min(e.getTicksRequiredToFreeze() + 60, e.getTicksFrozen() + 3)));
				}
				case NANITE_SWARM -> {
					// the swarm stings every two seconds and drains hunger every second
					if (t % 40 == 0) e.hurt(DoomDamage.weapon(level, Weapon.TABBY_SWARM, null), 1.0F);
					if (t % 20 == 0 && e instanceof Player p) p.causeFoodExhaustion(0.3F);
				}
				case IMPACT_WINTER -> {
					// a chill that builds to a third of the freezing threshold, never freezing outright
					if (e.canFreeze()) e.setTicksFrozen(Math.max(e.getTicksFrozen(), Math.min(e.getTicksRequiredToFreeze() / 3, e.getTicksFrozen() + 3)));
				}
				case SULPHUR_FUMES -> {
					// a sting every few seconds (only above a sliver of health, so they never
					// kill), and confusion now and then
					if (t % 50 == 0 && e.getHealth() > 2.0F)
						e.hurt(DoomDamage.weapon(level, Weapon.IO_ERUPTION, null), 1.0F);
					if (t % 240 == 0) sub(e, MobEffects.CONFUSION, 100, 0);
				}
				case STARLIT -> {
					// see in the dark and knit your wounds
					if (t % 20 == 0) {
						sub(e, MobEffects.NIGHT_VISION, 300, 0);
						sub(e, MobEffects.REGENERATION, 60, 0);
					}
				}
				case RING_HAIL -> {
					// debris from the ring rains down: a knock every few seconds under open sky,
					// the helm taking each blow before the body does
					if (t % 60 == 0 && level.canSeeSky(e.blockPosition().above())) {
						ItemStack helm = e.getItemBySlot(EquipmentSlot.HEAD);
						if (!helm.isEmpty() && helm.isDamageableItem()) helm.hurtAndBreak(2, e, EquipmentSlot.HEAD);
						else e.hurt(DoomDamage.weapon(level, Weapon.SATURN_RINGFALL, null), 1.0F);
						level.playSound(null, e.getX(), e.getY() + 1.0, e.getZ(), SoundEvents.GLASS_HIT,
								SoundSource.HOSTILE, 0.6F, 1.6F);
					}
				}
				case OUTGASSING -> {
					// every few seconds, on a per-body period, the ground vents and launches you
					// (only from the ground), with a spell of slow falling
					int every = 70 + (int) Math.floorMod(e.getUUID().getLeastSignificantBits(), 50L);
					if (t % every == 0 && e.onGround()) {
						var v = e.getDeltaMovement();
						e.setDeltaMovement(v.add(0, 0.95, 0));
						// make the server send the launch to clients
						e.hurtMarked = true;
						// This clears any fall already built up before the launch.
						e.fallDistance = 0;
						sub(e, MobEffects.SLOW_FALLING, 70, 0);
						level.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY() + 0.2, e.getZ(),
								24, 0.4, 0.1, 0.4, 0.08);
						level.playSound(null, e.getX(), e.getY(), e.getZ(),
								SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.8F, 0.6F);
					}
				}
				case STERILIZED -> {
					// food is capped at 17 and saturation wiped
					if (e instanceof Player p) {
						FoodData food = p.getFoodData();
						// Holding food below 18 and wiping saturation stops natural healing from a
						// full hunger bar.
						if (food.getFoodLevel() > 17) food.setFoodLevel(17);
						food.setSaturation(0.0F);
					}
				}
				case HEAVY_METAL -> {
					// the transmuted ground slows your legs but hastens your digging
					if (t % 20 == 0) {
						sub(e, MobEffects.DIG_SPEED, 50, 1);
						sub(e, MobEffects.MOVEMENT_SLOWDOWN, 50, 0);
					}
				}
				case TIDAL_PULSE -> {
					// merger pulse: every 5s the whole field flips between light (bouncy feet,
					// feathered falls) and heavy (slow, plodding)
					boolean light = (level.getGameTime() / 100) % 2 == 0;
					// 25-tick effects refreshed every 10 ticks carry the previous phase up to 25
					// ticks past a flip.
					if (t % 10 == 0) {
						if (light) {
							sub(e, MobEffects.JUMP, 25, 2);
							sub(e, MobEffects.SLOW_FALLING, 25, 0);
						} else {
							sub(e, MobEffects.MOVEMENT_SLOWDOWN, 25, 1);
						}
					}
				}
				// TIME_DILATION has no per-tick work in this method.
				default -> { }
			}
			return true;
		}
		return true;
	}

	private static void sub(LivingEntity e, Holder<MobEffect> effect, int duration, int amplifier) {
		// Sub-effects are ambient, with no particles and no icon.
		e.addEffect(new MobEffectInstance(effect, duration, amplifier, true, false, false));
	}
}
