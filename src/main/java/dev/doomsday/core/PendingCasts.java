/*
 * Holds deferred actions per player, each tagged with an int token, and runs each at most once. An
 * action runs when finish names its token, or on that player's first post-tick at or after its
 * deadline. extend pushes a deadline out, but never past the first deadline plus 6000 ticks, and
 * busy reports whether any are waiting. Logging out or the server stopping discards them without
 * running.
 */
package dev.doomsday.core;

import dev.doomsday.Doomsday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Casts parked per player and run either when finished by token or when their deadline
 * passes on a player tick. Extensions are capped at a fixed grace past the original timeout.
 */
@EventBusSubscriber(modid = "doomsday")
public final class PendingCasts {

    /**
     * deadline and limit are absolute game times; limit is fixed in begin.
     */
    private record Pending(int token, long deadline, long limit, Runnable action) {}

    private static final Map<UUID, List<Pending>> BY_PLAYER = new HashMap<>();

    /** The grace past the approach timeout, in ticks. */
    private static final int MAX_HOLD = 20 * 300;

    private PendingCasts() {}

    public static boolean busy(ServerPlayer player) {
        List<Pending> l = BY_PLAYER.get(player.getUUID());
        return l != null && !l.isEmpty();
    }

    /**
     * Duplicate tokens are not rejected; extend and finish act on the first match only.
     */
    public static void begin(ServerPlayer player, int token, int timeoutTicks, Runnable action) {
        long deadline = player.serverLevel().getGameTime() + timeoutTicks;
        BY_PLAYER.computeIfAbsent(player.getUUID(), k -> new ArrayList<>())
                .add(new Pending(token, deadline, deadline + MAX_HOLD, action));
    }

    public static void extend(ServerPlayer player, int token, int ticks) {
        List<Pending> l = BY_PLAYER.get(player.getUUID());
        if (l == null) return;
        for (int i = 0; i < l.size(); i++) {
            Pending p = l.get(i);
            if (p.token == token) {
                // Records are immutable, so the entry is replaced. With deadline 100 and limit
                // 6100, extending by 8000 gives 6100.
                l.set(i, new Pending(p.token, Math.min(p.limit, p.deadline + ticks), p.limit, p.action));
                return;
            }
        }
    }

    /**
     * An unknown token does nothing. The entry is removed before it runs, so the action does not
     * find itself pending.
     */
    public static void finish(ServerPlayer player, int token) {
        List<Pending> l = BY_PLAYER.get(player.getUUID());
        if (l == null) return;
        var it = l.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.token == token) {
                it.remove();
                run(p);
                return;
            }
        }
    }

    private static void run(Pending p) {
        try {
            p.action.run();
        } catch (RuntimeException ex) {
            Doomsday.LOGGER.error("Doomsday pending strike failed", ex);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        List<Pending> l = BY_PLAYER.get(player.getUUID());
        if (l == null || l.isEmpty()) return;
        long now = player.serverLevel().getGameTime();
        List<Pending> due = new ArrayList<>();
        // Due entries are gathered first and run after removeIf, so an action that begins a new
        // cast does not change the list mid-iteration.
        l.removeIf(p -> {
            if (now >= p.deadline) {
                due.add(p);
                return true;
            }
            return false;
        });
        due.forEach(PendingCasts::run);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending casts are dropped, not run, when the player logs out.
        BY_PLAYER.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Drops every player's pending actions without running them.
        BY_PLAYER.clear();
    }
}
