/*
 * Turns a weapon's special attack into damage, movement, block changes, particles and sound, and
 * adds per-weapon effects to ordinary melee hits. `fire` picks one private active by weapon. The
 * active sends a `Spark` packet for the visuals and plays sounds. It then hurts the entities that
 * `foes` returns, right away or later through `Scheduler.at` (one delayed call) or
 * `Scheduler.during` (a callback that gets a tick index). Sets of entity ids captured by those
 * callbacks keep their state across ticks, so each foe is hit only once. The targeting helpers
 * `aim`, `wall`, `ground`, `flat`, `muzzle`, `along` and `threats` turn the caster's view into
 * points and target lists.
 */
package dev.doomsday.gear;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Scheduler;
import dev.doomsday.core.Weapon;
import dev.doomsday.effect.DoomEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Weapon actives, on-hit effects, the item magnet and the targeting helpers they share. */
public final class Abilities {
    /**
     * Only static members; the class is never instantiated.
     */
    private Abilities() {}

    /** Fires the active of the weapon in {@code g} and returns a tick count. {@code charge} is 0..1 and only read by the charged weapons; {@code power} scales damage and reach. */
    public static int fire(ServerLevel level, ServerPlayer p, Gear g, float charge, float power) {
        // A switch expression over the enum with no default must name every constant, so a new
        // `Weapon` value will not compile until it gets a case here. A power above 1.0 moves most
        // radii, counts and lengths up one fixed step, while damage scales linearly with power.
        return switch (g.weapon()) {
            case SOLAR_LANCE -> noonRay(level, p, power);
            case BETELGEUSE_NOVA -> novaPulse(level, p, power);
            case SAGITTARIUS_MAW -> singularity(level, p, power);
            case MAGNETAR_QUAKE -> faultLine(level, p, power);
            case LUNAR_TIDE -> tidalLift(level, p, power);
            case PLUTO_WINTER -> frostBreath(level, p, power);
            case TABBY_SWARM -> swarm(level, p, power);
            case APOPHIS_IMPACT -> meteor(level, p, power);
            case IO_ERUPTION -> eruption(level, p, power);
            case SIRIUS_RAILGUN -> rail(level, p, charge, power);
            // Only a full charge reaches the seven-strike volley. Any lower charge, even 0.99,
            // fires a single bolt for (3 + 7 × 0.99) × power ≈ 9.9 × power.
            case PLEIADES_FALL -> charge >= 1.0f ? sisters(level, p, power) : starbolt(level, p, charge, power);
            case JOVIAN_STORM -> redSpot(level, p, power);
            case SATURN_RINGFALL -> ringGuard(level, p, power);
            case HALLEY_COMET -> cometDash(level, p, power);
            case WR104_BURST -> pinwheel(level, p, power);
            case KILONOVA_FORGE -> forgePulse(level, p, power);
            case ANDROMEDA_COLLISION -> spiral(level, p, power);
            case MILKOMEDA_MERGER -> collision(level, p, power);
        };
    }

    /** Marks the aimed ground, then strikes it 16 ticks later, setting foes alight and glazing nearby sand. */
    private static int noonRay(ServerLevel level, ServerPlayer p, float power) {
        // The crosshair point, up to 48 blocks away, is dropped onto the surface below it, so the
        // strike lands on ground even when the aim ends in mid-air.
        Vec3 t = ground(level, aim(p, 48));
        float r = 3.0f * (power > 1.0f ? 1.35f : 1.0f);
        Spark.NOON_RAY.send(level, t, t, r, p.getId());
        sound(level, t, SoundEvents.BEACON_ACTIVATE, 1.2f, 1.7f);
        // Foes are gathered when the strike lands, not when it is marked, so anything that leaves
        // the radius during the 16 ticks escapes. Both `t` and `r` are captured at cast time.
        Scheduler.at(level, 16, () -> {
            for (LivingEntity e : foes(level, p, t, r)) {
                hurt(p, e, 10.0f * power);
                e.igniteForSeconds(6);
            }
            // Superheat the sand into glass.
            BlockPos c = BlockPos.containing(t);
            // This scans a 5×4×5 box, two blocks below to one above the centre. The `distSqr <=
            // 5.5` test trims the corners: offset (2,0,1) gives 5 and is glazed, while (2,0,2)
            // gives 8 and is not. Only sand with air directly above is turned to glass, so buried
            // sand is left alone. Flag 3 notifies neighbours and sends the change to clients.
            for (BlockPos b : BlockPos.betweenClosed(c.offset(-2, -2, -2), c.offset(2, 1, 2)))
                if (b.distSqr(c) <= 5.5d && level.getBlockState(b).is(BlockTags.SAND) && level.getBlockState(b.above()).isAir())
                    level.setBlock(b, DoomBlocks.SUNFIRE_GLASS.get().defaultBlockState(), 3);
            sound(level, t, SoundEvents.FIRECHARGE_USE, 1.6f, 0.6f);
            sound(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.5f);
        });
        // The returned tick count is the only result the caller gets from each active.
        return 120;
    }

