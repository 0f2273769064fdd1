package dev.doomsday.strike;

import dev.doomsday.DoomConfig;
import dev.doomsday.core.Weapon;
import dev.doomsday.effect.DoomDamage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entity-side harm: killing, erasing, freezing and pulling entities around
 * a point.
 */
public final class Harm {
    private Harm() {
    }

    /** True when the entity must be left untouched. */
    private static boolean spared(Entity e, @Nullable ServerPlayer caster) {
        // When SPARE_CASTER is off, the caster falls through to the player checks; there p !=
        // caster is false, so HURT_PLAYERS never shields the caster.
        if (caster != null && e == caster && DoomConfig.SPARE_CASTER.get()) return true;
        if (e instanceof Player p) {
            return p.isSpectator() || p.getAbilities().invulnerable
                    || (p != caster && !DoomConfig.HURT_PLAYERS.get());
        }
        return false;
    }

    private static List<Entity> around(ServerLevel level, Vec3 c, double r, double yMin, double yMax) {
        // The box height is held to 64 blocks beyond the build limits, so callers can pass huge Y
        // bounds and still get a bounded query.
        AABB box = new AABB(c.x - r,
                Math.max(yMin, level.getMinBuildHeight() - 64), c.z - r,
                c.x + r,
                Math.min(yMax, level.getMaxBuildHeight() + 64), c.z + r);
        // The box is square, so callers still test the flat radius themselves to cut its corners.
        return level.getEntities((Entity) null, box, Entity::isAlive);
    }

    /** Entities anywhere in the world column above/around the point. */
    private static List<Entity> column(ServerLevel level, Vec3 c, double r) {
        // These bounds are always clamped by around(), so this reaches from 64 below the build
        // floor to 64 above the build ceiling.
        return around(level, c, r, -100000.0, 100000.0);
    }

    private static double flat(Entity e, Vec3 c) {
        double dx = e.getX() - c.x;
        double dz = e.getZ() - c.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Kills [le]: clears its i-frames and hurts it for the maximum amount;
     *  if a non-player is still alive after that, its health is forced to
     *  zero and [LivingEntity#die] is called directly. */
    public static void kill(LivingEntity le, DamageSource src) {
        if (!le.isAlive()) return;
        // Clearing i-frames lets this hit land even if the entity was hurt in the last few ticks.
        le.invulnerableTime = 0;
        le.hurt(src, Float.MAX_VALUE);
        // Players are never force-killed; a player who survives the hit stays alive.
        if (!le.isAlive() || le.isDeadOrDying() || le instanceof Player) return;
        le.setHealth(0F);
        le.die(src);
    }

    /** Kills everything mortal within the flat radius of the point, between
     *  the heights [yLo] and [yHi]; dropped items and experience orbs are
     *  removed. */
    public static void erase(ServerLevel level, Vec3 c, double radius,
                             double yLo, double yHi, Weapon weapon, @Nullable ServerPlayer caster) {
        DamageSource src = DoomDamage.weapon(level, weapon, caster);
        for (Entity e : around(level, c, radius, yLo, yHi)) {
            // The flat radius is inclusive here (only > radius is skipped), unlike ring and
            // riders.
            if (flat(e, c) > radius || spared(e, caster)) continue;
            if (e instanceof ItemEntity || e instanceof ExperienceOrb) {
                e.discard();
                continue;
            }
            if (e instanceof LivingEntity le) kill(le, src);
        }
    }

    /** Column-grain annihilation between two flat radii. */
    public static void ring(ServerLevel level, Vec3 c, double rIn, double rOut,
                            Weapon weapon, @Nullable ServerPlayer caster) {
        DamageSource src = DoomDamage.weapon(level, weapon, caster);
        for (Entity e : column(level, c, rOut)) {
            double d = flat(e, c);
            // rIn is inclusive and rOut exclusive, so rings that share a boundary never hit the
            // same entity twice. Unlike erase, items and orbs are left alone.
            if (d < rIn || d >= rOut || spared(e, caster)) continue;
            if (e instanceof LivingEntity le) kill(le, src);
        }
    }

    /** Kills the living within [reach] now, then marks the unloaded chunks
     *  in that circle as lethal for later. */
    public static void sweep(ServerLevel level, Vec3 c, double reach, Weapon weapon,
                             @Nullable ServerPlayer caster) {
        // An inner radius of 0 makes the ring a full disc.
        ring(level, c, 0, reach, weapon, caster);
        LethalZones.mark(level, c, reach, weapon, caster);
    }

    /** Freezes and kills the living between two flat radii. */
    public static void freeze(ServerLevel level, Vec3 c, double rIn, double rOut,
                              Weapon weapon, @Nullable ServerPlayer caster) {
        DamageSource src = DoomDamage.weapon(level, weapon, caster);
        for (Entity e : column(level, c, rOut)) {
            double d = flat(e, c);
            if (d < rIn || d >= rOut) continue;
            if (!(e instanceof LivingEntity le) || spared(e, caster)) continue;
            // This keeps whichever is larger: the current frozen ticks, or 200 past the freeze
            // threshold.
            le.setTicksFrozen(Math.max(le.getTicksFrozen(), le.getTicksRequiredToFreeze() + 200));
            kill(le, src);
        }
    }

    /** Drags entities toward the point with a sideways swirl. */
    public static void pull(ServerLevel level, Vec3 c, double radius, double strength,
                            @Nullable ServerPlayer caster) {
        for (Entity e : around(level, c, radius, c.y - 120, c.y + 160)) {
            if (spared(e, caster)) continue;
            Vec3 in = c.subtract(e.position());
            double d = in.length();
            // Distance here is 3D, not flat. Skipping d < 0.5 avoids scaling by 1 / d for a
            // near-zero length.
            if (d < 0.5 || d > radius) continue;
            Vec3 dir = in.scale(1 / d);
            // tangential component so entities spiral in rather than fall straight
            Vec3 swirl = new Vec3(-dir.z, 0, dir.x).scale(0.6);
            // The pull is stronger near the point: at d = radius, k = 0.4 * strength; near the
            // centre, k approaches 1.4 * strength.
            double k = strength * (1.4 - d / radius);
            // Old velocity keeps 90% on each call. hurtMarked makes the server send the new
            // velocity to clients, and clearing fallDistance stops the fling from counting as a
            // fall.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.9).add(dir.add(swirl).scale(k)));
            e.hurtMarked = true;
            e.fallDistance = 0;
        }
    }

    /** Everything alive within the flat radius, spectators excluded. */
    public static List<Entity> riders(ServerLevel level, Vec3 c, double radius) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : around(level, c, radius, c.y - 30, c.y + 40)) {
            // The bound is strict, so an entity exactly at radius is not a rider.
            if (flat(e, c) < radius && !(e instanceof Player p && p.isSpectator())) {
                out.add(e);
            }
        }
        return out;
    }
}
