package dev.doomsday.strike;

import dev.doomsday.DoomConfig;
import dev.doomsday.core.FxType;
import dev.doomsday.core.PendingCasts;
import dev.doomsday.core.Scheduler;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.FilmPacket;
import dev.doomsday.network.FxPacket;
import dev.doomsday.world.PlanetScars;

import javax.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Calling a strike: permission, cooldown, aiming, countdown and launch.  The
 * destruction itself is [StrikeExecutor].
 */
public final class Strikes {
    /** Ticks between locking the target and the launch. */
    public static final int COUNTDOWN = 60;
    public static final int FILM_TIMEOUT = 520;
    public static final double RANGE = 512.0;
    /**
     * Each cooldown lives in the player's persistent data under this prefix plus the weapon id.
     */
    private static final String COOLDOWN = "doomsday:cd.";
    /** Players whose strike is still in its countdown, before the cast is registered. */
    private static final Set<ServerPlayer> COUNTING = Collections.newSetFromMap(new WeakHashMap<>());

    private Strikes() {
    }

    /** Server tick at which [w] is callable again by this player. */
    public static long readyAt(ServerPlayer p, Weapon w) {
        // A missing key reads as 0, so a weapon never used is ready at once.
        return p.getPersistentData().getLong(COOLDOWN + w.id);
    }

    /** Clears all of this player's weapon cooldowns. */
    public static void resetCooldowns(ServerPlayer p) {
        for (Weapon w : Weapon.values()) {
            p.getPersistentData().remove(COOLDOWN + w.id);
        }
    }

    public static void call(ServerPlayer player, Weapon weapon) {
        ServerLevel level = player.serverLevel();

        if (!player.hasPermissions(DoomConfig.PERMISSION.get())) {
            player.displayClientMessage(Component.translatable("message.doomsday.denied")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        long ready = readyAt(player, weapon);
        // Instabuild skips this check, but the cooldown below is still written.
        if (level.getGameTime() < ready && !player.getAbilities().instabuild) {
            player.displayClientMessage(Component.translatable("message.doomsday.cooling",
                    weapon.title(), Mth.ceil((ready - level.getGameTime()) / 20f))
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // one cast at a time
        if (PendingCasts.busy(player) || COUNTING.contains(player)) {
            player.displayClientMessage(Component.translatable("message.doomsday.busy")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        Vec3 target = aim(player);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.doomsday.no_target")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        float scale = DoomConfig.SCALE.get().floatValue();
        // One seed is shared by the marker, film, strike effects, executor and scar, so they all
        // match.
        int seed = level.random.nextInt();
        // The cooldown counts from now and includes the countdown. For example, cooldownSeconds 30
        // gives 60 + 600 = 660 ticks.
        player.getPersistentData().putLong(COOLDOWN + weapon.id,
                level.getGameTime() + COUNTDOWN + weapon.cooldownSeconds * 20L);
        COUNTING.add(player);

        // target marker for everyone nearby, and a beacon sound for the caster
        DoomNetwork.fx(level, target, 1024.0,
                FxPacket.of(FxType.TARGET, target, new Vec3(weapon.core * scale, weapon.reach * scale,
                        weapon.ordinal()), 3f, seed, player.getId()));
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 0.6f);

        // Horizontal distance only: the target is measured at the player's own Y.
        double inside = Math.sqrt(player.distanceToSqr(target.x, player.getY(), target.z));
        player.displayClientMessage(Component.translatable(inside < weapon.reach * scale
                ? "message.doomsday.locked_inside" : "message.doomsday.locked", weapon.title())
                .withStyle(inside < weapon.reach * scale ? ChatFormatting.RED : ChatFormatting.GOLD), true);

        // the countdown: three notes a second apart, the last one higher
        for (int i = 0; i < 3; i++) {
            int left = 3 - i;
            // Notes fall at ticks 0, 20 and 40; only the last (left == 1) plays at pitch 1.4.
            Scheduler.at(level, i * 20, () -> level.playSound(null, target.x, target.y, target.z,
                    SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 6f, left == 1 ? 1.4f : 1f));
        }

        Scheduler.at(level, COUNTDOWN, () -> {
            COUNTING.remove(player);
            // If the caster died or changed level during the countdown, clients get a cancel and
            // nothing launches; the cooldown stays spent.
            if (!player.isAlive() || player.level() != level) {
                DoomNetwork.fx(level, target, 1024.0, FxPacket.of(FxType.CANCEL,
                        target, target, 0, seed, player.getId()));
                return;
            }
            withFilm(player, weapon, target, seed, scale,
                    () -> launch(level, weapon, target, player, seed, scale));
        });
    }

    /** Registers the action as a pending cast with a timeout and sends the
     *  player the film of the strike. */
    private static void withFilm(ServerPlayer player, Weapon weapon, Vec3 target, int seed,
                                 float scale, Runnable action) {
        int token = player.getRandom().nextInt();
        PendingCasts.begin(player, token, FILM_TIMEOUT, action);
        DoomNetwork.toPlayer(player, new FilmPacket(weapon, seed, token,
                PlanetScars.lat(target.z), PlanetScars.lon(target.x),
                scale));
    }

    /** Impact, without any permission or cooldown checks. */
    public static void launch(ServerLevel level, Weapon weapon, Vec3 target,
                              @Nullable ServerPlayer caster, int seed, float scale) {
        // Without a caster, the source sits one block west of the target, so from never equals
        // target.
        Vec3 from = caster != null ? caster.position() : target.add(-1, 0, 0);

        // strike effects for everyone within 2048 blocks
        DoomNetwork.fx(level, target, 2048.0,
                FxPacket.of(FxType.STRIKE, target, from, scale, seed, weapon.ordinal(),
                        caster != null ? caster.getId() : -1,
                        DoomConfig.TERRAIN.get() ? 1 : 0));

        StrikeExecutor.execute(level, weapon, target, from, caster, seed, scale);

        // record a permanent scar where this fell
        PlanetScars.of(level.getServer()).add(level.getServer(), new PlanetScars.Scar(
                weapon.ordinal(), PlanetScars.lat(target.z), PlanetScars.lon(target.x), seed, scale));
    }

    /** The block the player looks at within [RANGE], or the surface under the
     *  end of the ray if that chunk is loaded. */
    @Nullable
    public static Vec3 aim(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            // The strike lands on the block above the one hit, whichever face the ray met.
            return Vec3.atBottomCenterOf(hit.getBlockPos().above());
        }
        // nothing hit: use the surface under the end of the ray, if loaded
        int x = Mth.floor(end.x);
        int z = Mth.floor(end.z);
        // Returns null rather than loading the chunk under the ray end.
        if (!player.level().hasChunkAt(new BlockPos(x, 0, z))) return null;
        int y = player.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(x + 0.5, y, z + 0.5);
    }

}