    /**
     * Hurts, knocks back and irradiates every foe around the caster's feet at once, with damage
     * falling off with distance.
     */
    private static int novaPulse(ServerLevel level, ServerPlayer p, float power) {
        Vec3 c = p.position();
        float r = 7.0f * (power > 1.0f ? 1.3f : 1.0f);
        Spark.NOVA_PULSE.send(level, c, c, r, p.getId());
        for (LivingEntity e : foes(level, p, c, r)) {
            // Falloff runs from 1.0 at the centre to 0.5 at radius r. With r = 7, a foe 3.5 blocks
            // away gets f = 0.75, so 6.75 × power damage and 0.86 outward push. The distance is
            // taken from the foe's feet while `foes` measures from its box centre plus half its
            // width, so f can dip a little under 0.5.
            float f = 1.0f - 0.5f * (float) (e.position().distanceTo(c) / r);
            hurt(p, e, 9.0f * power * f);
            fling(e, c, 1.15d * f, 0.4d);
            e.addEffect(new MobEffectInstance(DoomEffects.IRRADIATED, 120, 0));
        }
        sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 0.55f);
        sound(level, c, SoundEvents.BEACON_DEACTIVATE, 1.0f, 0.5f);
        return 160;
    }

    /** A well that drags everyone in it toward the point for 60 ticks, then bursts, flinging those near the core outward. */
    private static int singularity(ServerLevel level, ServerPlayer p, float power) {
        // The aimed point is pulled 1.2 blocks back toward the caster, so the well sits in front
        // of the block or entity that stopped the aim rather than inside it. Unlike most actives
        // it is not dropped to the ground.
        Vec3 pt = aim(p, 24).subtract(p.getLookAngle().scale(1.2));
        float r = 9.0f * (power > 1.0f ? 1.25f : 1.0f);
        // The float sent here is 60, the same as the number of ticks the well runs.
        Spark.SINGULARITY.send(level, pt, pt, 60.0f, p.getId());
        sound(level, pt, SoundEvents.PORTAL_TRIGGER, 0.8f, 1.8f);
        Scheduler.during(level, 0, 60, i -> {
            for (LivingEntity e : foes(level, p, pt, r)) {
                Vec3 d = pt.subtract(e.getBoundingBox().getCenter());
                // The 0.3 floor keeps `pull / dist` finite for an entity sitting on the point.
                double dist = Math.max(0.3d, d.length());
                // Pull rises from 0.10 at the rim to 0.38 at the core. With r = 9, a foe 4.5 away
                // gets 0.10 + 0.28 × 0.5 = 0.24 per tick, and `d.scale(pull / dist)` turns that
                // into a velocity of exactly that size toward the point. Entities just past r,
                // which `foes` still admits by half their width, get slightly less than 0.10.
                double pull = 0.10d + 0.28d * (1.0d - dist / r);
                e.setDeltaMovement(e.getDeltaMovement().scale(0.75d).add(d.scale(pull / dist)));
                // `hurtMarked` makes the server send the new velocity to clients on the next
                // update. Without it a player being pulled would not see the motion.
                e.hurtMarked = true;
                // Clearing fall distance each tick stops foes lifted by the pull from taking fall
                // damage when they drop.
                e.fallDistance = 0.0f;
                // Core damage lands only on ticks whose index is a multiple of ten, and only
                // within 2.6 blocks of the point.
                if (i % 10 == 0 && dist < 2.6d) hurt(p, e, 3.0f * power);
            }
            // The collapse uses a fixed 4.5-block radius that power does not enlarge.
            if (i == 59) { // final tick: the collapse
                for (LivingEntity e : foes(level, p, pt, 4.5d)) {
                    hurt(p, e, 6.0f * power);
                    fling(e, pt, 1.1d, 0.35d);
                }
                sound(level, pt, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.8f);
            }
        });
        return 200;
    }

    /** A quake that runs one block per tick along the horizontal look direction, launching each foe it reaches once. */
    private static int faultLine(ServerLevel level, ServerPlayer p, float power) {
        // Looking straight up or down leaves no horizontal part, so the quake then runs along +X.
        Vec3 dir = flat(p.getLookAngle());
        Vec3 start = p.position();
        int len = power > 1.0f ? 20 : 16;
        // Ids hit on earlier ticks stay in this set, so a foe the quake passes again is not
        // launched twice.
        Set<Integer> hit = new HashSet<>();
        Spark.FAULT_LINE.send(level, start, start.add(dir.scale(len)), len, p.getId());
        sound(level, start, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1.6f);
        Scheduler.during(level, 0, len, i -> {
            // Each tick the front advances one block and starts two blocks above before dropping
            // to the surface, so the line follows terrain up short rises as well as down.
            Vec3 g = ground(level, start.add(dir.scale(i + 1)).add(0, 2, 0));
            BlockState under = level.getBlockState(BlockPos.containing(g).below());
            // If `ground` found no surface within 32 blocks it returns the point unchanged, and
            // the block below may then be air, which has no particle.
            if (!under.isAir())
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under), g.x, g.y + 0.1d, g.z, 14, 0.5d, 0.1d, 0.5d, 0.2d);
            for (LivingEntity e : foes(level, p, g, 2.0d)) {
                if (hit.add(e.getId())) {
                    hurt(p, e, 9.0f * power);
                    // The launch replaces the foe's velocity instead of adding to it, so momentum
                    // toward the caster is cancelled.
                    e.setDeltaMovement(dir.x * 0.3d, 0.95d, dir.z * 0.3d);
                    e.hurtMarked = true;
                }
            }
            if (i % 4 == 0) sound(level, g, SoundEvents.DEEPSLATE_BREAK, 1.2f, 0.6f);
        });
        return 140;
    }

    /**
     * Hurts and lifts every foe around the caster, and makes the caster jump higher and fall
     * slowly.
     */
    private static int tidalLift(ServerLevel level, ServerPlayer p, float power) {
        Vec3 c = p.position();
        float r = 8.0f * (power > 1.0f ? 1.25f : 1.0f);
        List<LivingEntity> fs = foes(level, p, c, r);
        int[] ids = new int[fs.size()];
        for (int i = 0; i < fs.size(); i++) {
            LivingEntity e = fs.get(i);
            ids[i] = e.getId();
            hurt(p, e, 4.0f * power);
            // Amplifier 1 means Levitation II for 34 ticks.
            e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 34, 1));
        }
        // The caster's effects have no particles but show an icon, and both last 100 ticks.
        p.addEffect(new MobEffectInstance(MobEffects.JUMP, 100, 1, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, true));
        Spark.TIDAL_LIFT.send(level, c, c, r, p.getId(), ids);
        sound(level, c, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 0.5f);
        sound(level, c, SoundEvents.ILLUSIONER_CAST_SPELL, 0.8f, 1.4f);
        return 140;
    }

    /**
     * Hurts, freezes and slows foes inside a cone ahead of the eyes and freezes the fluid surfaces
     * in it.
     */
    private static int frostBreath(ServerLevel level, ServerPlayer p, float power) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        float range = 10.0f * (power > 1.0f ? 1.2f : 1.0f);
        // The cone half-angle is 36°, whose cosine is about 0.81. A foe is in the cone when its
        // unit direction from the eye dotted with the look reaches that value.
        double cos = Math.cos(Math.toRadians(36.0d));
        for (LivingEntity e : foes(level, p, eye, range)) {
            Vec3 v = e.getBoundingBox().getCenter().subtract(eye);
            if (v.normalize().dot(look) >= cos) {
                hurt(p, e, 5.0f * power);
                // `max` means an already frozen foe never loses frozen ticks. The new value keeps
                // it past the freeze threshold for 160 more ticks.
                if (e.canFreeze()) e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 160));
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3));
            }
        }
        // Flash-freeze surface fluids in the cone: water becomes ice, lava becomes obsidian (source) or cobblestone.
        BlockPos feet = p.blockPosition();
        // The cast truncates the range to 10 or 12 whole blocks for the box bounds.
        int reach = (int) range;
        for (BlockPos b : BlockPos.betweenClosed(feet.offset(-reach, -4, -reach), feet.offset(reach, 2, reach))) {
            Vec3 v = Vec3.atCenterOf(b).subtract(eye);
            double d = v.length();
            // Blocks within 1.5 of the eye are skipped. The block cone uses 0.92 × cos36°, about
            // 0.744 or roughly 42°, slightly wider than the entity cone.
            if (d > range || d < 1.5d || v.normalize().dot(look) < cos * 0.92d) continue;
            FluidState f = level.getFluidState(b);
            // Only the top block of a fluid column converts, because any fluid directly above it
            // skips it. Flowing water turns to ice as well as source water does.
            if (f.isEmpty() || !level.getBlockState(b.above()).getFluidState().isEmpty()) continue;
            if (f.is(Fluids.WATER)) level.setBlock(b, Blocks.ICE.defaultBlockState(), 3);
            else if (f.is(Fluids.LAVA)) level.setBlock(b, f.isSource() ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        Spark.FROST_BREATH.send(level, eye, eye.add(look.scale(range)), range, p.getId());
        sound(level, eye, SoundEvents.POWDER_SNOW_BREAK, 1.4f, 0.6f);
        sound(level, eye, SoundEvents.GLASS_BREAK, 0.8f, 1.8f);
        return 120;
    }

    /** Every ten ticks each drone zaps one of the nearest threats around the caster. */
    private static int swarm(ServerLevel level, ServerPlayer p, float power) {
        // Repeatedly zaps the nearest threats around the caster.
        int drones = power > 1.0f ? 6 : 4;
        Spark.SWARM.send(level, p.position(), p.position(), 200.0f, p.getId(), drones);
        sound(level, p.position(), SoundEvents.BEEHIVE_EXIT, 1.2f, 1.6f);
        Scheduler.during(level, 10, 190, i -> {
            // The callback runs on every index but acts only on multiples of ten. It stops acting
            // once the caster dies or is in another level, and does not track them there.
            if (i % 10 != 0 || !p.isAlive() || p.level() != level) return;
            List<LivingEntity> targets = threats(level, p, p.position(), 16.0d);
            // `threats` is sorted nearest first, so the drones take the n closest threats. With 6
            // drones and 2 threats, n = 2.
            int n = Math.min(drones, targets.size());
            if (n == 0) return;
            int[] ids = new int[n];
            for (int k = 0; k < n; k++) {
                hurt(p, targets.get(k), 3.0f * power);
                ids[k] = targets.get(k).getId();
            }
            Spark.ZAP.send(level, p.position(), p.position(), 0.0f, p.getId(), ids);
            sound(level, p.position(), SoundEvents.CONDUIT_ATTACK_TARGET, 0.5f, 1.9f);
        });
        return 400;
    }

    /** Marks the aimed ground; the meteor lands 24 ticks later, flinging and igniting foes. */
    private static int meteor(ServerLevel level, ServerPlayer p, float power) {
        // Strikes the aimed ground after a delay, with damage and push falling off from the
        // centre.
        Vec3 t = ground(level, aim(p, 48));
        Vec3 dir = flat(p.getLookAngle());
        // The visual starting point sits 30 blocks further along the horizontal look and 70 blocks
        // up. Damage is applied only at `t`.
        Vec3 from = t.add(dir.x * 30.0d, 70.0d, dir.z * 30.0d);
        Spark.METEOR.send(level, t, from, 24.0f, p.getId());
        sound(level, t, SoundEvents.WITHER_SHOOT, 0.9f, 0.45f);
        Scheduler.at(level, 24, () -> {
            // The radius is worked out when the meteor lands, at 5 or 6.25. A foe 2.5 blocks from
            // the centre with r = 5 gets f = 0.75, so 9.75 × power damage. The explosion particle
            // changes no blocks.
            float r = 5.0f * (power > 1.0f ? 1.25f : 1.0f);
            for (LivingEntity e : foes(level, p, t, r)) {
                float f = 1.0f - 0.5f * (float) (e.position().distanceTo(t) / r);
                hurt(p, e, 13.0f * power * f);
                fling(e, t, 1.0d * f, 0.6d);
                e.igniteForSeconds(3);
            }
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, t.x, t.y + 0.5d, t.z, 1, 0d, 0d, 0d, 0d);
            sound(level, t, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.7f);
        });
        return 200;
    }

    /**
     * Sets off three or four bursts at 3-block spacing along the horizontal look, each launching
     * and igniting foes near it.
     */
    private static int eruption(ServerLevel level, ServerPlayer p, float power) {
        Vec3 dir = flat(p.getLookAngle());
        Vec3 start = p.position();
        int count = power > 1.0f ? 4 : 3;
        Spark.ERUPTION.send(level, start, start.add(dir.scale(3 * count)), count, p.getId());
        for (int k = 0; k < count; k++) {
            // The lambda needs an effectively final copy of the loop index.
            int kk = k;
            // The bursts fire at ticks 4, 9, 14 and, with power above 1.0, 19. Each grounds its
            // own point, 3 × (k+1) blocks ahead, when it fires.
            Scheduler.at(level, 4 + k * 5, () -> {
                Vec3 g = ground(level, start.add(dir.scale(3 * (kk + 1))).add(0, 2, 0));
                for (LivingEntity e : foes(level, p, g, 2.4d)) {
                    hurt(p, e, 8.0f * power);
                    e.igniteForSeconds(5);
                    // Only the vertical velocity is overwritten with 1.0, so a foe's horizontal
                    // motion carries on.
                    e.setDeltaMovement(e.getDeltaMovement().x, 1.0d, e.getDeltaMovement().z);
                    e.hurtMarked = true;
                }
                level.sendParticles(ParticleTypes.LAVA, g.x, g.y + 0.2d, g.z, 14, 0.4d, 0.2d, 0.4d, 0.1d);
                sound(level, g, SoundEvents.LAVA_POP, 1.5f, 0.6f);
                sound(level, g, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
            });
        }
        return 160;
    }

    /**
     * Hits every foe along the aim, not just the first, scaling damage, knockback, recoil and the
     * returned tick count by charge.
     */
    private static int rail(ServerLevel level, ServerPlayer p, float charge, float power) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // The ray stops at the first block collision box but passes through fluids.
        Vec3 end = wall(p, eye, look, 96.0d);
        for (LivingEntity e : along(level, p, eye, end, 0.7d)) {
            // Damage runs from 6 at no charge to 24 at full charge, times power. Half charge gives
            // 15.
            hurt(p, e, (6.0f + 18.0f * charge) * power);
            e.push(look.x * 0.7d * charge, 0.15d, look.z * 0.7d * charge);
            e.hurtMarked = true;
        }
        Vec3 muzzle = muzzle(p);
        Spark.RAIL.send(level, muzzle, end, charge, p.getId());
        // The recoil pushes the caster backwards horizontally in proportion to charge.
        p.push(-look.x * 0.35d * charge, 0.0d, -look.z * 0.35d * charge); // recoil
        p.hurtMarked = true;
        sound(level, eye, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.6f, 0.55f);
        sound(level, eye, SoundEvents.BEACON_POWER_SELECT, 1.0f, 2.0f);
        // The cast truncates. Charge 0.5 gives 50 and charge 0.33 gives 43.2, which becomes 43.
        return (int) (30.0f + 40.0f * charge);
    }

    /** The partly charged shot: hits only the first foe along the aim. */
    private static int starbolt(ServerLevel level, ServerPlayer p, float charge, float power) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 end = wall(p, eye, look, 64.0d);
        // `along` sorts by distance from the eye, so index 0 is the nearest foe on the line.
        List<LivingEntity> in = along(level, p, eye, end, 0.5d);
        if (!in.isEmpty()) {
            LivingEntity first = in.get(0);
            hurt(p, first, (3.0f + 7.0f * charge) * power);
            // Shortening the end to the victim's centre makes the visual stop at the foe it hit.
            end = first.getBoundingBox().getCenter();
        }
        Spark.STARBOLT.send(level, muzzle(p), end, charge, p.getId());
        sound(level, eye, SoundEvents.AMETHYST_BLOCK_HIT, 1.4f, 1.6f);
        return 10;
    }

    /**
     * Drops seven strikes around the aimed ground point, one after another.
     */
    private static int sisters(ServerLevel level, ServerPlayer p, float power) {
        Vec3 t = ground(level, aim(p, 64.0));
        float r = 3.5f * (power > 1.0f ? 1.2f : 1.0f);
        Spark.SISTERS.send(level, t, t, r, p.getId());
        sound(level, p.getEyePosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 1.5f);
        for (int k = 0; k < 7; k++) {
            // k = 0 is the centre. k = 1..6 are six points at 60° steps on a circle of radius r,
            // 3.5 or 4.2.
            Vec3 at = k == 0 ? t : t.add(Math.cos(k * Math.PI / 3.0d) * r, 0.0d, Math.sin(k * Math.PI / 3.0d) * r);
            // The outer points are grounded separately, starting 3 blocks up, so each lands on its
            // own terrain height.
            Vec3 g = k == 0 ? t : ground(level, at.add(0, 3, 0));
            // The strikes land at ticks 12, 15, … 30, every 3 ticks from the centre outward.
            Scheduler.at(level, 12 + 3 * k, () -> {
                for (LivingEntity e : foes(level, p, g, 1.9d)) hurt(p, e, 7.0f * power);
                sound(level, g, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.2f, 1.2f);
            });
        }
        return 120;
    }

    /**
     * Spins foes around the aimed ground point for 100 ticks, then ends with a visual lightning
     * strike and a final hit near the centre.
     */
    private static int redSpot(ServerLevel level, ServerPlayer p, float power) {
        Vec3 t = ground(level, aim(p, 24));
        float r = 7.0f * (power > 1.0f ? 1.2f : 1.0f);
        Spark.RED_SPOT.send(level, t, t, r, p.getId());
        sound(level, t, SoundEvents.ELYTRA_FLYING, 0.7f, 0.6f);
        Scheduler.during(level, 0, 100, i -> {
            for (LivingEntity e : foes(level, p, t, r)) {
                Vec3 rel = e.position().subtract(t);
                // Only horizontal distance counts here, floored at 0.5 so the unit vectors stay
                // bounded near the centre.
                double d = Math.max(0.5d, Math.sqrt(rel.x * rel.x + rel.z * rel.z));
                // (−z, x)/d is perpendicular to the horizontal offset, so adding it moves foes
                // around the centre. The −rel/d × 0.12 term adds a small pull inward.
                double tx = -rel.z / d;
                double tz = rel.x / d;
                double lift = e.getY() < t.y + 4.0d ? 0.13d : -0.02d; // lifted up to four blocks, then it lets go
                // Damping the old velocity to 0.55 each tick keeps the swirl from speeding up
                // without limit.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.55d)
                        .add(tx * 0.36d - rel.x / d * 0.12d, lift, tz * 0.36d - rel.z / d * 0.12d));
                e.hurtMarked = true;
                e.fallDistance = 0.0f; // the wind doesn't count the drop
                // A foe caught the whole time takes 2 × power on each of the ten indices that are
                // multiples of ten.
                if (i % 10 == 0) hurt(p, e, 2.0f * power);
            }
            // On the last index a visual-only bolt is spawned. The 6 × power damage in 3.5 blocks
            // comes from the `hurt` call, not from the bolt.
            if (i == 99) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                if (bolt != null) {
                    bolt.moveTo(t);
                    bolt.setVisualOnly(true);
                    level.addFreshEntity(bolt);
                }
                for (LivingEntity e : foes(level, p, t, 3.5d)) hurt(p, e, 6.0f * power);
            }
        });
        return 240;
    }

    /** Every ten ticks the ring strikes foes around the caster, sparing those inside its hub. */
    private static int ringGuard(ServerLevel level, ServerPlayer p, float power) {
        Spark.RING_GUARD.send(level, p.position(), p.position(), 160.0f, p.getId());
        sound(level, p.position(), SoundEvents.AMETHYST_CLUSTER_PLACE, 1.4f, 0.7f);
        Scheduler.during(level, 0, 160, i -> {
            if (i % 10 != 0 || !p.isAlive() || p.level() != level) return;
            // The centre is read again each time, so the ring follows the caster as they move.
            Vec3 c = p.position();
            for (LivingEntity e : foes(level, p, c, 4.6d)) {
                double dx = e.getX() - c.x;
                double dz = e.getZ() - c.z;
                double dh = Math.sqrt(dx * dx + dz * dz);
                // Foes within 1 block horizontally, or 2.2 or more blocks above or below the
                // caster's feet, are spared. That leaves a flat band from about 1 to 4.6 blocks
                // out.
                if (dh < 1.0d || Math.abs(e.getY() - c.y) >= 2.2d) continue;
                hurt(p, e, 4.0f * power);
                fling(e, c, 0.55d, 0.15d);
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0));
                sound(level, e.position(), SoundEvents.GLASS_HIT, 0.8f, 1.6f);
            }
        });
        return 300;
    }

    /**
     * Launches the caster along the look, then for 12 ticks hits foes near them once each and
     * pushes them aside.
     */
    private static int cometDash(ServerLevel level, ServerPlayer p, float power) {
        Vec3 look = p.getLookAngle();
        // Drive along the look but keep it mostly horizontal.
        Vec3 dir = new Vec3(look.x, Mth.clamp(look.y, -0.3d, 0.45d), look.z).normalize();
        double speed = 2.1d * (power > 1.0f ? 1.2d : 1.0d);
        // The velocity is replaced, not added, at 2.1 or 2.52 blocks per tick.
        p.setDeltaMovement(dir.scale(speed));
        p.hurtMarked = true;
        p.fallDistance = 0.0f;
        Set<Integer> hit = new HashSet<>();
        Spark.COMET_DASH.send(level, p.position(), p.position().add(dir.scale(12)), 30.0f, p.getId());
        sound(level, p.position(), SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.2f, 1.4f);
        Scheduler.during(level, 0, 12, i -> {
            // Fall distance is cleared on every tick of the dash so landing from it does no fall
            // damage.
            p.fallDistance = 0.0f;
            for (LivingEntity e : foes(level, p, p.position(), 2.3d)) {
                if (hit.add(e.getId())) {
                    hurt(p, e, 7.0f * power);
                    // (−dir.z, dir.x) is perpendicular to the dash, so foes are knocked to one
                    // side instead of along the path.
                    e.push(-dir.z * 0.5d, 0.25d, dir.x * 0.5d);
                    e.hurtMarked = true;
                }
            }
        });
        return 100;
    }

    /** Rays spinning out from the caster; each foe is hit at most once. */
    private static int pinwheel(ServerLevel level, ServerPlayer p, float power) {
        Vec3 c = p.position().add(0, 1.0d, 0);
        int rays = power > 1.0f ? 12 : 8;
        float len = 14.0f * (power > 1.0f ? 1.15f : 1.0f);
        // Minecraft's horizontal look is (−sin yaw, cos yaw), which equals (cos, sin) of yaw +
        // 90°, so ray 0 starts along the caster's facing.
        double startAngle = Math.toRadians(p.getYRot() + 90.0f);
        Set<Integer> hit = new HashSet<>();
        // The angle, ray count and length travel to the visuals packed into a Vec3.
        Spark.PINWHEEL.send(level, c, new Vec3(startAngle, rays, len), 20.0f, p.getId());
        sound(level, c, SoundEvents.BEACON_ACTIVATE, 1.4f, 2.0f);
        sound(level, c, SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, 1.0f, 1.6f);
        // One quarter-turn over the whole spin; one hit per enemy per spin.
        Scheduler.during(level, 0, 20, i -> {
            // The spin reaches 85.5° at the last index, 19. Rays are 45° apart with 8 rays and 30°
            // apart with 12.
            double ang = startAngle + (i / 20.0d) * (Math.PI / 2.0d);
            for (LivingEntity e : foes(level, p, c, len)) {
                if (hit.contains(e.getId())) continue;
                Vec3 rel = e.getBoundingBox().getCenter().subtract(c);
                if (Math.abs(rel.y) > 2.5d) continue;
                for (int k = 0; k < rays; k++) {
                    double a = ang + k * Math.PI * 2.0d / rays;
                    // Rotating the offset by −a gives `along`, the distance ahead along the ray,
                    // and `across`, the sideways distance from it. A foe counts when it is ahead,
                    // short of `len`, and within 0.9 plus half its width of the ray.
                    double along = rel.x * Math.cos(a) + rel.z * Math.sin(a);
                    double across = -rel.x * Math.sin(a) + rel.z * Math.cos(a);
                    if (along > 0.0d && along < len && Math.abs(across) < 0.9d + e.getBbWidth() / 2.0f) {
                        hit.add(e.getId());
                        hurt(p, e, 9.0f * power);
                        e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0));
                        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                        break;
                    }
                }
            }
        });
        return 180;
    }

    /**
     * Smelts dropped items near the caster, grants the recipes' experience, and hurts and ignites
     * foes around them.
     */
    private static int forgePulse(ServerLevel level, ServerPlayer p, float power) {
        Vec3 c = p.position();
        float r = 6.0f * (power > 1.0f ? 1.4f : 1.0f);
        float xp = 0.0f;
        // The item search uses a cube of half-size r, not a sphere, so items in the corners up to
        // r·√3 away are smelted too.
        for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, new AABB(c, c).inflate(r))) {
            ItemStack stack = it.getItem();
            Optional<RecipeHolder<SmeltingRecipe>> rec = level.getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), level);
            if (rec.isEmpty()) continue;
            // The recipe result is copied before its count is changed, so the recipe's own stored
            // result is not altered.
            ItemStack out = rec.get().value().getResultItem(level.registryAccess()).copy();
            // Output is result count × input count, capped at the result's max stack size. A
            // result of 2 from 64 inputs yields 64, not 128.
            out.setCount(Math.min(out.getMaxStackSize(), out.getCount() * stack.getCount()));
            // Experience accumulates as a float across all stacks. Ten items at 0.35 each give
            // 3.5, which rounds to 4.
            xp += rec.get().value().getExperience() * stack.getCount();
            it.setItem(out);
            level.sendParticles(ParticleTypes.FLAME, it.getX(), it.getY() + 0.2d, it.getZ(), 8, 0.15d, 0.1d, 0.15d, 0.02d);
        }
        // Any positive total awards at least one point. A total of 0.1 would round to 0, but `max`
        // raises it to 1.
        if (xp > 0) ExperienceOrb.award(level, c, Math.max(1, Math.round(xp)));
        for (LivingEntity e : foes(level, p, c, r)) {
            hurt(p, e, 6.0f * power);
            e.igniteForSeconds(4);
        }
        Spark.FORGE_PULSE.send(level, c, c, r, p.getId());
        sound(level, c, SoundEvents.ANVIL_LAND, 0.7f, 1.4f);
        sound(level, c, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, 1.4f, 0.8f);
        return 200;
    }

    /** Two spiral arms sweep outward from the caster over 24 ticks; each foe is hit once. */
    private static int spiral(ServerLevel level, ServerPlayer p, float power) {
        Vec3 c = p.position();
        float rmax = 12.0f * (power > 1.0f ? 1.2f : 1.0f);
        double startAngle = Math.toRadians(p.getYRot() + 90.0f);
        // cot 14° is about 4.01.
        double k = 1.0d / Math.tan(Math.toRadians(14.0d)); // cotangent of the arms' 14° pitch
        Set<Integer> hit = new HashSet<>();
        Spark.SPIRAL.send(level, c, new Vec3(startAngle, rmax, 0.0d), 24.0f, p.getId());
        sound(level, c, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4f, 0.8f);
        sound(level, c, SoundEvents.ENDER_EYE_DEATH, 1.0f, 0.6f);
        Scheduler.during(level, 0, 24, i -> {
            // The radius grows linearly from 1.2 to rmax, reaching rmax at index 23.
            double r = 1.2d + (rmax - 1.2d) * (i + 1) / 24.0d;
            for (int arm = 0; arm < 2; arm++) {
                // The arms are π apart, and the angle grows with ln(r/1.2). With rmax = 12 at i =
                // 11, r = 6.6 and ln 5.5 × 4.01 / 6 ≈ 1.14 rad, about 65° past the start.
                double th = startAngle + arm * Math.PI + Math.log(r / 1.2d) * k / 6.0d;
                Vec3 pt = c.add(Math.cos(th) * r, 0.0d, Math.sin(th) * r);
                for (LivingEntity e : foes(level, p, pt, 2.3d)) {
                    // A foe swept by both arms or on several ticks is still hit only once.
                    if (hit.add(e.getId())) {
                        hurt(p, e, 8.0f * power);
                        e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 22, 0));
                        e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                    }
                }
            }
        });
        return 200;
    }

    /**
     * Hits the aimed point in one falling-off blast after 24 ticks, then keeps pulling in and
     * hurting foes around it.
     */
    private static int collision(ServerLevel level, ServerPlayer p, float power) {
        // The point is raised 1.5 blocks above the ground, so falloff and pull aim at about body
        // height.
        Vec3 t = ground(level, aim(p, 32)).add(0, 1.5d, 0);
        float r = 6.0f * (power > 1.0f ? 1.25f : 1.0f);
        Spark.COLLISION.send(level, muzzle(p), t, 24.0f, p.getId());
        sound(level, p.getEyePosition(), SoundEvents.ILLUSIONER_CAST_SPELL, 1.2f, 0.6f);
        Scheduler.at(level, 24, () -> {
            for (LivingEntity e : foes(level, p, t, r)) {
                float f = 1.0f - 0.5f * (float) (e.position().distanceTo(t) / r);
                // At 3 blocks from the centre with r = 6, f = 0.75, giving 15 × power damage and
                // 1.05 outward push.
                hurt(p, e, 20.0f * power * f);
                fling(e, t, 1.4d * f, 0.5d);
            }
            sound(level, t, SoundEvents.GENERIC_EXPLODE.value(), 2.2f, 0.5f);
            sound(level, t, SoundEvents.BEACON_ACTIVATE, 1.4f, 0.5f);
        });
        // After the blast, pull foes toward the centre and keep hurting them.
        Scheduler.during(level, 30, 60, i -> {
            // The pull uses a fixed 8-block radius. Each tick it adds 0.07 toward the point
            // without damping, so velocity toward the centre builds up over the ticks.
            for (LivingEntity e : foes(level, p, t, 8.0d)) {
                Vec3 d = t.subtract(e.position());
                double dist = Math.max(0.5d, d.length());
                e.setDeltaMovement(e.getDeltaMovement().add(d.scale(0.07d / dist)));
                e.hurtMarked = true;
                if (i % 10 == 0) hurt(p, e, 2.0f * power);
            }
        });
        return 320;
    }

    // ---- effects on normal hits ----

    public static void onHit(ServerLevel level, LivingEntity attacker, LivingEntity target, Gear g) {
        // The default arm means the seven weapons without a case add nothing to ordinary hits.
        switch (g.weapon()) {
            case SOLAR_LANCE -> target.igniteForSeconds(4);
            case BETELGEUSE_NOVA -> target.addEffect(new MobEffectInstance(DoomEffects.IRRADIATED, 80, 0));
            case SAGITTARIUS_MAW -> attacker.heal(2.0f);
            case LUNAR_TIDE -> target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 10, 0));
            case PLUTO_WINTER -> {
                // Each hit adds up to 140 frozen ticks but never pushes past 60 over the freeze
                // threshold, and never lowers a higher value. With a threshold of 140: 0 becomes
                // 140, 100 becomes 200, and 250 stays 250.
                if (target.canFreeze()) target.setTicksFrozen(Math.max(target.getTicksFrozen(), Math.min(target.getTicksRequiredToFreeze() + 60, target.getTicksFrozen() + 140)));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }
            case IO_ERUPTION -> target.igniteForSeconds(5);
            case JOVIAN_STORM -> { // plunging strikes discharge through everything standing close to the target
                // The chain fires only while the attacker is airborne with fall distance, and only
                // for a `ServerPlayer`, which `foes` and `hurt` require.
                if (attacker.fallDistance > 0.0f && !attacker.onGround() && attacker instanceof ServerPlayer p) {
                    List<LivingEntity> near = foes(level, p, target.position(), 6.0d);
                    // `foes` returns a fresh mutable list, so removing the struck target and
                    // sorting in place are allowed here.
                    near.remove(target);
                    near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(target)));
                    int n = Math.min(2, near.size());
                    int[] ids = new int[n + 1];
                    ids[0] = target.getId();
                    for (int i = 0; i < n; i++) {
                        // The chained damage is a flat 3, not scaled by any power.
                        hurt(p, near.get(i), 3.0f);
                        ids[i + 1] = near.get(i).getId();
                    }
                    // ids[0] is always the target, so the packet and sound go out only when at
                    // least one extra foe was chained.
                    if (n > 0) {
                        Spark.ZAP.send(level, target.position(), target.position(), 1.0f, target.getId(), ids);
                        sound(level, target.position(), SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.8f);
                    }
                }
            }
            case SATURN_RINGFALL -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            case WR104_BURST -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
            }
            case ANDROMEDA_COLLISION -> target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0));
            case MILKOMEDA_MERGER -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            }
            default -> { }
        }
    }

    // ---- the magnet ----

    public static void magnet(Player p) {
        // The box query is a cheap first cut. The distance test below keeps only things 1.2 to 8
        // blocks from the pull point.
        AABB box = p.getBoundingBox().inflate(8.0d);
        Vec3 c = p.position().add(0, 0.8d, 0);
        for (Entity e : p.level().getEntities(p, box, x -> x instanceof ItemEntity || x instanceof ExperienceOrb)) {
            Vec3 d = c.subtract(e.position());
            double dist = d.length();
            // Things already within 1.2 blocks are left alone.
            if (dist < 1.2d || dist > 8.0d) continue;
            // Damping the old velocity to 0.8 and adding 0.12 toward the player keeps items homing
            // in without overshooting.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.8d).add(d.scale(0.12d / dist)));
        }
    }

    // ---- targeting ----

    /** Position of the living thing under the crosshair out to {@code range}, else a point just short of where the aim hits a block or ends. */
    static Vec3 aim(ServerPlayer p, double range) {
        // Used by the ground-targeted actives to turn the crosshair into a world point.
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 hit = wall(p, eye, look, range);
        // The entity search covers only the segment from the eye to the block hit, so entities
        // behind a wall are never chosen. The box is widened by 1.5 for the search.
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(p.level(), p, eye, hit,
                new AABB(eye, hit).inflate(1.5d), e -> e instanceof LivingEntity && e.isPickable() && e != p);
        // A living target returns its feet position, which `ground` then keeps at that height.
        if (eh != null) return eh.getEntity().position();
        // Backing off 0.3 along the look keeps the point on the open side of the block face, so
        // `ground` starts in air instead of inside the block.
        return hit.subtract(look.scale(0.3d));
    }

    /** End of a ray, or where it first hits a block. */
    static Vec3 wall(ServerPlayer p, Vec3 from, Vec3 dir, double range) {
        Vec3 end = from.add(dir.scale(range));
        // Only collision shapes stop the ray, and fluids are ignored, so shots pass through water
        // and lava.
        BlockHitResult bh = p.level().clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();
    }

    /** Drops a point onto the first solid or fluid surface within 32 blocks below it, or returns it unchanged if none. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // The +0.5 makes a point resting on a surface stay there. y = 64.0 over a solid block at
        // 63 checks block 63 at once and returns 64. Starting at 64.7 instead looks at block 65,
        // finds air at 64, moves down one and also returns 64.
        BlockPos.MutableBlockPos m = BlockPos.containing(at.x, at.y + 0.5d, at.z).mutable();
        for (int i = 0; i < 32; i++) {
            BlockPos below = m.below();
            BlockState s = level.getBlockState(below);
            // The returned Y is the top face of the block found underneath. X and Z are kept from
            // the input.
            if (!s.getCollisionShape(level, below).isEmpty() || !s.getFluidState().isEmpty()) return new Vec3(at.x, m.getY(), at.z);
            m.move(0, -1, 0);
        }
        return at;
    }

    /** Horizontal unit vector, +X when the input has no horizontal part. */
    static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0d, v.z);
        // The threshold is on squared length, so horizontal parts shorter than 0.001 count as
        // none.
        return f.lengthSqr() < 1.0e-6d ? new Vec3(1, 0, 0) : f.normalize();
    }

    /** Just ahead of the eyes and out past the right shoulder, where shots start. */
    static Vec3 muzzle(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        // (−z, x) is the horizontal right-hand side of the look. Facing south (0,0,1) it gives
        // west (−1,0,0).
        Vec3 right = flat(new Vec3(-look.z, 0.0d, look.x));
        // The muzzle sits 0.8 ahead of the eyes, 0.3 to the right and 0.2 down.
        return p.getEyePosition().add(look.scale(0.8d)).add(right.scale(0.3d)).add(0, -0.2d, 0);
    }

    /**
     * Living entities the caster may hurt within {@code r} of {@code c}, measured from each entity's centre plus half its width.
     * Excludes the caster, dead entities, armor stands, spectators, allies, the caster's own tamed animals, and players unless PvP is allowed.
     */
    public static List<LivingEntity> foes(ServerLevel level, ServerPlayer caster, Vec3 c, double r) {
        // Always returns a new mutable list that callers may sort or edit.
        List<LivingEntity> out = new ArrayList<>();
        boolean pvp = level.getServer().isPvpAllowed();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(r))) {
            if (e == caster || !e.isAlive() || e instanceof ArmorStand || e.isSpectator()) continue;
            if (e instanceof Player && (!pvp || caster.isAlliedTo(e))) continue;
            if (e instanceof TamableAnimal t && t.isOwnedBy(caster)) continue;
            if (e.isAlliedTo(caster) || e.getBoundingBox().getCenter().distanceToSqr(c) > (r + e.getBbWidth() / 2.0f) * (r + e.getBbWidth() / 2.0f)) continue;
            out.add(e);
        }
        return out;
    }

    /** {@link #foes} narrowed to monsters and mobs targeting the player, nearest first. */
    public static List<LivingEntity> threats(ServerLevel level, ServerPlayer p, Vec3 c, double r) {
        // Used by the drone swarm, which takes its targets in this order.
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : foes(level, p, c, r)) {
            // Hostile `Enemy` types always qualify. Other mobs qualify only while the given player
            // is their target.
            if (e instanceof Enemy || (e instanceof Mob m && m.getTarget() == p)) out.add(e);
        }
        // Sorting uses squared distance from each entity's feet to `c`.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
        return out;
    }

    /** Things whose centre lies within {@code r} of the segment a-b, nearest the origin first. */
    static List<LivingEntity> along(ServerLevel level, ServerPlayer p, Vec3 a, Vec3 b, double r) {
        // Used by the rail and starbolt shots.
        Vec3 ab = b.subtract(a);
        // The floor keeps the projection finite when a and b coincide.
        double len2 = Math.max(1.0e-6d, ab.lengthSqr());
        List<LivingEntity> out = new ArrayList<>();
        // Candidates come from a sphere around the segment's midpoint, half its length plus 2. For
        // a 40-block segment that radius is 22, so everything near the line is covered.
        for (LivingEntity e : foes(level, p, a.add(ab.scale(0.5d)), Math.sqrt(len2) / 2.0d + 2.0d)) {
            Vec3 c = e.getBoundingBox().getCenter();
            // t is the centre's projection onto the segment, clamped to 0..1 so the closest point
            // never lies beyond either end.
            double t = Mth.clamp(c.subtract(a).dot(ab) / len2, 0.0d, 1.0d);
            // The tolerance is r plus half the entity's width plus 0.3.
            if (c.distanceTo(a.add(ab.scale(t))) <= r + e.getBbWidth() / 2.0f + 0.3d) out.add(e);
        }
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(a)));
        return out;
    }

    /** Damages as a player attack, with the invulnerability window cleared so rapid hits all connect. */
    public static void hurt(ServerPlayer p, LivingEntity e, float amount) {
        e.invulnerableTime = 0;
        // The player-attack damage source gives the caster credit for the damage and any kill.
        e.hurt(p.damageSources().playerAttack(p), amount);
    }

    /** Shove out and up along the horizontal from the effect's centre. */
    static void fling(LivingEntity e, Vec3 from, double out, double up) {
        Vec3 d = e.position().subtract(from);
        // An entity sitting at the centre, or directly above or below it, is pushed along +X
        // instead of getting a zero direction.
        Vec3 h = flat(d.lengthSqr() < 1.0e-4d ? new Vec3(1, 0, 0) : d);
        // The push adds to the current velocity instead of replacing it.
        e.setDeltaMovement(e.getDeltaMovement().add(h.x * out, up, h.z * out));
        e.hurtMarked = true;
    }

    /**
     * A null player means the sound is sent to everyone nearby, the caster included, in the
     * players category.
     */
    static void sound(ServerLevel level, Vec3 at, SoundEvent s, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, volume, pitch);
    }

    /** Adds an ambient effect with particles and icon shown. */
    static void give(LivingEntity e, Holder<MobEffect> effect, int duration, int amp) {
        e.addEffect(new MobEffectInstance(effect, duration, amp, true, true, true));
    }

    /**
     * True when the gear holds the given weapon.
     */
    static boolean is(Weapon w, Gear g) {
        return g.weapon() == w;
    }
}
