package dev.doomsday.core;

import dev.doomsday.Doomsday;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Lightweight server-side tick scheduler for delayed and multi-tick tasks. */
@EventBusSubscriber(modid = "doomsday")
public final class Scheduler {
    private Scheduler() {}

    /**
     * start is an absolute game time of level. action receives the tick index, 0..span-1.
     */
    private record Task(ServerLevel level, long start, int span, IntConsumer action) {}

    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * New tasks land here and are merged at the top of the next tick, so scheduling from inside a
     * running action never alters TASKS while it is being iterated.
     */
    private static final List<Task> PENDING = new ArrayList<>();

    /** Run {@code action} once, {@code delay} ticks from now, in {@code level}. */
    public static void at(ServerLevel level, int delay, Runnable action) {
        // Negative delays count as 0.
        PENDING.add(new Task(level, level.getGameTime() + Math.max(0, delay), 1, t -> action.run()));
    }

    /** Run {@code action} every tick for {@code span} ticks, starting {@code delay} ticks from now. */
    public static void during(ServerLevel level, int delay, int span, IntConsumer action) {
        PENDING.add(new Task(level, level.getGameTime() + Math.max(0, delay), span, action));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!PENDING.isEmpty()) {
            TASKS.addAll(PENDING);
            PENDING.clear();
        }
        Iterator<Task> it = TASKS.iterator();
        while (it.hasNext()) {
            Task t = it.next();
            // Stale guard: never execute a task against a level that has been stopped or replaced.
            if (t.level().getServer().getLevel(t.level().dimension()) != t.level()) {
                it.remove();
                continue;
            }
            long now = t.level().getGameTime();
            if (now < t.start()) {
                continue;
            }
            // The index comes from game time, not from how often the task ran. A gap in game time
            // skips indices, and a multi-tick task first reached at or past start + span is dropped
            // without running. A one-tick task always runs once, with index 0.
            int i = t.span() == 1 ? 0 : (int) (now - t.start());
            if (i >= t.span()) {
                it.remove();
                continue;
            }
            try {
                t.action().accept(i);
                // A task is done once its last index has run.
                if (i == t.span() - 1) {
                    it.remove();
                }
            } catch (RuntimeException ex) {
                Doomsday.LOGGER.error("Doomsday scheduled task failed", ex);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Otherwise the static lists would keep the stopping server's levels referenced.
        TASKS.clear();
        PENDING.clear();
    }
}
