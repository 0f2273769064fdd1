package dev.doomsday.block.device;

import dev.doomsday.DoomConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Every live anchor is a ward over the world: a circle of some radius and power, per dimension.
 * Wards that are not refreshed within a few seconds are treated as gone.
 */
@EventBusSubscriber(modid = "doomsday")
public final class Wards {

    /**
     * Persistent-data key for flight granted by an anchor; only players carrying it are ever
     * stripped of flight by checkFlight.
     */
    private static final String FLIGHT = "doomsday.anchor_flight";

    /** One anchor's reach in its dimension. */
    public record Ward(AnchorKind kind, BlockPos pos, int radius, int power, boolean home, long seen) {
        /**
         * Measured in x and z only from the block centre, so height never matters and the edge
         * counts: radius 8 at block (0, 0) covers x = 8.5, z = 0.5, since 8 * 8 <= 64.
         */
        boolean covers(double x, double z) {
            double dx = x - (pos.getX() + 0.5);
            double dz = z - (pos.getZ() + 0.5);
            return dx * dx + dz * dz <= (double) radius * radius;
        }
    }

    /**
     * Keyed by dimension, then by packed block position, so each anchor holds at most one ward.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Ward>> WARDS = new HashMap<>();

    /** Player → the anchor they were last standing under, for the entry cue. */
    private static final Map<UUID, Long> UNDER = new HashMap<>();

    private Wards() {}

    /** Records or refreshes the ward of the anchor at {@code pos}. */
    static void mark(ServerLevel level, BlockPos pos, AnchorKind kind, int radius, int power, boolean home) {
        // Replaces any earlier ward at this position, which also resets its seen time to now.
        WARDS.computeIfAbsent(level.dimension(), d -> new HashMap<>())
                .put(pos.asLong(), new Ward(kind, pos.immutable(), radius, power, home, level.getGameTime()));
    }

    static void unmark(ServerLevel level, BlockPos pos) {
        Map<Long, Ward> m = WARDS.get(level.dimension());
        if (m != null) m.remove(pos.asLong());
    }

    /** The strongest anchor over a point, of the kinds the caller cares about (null = any). */
    @Nullable
    public static Ward at(Level level, double x, double z, @Nullable AnchorKind kind) {
        Map<Long, Ward> m = WARDS.get(level.dimension());
        if (m == null) return null;
        Ward best = null;
        long now = level.getGameTime();
        for (Ward w : m.values()) {
            // 100 ticks is 5 seconds at 20 ticks per second; an anchor must call mark at least
            // that often to stay in force.
            if (now - w.seen > 100) continue; // not reseated recently — unloaded
            if (kind != null && w.kind != kind) continue;
            // Strictly greater, so on equal power the winner is whichever ward the hash map yields
            // first.
            if (w.covers(x, z) && (best == null || w.power > best.power)) best = w;
        }
        return best;
    }

    /** Whether any live anchor covering this point cleanses {@code effect}. */
    public static boolean cleansed(Level level, double x, double z, Holder<MobEffect> effect) {
        // Unlike at, any covering ward counts here, not only the strongest.
        Map<Long, Ward> m = WARDS.get(level.dimension());
        if (m == null) return false;
        long now = level.getGameTime();
        for (Ward w : m.values())
            if (now - w.seen <= 100 && w.kind.cleanses(effect) && w.covers(x, z)) return true;
        return false;
    }

    /**
     * Grants anchor flight, if enabled in the config. Never in creative or spectator.
     */
    static void grantFlight(ServerPlayer player) {
        if (!DoomConfig.ANCHOR_FLIGHT.get()) return;
        if (player.isCreative() || player.isSpectator()) return;
        CompoundTag data = player.getPersistentData();
        // The message shows only on the change to mayfly, while the flag below is set on every
        // call.
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            player.displayClientMessage(
                    Component.translatable("message.doomsday.anchor.flight")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        data.putBoolean(FLIGHT, true);
    }

    private static void checkFlight(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Players without the flag are never touched, so flight they got elsewhere is left alone.
        if (!data.getBoolean(FLIGHT)) return;

        // Only the strongest tide engine counts: if it is not a home engine, a weaker home one
        // under it does not keep flight.
        Ward w = at(player.level(), player.getX(), player.getZ(), AnchorKind.TIDE_ENGINE);
        // Flight holds only under a home tide engine with a power of at least 2.
        boolean keep = w != null && w.home && w.power >= 2 && DoomConfig.ANCHOR_FLIGHT.get();
        if (keep) return;

        // Cleared before the creative check, so creative and spectator players lose the flag but
        // keep their own flight.
        data.remove(FLIGHT);
        if (player.isCreative() || player.isSpectator()) return;
        boolean wasFlying = player.getAbilities().flying;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        // Soften the fall when flight is cut in mid-air.
        if (wasFlying || !player.onGround())
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, false, true));
        player.displayClientMessage(Component.translatable("message.doomsday.anchor.flight_lost")
                .withStyle(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Phase 11 of every 20 ticks, counted on each player's own tick count.
        if (player.tickCount % 20 != 11) return; // once a second

        checkFlight(player);

        // Entry cue when the player comes under a different anchor.
        Ward w = at(player.level(), player.getX(), player.getZ(), null);
        Long was = UNDER.get(player.getUUID());
        Long now = w == null ? null : w.pos.asLong();
        // Leaving every ward clears the entry silently; only arriving under a new anchor shows a
        // message.
        if (Objects.equals(was, now)) return;
        if (now == null) {
            UNDER.remove(player.getUUID());
            return;
        }
        UNDER.put(player.getUUID(), now);
        Component name = Devices.anchor(w.kind).getName();
        player.displayClientMessage(
                Component.translatable(w.home ? "message.doomsday.anchor.enter_home"
                        : "message.doomsday.anchor.enter", name, w.power)
                        .withStyle(s -> s.withColor(w.kind.colour)), true);
    }

    /**
     * Gravity anchor: cancels natural hostile spawns within its reach.
     */
    @SubscribeEvent
    public static void onSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity() instanceof Enemy)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        MobSpawnType t = event.getSpawnType();
        // Spawn eggs and spawners are left alone; only natural-type spawns are blocked.
        if (t != MobSpawnType.NATURAL && t != MobSpawnType.CHUNK_GENERATION
                && t != MobSpawnType.PATROL && t != MobSpawnType.REINFORCEMENT
                && t != MobSpawnType.EVENT) return;
        // Any gravity anchor reaching the point cancels the spawn, whatever its power.
        if (at(level, event.getX(), event.getZ(), AnchorKind.GRAVITY_ANCHOR) != null)
            event.setSpawnCancelled(true);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Both maps are static, so they would otherwise outlive the server into the next one.
        WARDS.clear();
        UNDER.clear();
    }

    /** Drop wards that have not been refreshed for a while. */
    public static void sweep(ServerLevel level) {
        // Wards aged 100 to 200 ticks stay stored but are already ignored by at and cleansed.
        Map<Long, Ward> m = WARDS.get(level.dimension());
        if (m == null) return;
        long now = level.getGameTime();
        Iterator<Ward> it = m.values().iterator();
        while (it.hasNext()) {
            Ward w = it.next();
            if (now - w.seen > 200) it.remove();
        }
    }

    /**
     * Reports the anchor flag, not whether the player is airborne.
     */
    public static boolean flying(Player p) {
        return p.getPersistentData().getBoolean(FLIGHT);
    }
}
